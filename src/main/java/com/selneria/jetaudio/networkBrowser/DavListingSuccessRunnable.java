/*
 * Finishes a successful DAV listing on the UI thread. Paths that need authorization go to
 * JAuthManager with the list index; all others mark the listing done and open the item at that
 * index.
 */
package com.selneria.jetaudio.networkBrowser;

import unnamed.FileUtils;

public class DavListingSuccessRunnable implements Runnable {

    public final DavListingCallback callback;
    public final String path;

    public DavListingSuccessRunnable(DavListingCallback callback, String path) {
        this.callback = callback;
        this.path = path;
    }

    @Override
    public void run()
    {
        if (FileUtils.needsAuthorization(this.path))
        {
            JAuthManager.authorize(this.callback.activity, this.path, this.callback.index);
        }
        else
        {
            JNetworkBrowserActivity.setListingStatus(this.callback.activity, this.path, true);
            JNetworkBrowserActivity.openItemAt(this.callback.activity, this.callback.index, true);
        }
    }
}
