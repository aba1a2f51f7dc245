package unnamed;

import com.android.volley.toolbox.JsonObjectRequest;

/**
 * Delayed artist-search retry. It builds a fresh search unless the request was cancelled in the
 * meantime; when none can be built, the request goes on to the next loading mode.
 */
public class ArtistRetryRunnable implements Runnable {
    private final ArtistFallbackCallback callback;

    public ArtistRetryRunnable(ArtistFallbackCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Same lock as postResult and cancelLoading.
        synchronized (ImageLoader.getLoaderThread(callback.listener.imageLoader)) {
            try {
                if (!callback.listener.request.isCancelled()) {
                    JsonObjectRequest artistRequest = ImageLoader.createArtistRequest(callback.listener.imageLoader, callback.listener.request);
                    if (artistRequest != null) {
                        callback.listener.request.setSearchRequest(artistRequest);
                        ImageLoader.getRequestQueue(callback.listener.imageLoader).add(artistRequest);
                        Logger.log("CACHE: NET: quote exceeded -> try again: added: " + callback.listener.request.artistName);
                    } else {
                        // no new search: continue with the next loading mode
                        ImageLoader.requeueRequest(callback.listener.imageLoader, callback.listener.request);
                    }
                } else {
                    Logger.log("CACHE: NET: quote exceeded -> try again: cancelled: " + callback.listener.request.artistName);
                }
            } catch (Exception ex) {
                Logger.error(ex.toString());
            }
        }
    }

}
