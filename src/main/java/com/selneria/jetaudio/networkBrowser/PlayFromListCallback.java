/*
 * Serves as the ListResultCallback that clears the browser's selection when the list is ready. It
 * then runs PlayFromListTask in the background, which starts or queues the list at the entry
 * matching item.
 */
package com.selneria.jetaudio.networkBrowser;

import java.util.ArrayList;

import unnamed.BackgroundTask;
import unnamed.MediaItem;
import unnamed.RemoteFile;

public class PlayFromListCallback implements JNetworkBrowserActivity.ListResultCallback {

    public final JNetworkBrowserActivity activity;
    public final boolean directPlay;
    public final RemoteFile item;

    public PlayFromListCallback(JNetworkBrowserActivity activity, RemoteFile item, boolean directPlay)
    {
        this.activity = activity;
        this.item = item;
        this.directPlay = directPlay;
    }

    @Override
    public void onResult(ArrayList<MediaItem> items) {
        JNetworkBrowserActivity.getSelectionHelper(this.activity).clearSelection(false, false);
        try
        {
            // An exception from starting the task is dropped after the selection has already been
            // cleared.
            BackgroundTask.execute(this.activity, false, new PlayFromListTask(this, items));
        }
        catch (Exception localException)
        {
        }
    }
}
