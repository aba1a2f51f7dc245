/*
 * Forwards a parsed artist search reply to the loader's artist handler, with a new fallback
 * callback that reads the request and loader from this listener's fields.
 */
package unnamed;

import com.android.volley.Response;

import org.json.JSONObject;

public class ArtistResponseListener implements Response.Listener<JSONObject> {

    public final ArtworkRequest request;
    public final ImageLoader imageLoader;

    public ArtistResponseListener(ImageLoader imageLoader, ArtworkRequest artworkRequest) {
        this.imageLoader = imageLoader;
        this.request = artworkRequest;
    }

    @Override
    public void onResponse(JSONObject response) {
        ImageLoader.dispatchArtistResponse(this.imageLoader, this.request, response, new ArtistFallbackCallback(this));
    }

}
