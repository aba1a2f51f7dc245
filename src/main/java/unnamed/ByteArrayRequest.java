/*
 * A Volley GET request that hands the raw response body to a listener as a byte array. Failures go
 * to the error listener passed to Volley.
 */
package unnamed;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/** A GET whose answer is the raw body (an image file). */
public class ByteArrayRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> mListener;

    public ByteArrayRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Every network response is a success here. The cache entry for the result is built from
        // the response's headers.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // With a null listener, the body is dropped without notice.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
