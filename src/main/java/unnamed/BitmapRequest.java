package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

/** An image GET decoded to at most width x height (thumbnails of search results). */
public class BitmapRequest extends ImageRequest {

    public BitmapRequest(String url, int width, int height, Response.Listener<Bitmap> listener,
                         Response.ErrorListener errorListener) {
        super(url, listener, width, height, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, errorListener);
    }
}
