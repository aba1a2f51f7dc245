package unnamed;

import org.json.JSONObject;

/**
 * Passes artist-search JSON to ImageLoader, with a new ArtistFallbackCallback for each response.
 */
public class ArtistResponseListener implements ue0.b<JSONObject> {

    public final ArtworkRequest request;
    public final ImageLoader imageLoader;

    public ArtistResponseListener(ImageLoader imageLoader, ArtworkRequest artworkRequest) {
        this.imageLoader = imageLoader;
        this.request = artworkRequest;
    }

    @Override
    public void a(JSONObject response) {
        ImageLoader.dispatchArtistResponse(this.imageLoader, this.request, response, new ArtistFallbackCallback(this));
    }

}
