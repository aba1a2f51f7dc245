/*
 * Lists SMB shares or files for the browser and posts the outcome to the UI thread as a success or
 * error runnable. byIndex decides whether success opens the list entry at index or navigates by
 * path.
 */
package com.selneria.jetaudio.networkBrowser;

import unnamed.ListResult;
import unnamed.TagReader;

public class SmbListingCallback implements JNetworkBrowserActivity.ListingHandler {

    public final JNetworkBrowserActivity activity;
    public final boolean byIndex;
    public final int index;

    public SmbListingCallback(JNetworkBrowserActivity activity, boolean byIndex, int index) {
        this.activity = activity;
        this.byIndex = byIndex;
        this.index = index;
    }

    @Override
    public ListResult list(TagReader remotePath, String path) {
        // The listing goes through the SMB1 helper, using only the path string.
        return JSmb1Utils.listSharesOrFiles(path);
    }

    @Override
    public void onSuccess(String path) {
        this.activity.runOnUiThread(new SmbListingSuccessRunnable(this, path));
    }

    @Override
    public void onError(String path, String message) {
        // The message comes first here, then the path, in the order the error runnable's
        // constructor takes.
        this.activity.runOnUiThread(new SmbListingErrorRunnable(this, message, path));
    }
}
