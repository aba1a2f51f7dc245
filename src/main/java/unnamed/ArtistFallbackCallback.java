/*
 * Handles an artist search reply that started no download. A retryable quota error schedules
 * ArtistRetryRunnable 300 ms later on a Handler instead of searching again at once, and any other
 * quota error goes to the loader's fallback requeue. An empty result writes a null entry to the
 * shared disk cache before falling back.
 */
package unnamed;

import android.os.Handler;

public class ArtistFallbackCallback implements ImageLoader.LoadCallback {

    public final ArtistResponseListener listener;

    public ArtistFallbackCallback(ArtistResponseListener artistResponseListener) {
        this.listener = artistResponseListener;
    }

    @Override
    public void onQuotaError(boolean addedToQueue) {
        if (addedToQueue) {
            Logger.error("CACHE: NET: quote exceeded -> try again: " + listener.request.artistName);
            // new Handler() binds to the Looper of the calling thread, here the thread Volley
            // delivers replies on.
            Handler handler = new Handler();
            Runnable delayedTask = new ArtistRetryRunnable(this);
            // delay repeated task 0.3 second into the future
            handler.postDelayed(delayedTask, 300);
        } else {
            // no retry: continue with the next loading mode
            ImageLoader.requeueRequest(listener.imageLoader, listener.request);
        }
    }

    @Override
    public void onNoResult() {
        Logger.error("CACHE: NET: no artist info -> try default: " + listener.request.artistName);
        // write null to disk cache so bad lookup is not done again
        ImageLoader.ensureDiskCache(ImageLoader.getContext(listener.imageLoader));
        if (ImageLoader.getDiskCache() != null) {
            ImageLoader.getDiskCache().put(
                    listener.request.data,
                    listener.request.albumId, listener.request.artistId, null);
        }
        ImageLoader.requeueRequest(listener.imageLoader, listener.request);
    }

}
