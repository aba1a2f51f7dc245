/*
 * Lists a DAV location for the browser activity and posts the outcome back to the UI thread as a
 * success or error runnable. Both runnables carry the list position held in index.
 */
package com.selneria.jetaudio.networkBrowser;

import unnamed.ListResult;
import unnamed.TagReader;

public class DavListingCallback implements JNetworkBrowserActivity.ListingHandler {

    public final JNetworkBrowserActivity activity;
    public final int index;

    public DavListingCallback(JNetworkBrowserActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public ListResult list(TagReader remotePath, String path) {
        return JDavUtils.listFiles(activity, remotePath, path);
    }

    @Override
    public void onSuccess(String path) {
        this.activity.runOnUiThread(new DavListingSuccessRunnable(this, path));
    }

    @Override
    public void onError(String path, String message) {
        // The message is dropped here; the error runnable only clears the listing status for the
        // path.
        this.activity.runOnUiThread(new DavListingErrorRunnable(this, path));
    }
}
