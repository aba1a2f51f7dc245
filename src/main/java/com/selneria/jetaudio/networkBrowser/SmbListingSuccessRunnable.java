/*
 * Completes a successful SMB listing on the UI thread. It marks the path's listing status true,
 * then opens the entry at the callback's index when byIndex is set, or otherwise opens the path
 * itself, passing -1.
 */
package com.selneria.jetaudio.networkBrowser;

public class SmbListingSuccessRunnable implements Runnable {

    public final SmbListingCallback callback;
    public final String path;

    public SmbListingSuccessRunnable(SmbListingCallback callback, String path) {
        this.callback = callback;
        this.path = path;
    }

    @Override
    public void run()
    {
        JNetworkBrowserActivity.setListingStatus(this.callback.activity, this.path, true);
        if (this.callback.byIndex) {
            JNetworkBrowserActivity.openItemAt(this.callback.activity, this.callback.index, true);
        } else {
            JNetworkBrowserActivity.openPath(this.callback.activity, this.path, -1);
        }
    }
}
