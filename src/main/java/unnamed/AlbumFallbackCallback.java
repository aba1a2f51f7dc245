/*
 * Handles an album search reply that started no download. When the loader marks a quota error for
 * retry, the callback rebuilds the album search through the loader, stores it on the request and
 * adds it straight to the loader's Volley queue. Without the mark, or when no search can be built,
 * the request goes to the loader's fallback requeue. An empty result first writes a null entry to
 * the shared disk cache under the request's data and ids, then falls back the same way.
 */
package unnamed;

import com.android.volley.toolbox.JsonObjectRequest;

public class AlbumFallbackCallback implements ImageLoader.LoadCallback {

    private final AlbumResponseListener listener;

    public AlbumFallbackCallback(AlbumResponseListener albumResponseListener) {
        this.listener = albumResponseListener;
    }

    @Override
    public void onQuotaError(boolean addedToQueue) {
        boolean requeue = true;
        JsonObjectRequest albumRequest = null;
        if (addedToQueue) {
            Logger.error("CACHE: NET: quote exceeded -> try again: " + listener.request.artistName +
                    "/" + listener.request.albumName);
            albumRequest = ImageLoader.createAlbumRequest(listener.imageLoader, listener.request);
            if (albumRequest != null) {
                listener.request.setSearchRequest(albumRequest);
                ImageLoader.getRequestQueue(listener.imageLoader).add(albumRequest);
                // no need to enqueue this again
                requeue = false;
            }
        }
        if (albumRequest == null && requeue) {
            // no new search: continue with the next loading mode
            ImageLoader.requeueRequest(listener.imageLoader, listener.request);
        }
    }

    @Override
    public void onNoResult() {
        Logger.error("CACHE: NET: no album info -> try default: " + listener.request.artistName +
                "/" + listener.request.albumName);
        // write null to disk cache so bad lookup is not done again
        ImageLoader.ensureDiskCache(ImageLoader.getContext(listener.imageLoader));
        // ensureDiskCache may still leave the cache unset, hence the check; the fallback runs
        // either way.
        if (ImageLoader.getDiskCache() != null) {
            ImageLoader.getDiskCache().put(
                    listener.request.data,
                    listener.request.albumId, listener.request.artistId, null);
        }
        ImageLoader.requeueRequest(listener.imageLoader, listener.request);
    }

}
