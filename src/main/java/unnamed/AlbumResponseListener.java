/*
 * Forwards a parsed album search reply to the loader's album handler, with a new fallback callback
 * that reads the request and loader from this listener's fields.
 */
package unnamed;

import com.android.volley.Response;

import org.json.JSONObject;

public class AlbumResponseListener implements Response.Listener<JSONObject> {

    public final ArtworkRequest request;
    public final ImageLoader imageLoader;

    public AlbumResponseListener(ImageLoader imageloader, ArtworkRequest artworkRequest) {
        this.imageLoader = imageloader;
        this.request = artworkRequest;
    }

    @Override
    public void onResponse(JSONObject jSONObject) {
        ImageLoader.dispatchAlbumResponse(this.imageLoader, this.request, jSONObject, new AlbumFallbackCallback(this));
    }

}
