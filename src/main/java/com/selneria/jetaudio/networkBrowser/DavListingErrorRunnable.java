/*
 * Runs on the UI thread after a failed DAV listing and marks that path's listing status false. Any
 * exception is swallowed.
 */
package com.selneria.jetaudio.networkBrowser;

public class DavListingErrorRunnable implements Runnable {

    public final DavListingCallback callback;
    public final String path;

    public DavListingErrorRunnable(DavListingCallback callback, String path) {
        this.callback = callback;
        this.path = path;
    }

    @Override
    public void run()
    {
        try
        {
            JNetworkBrowserActivity.setListingStatus(this.callback.activity, this.path, false);
        }
        catch (Exception localException) {}
    }
}
