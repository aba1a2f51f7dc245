package unnamed;

import org.json.JSONObject;

/**
 * Passes album-search JSON to ImageLoader, with a new AlbumFallbackCallback for each response.
 */
public class AlbumResponseListener implements ue0.b<JSONObject> {

    public final ArtworkRequest request;
    public final ImageLoader imageLoader;

    public AlbumResponseListener(ImageLoader imageloader, ArtworkRequest artworkRequest) {
        this.imageLoader = imageloader;
        this.request = artworkRequest;
    }

    @Override
    public void a(JSONObject jSONObject) {
        ImageLoader.dispatchAlbumResponse(this.imageLoader, this.request, jSONObject, new AlbumFallbackCallback(this));
    }

}
