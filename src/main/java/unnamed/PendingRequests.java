package unnamed;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Artwork requests waiting for ImageLoader's thread, oldest first. The loader thread and its
 * callers lock on this object.
 */
public class PendingRequests extends LinkedList<ArtworkRequest> {

    /** Drops waiting requests for the views the new request fills (a reused row). */
    public synchronized void removeForView(ArtworkRequest request) {
        Iterator<ArtworkRequest> it = iterator();
        while (it.hasNext()) {
            ArtworkRequest r = it.next();
            if ((r.imageView != null && r.imageView == request.imageView)
                    || (r.titleView != null && r.titleView == request.titleView)) {
                it.remove();
            }
        }
    }
}
