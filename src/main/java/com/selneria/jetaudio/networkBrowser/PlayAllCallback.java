/*
 * Receives the list a ListLoadTask built, clears the browser's selection, and runs PlayAllTask in
 * the background to start or enqueue that list from the entry under item's path.
 */
package com.selneria.jetaudio.networkBrowser;

import java.util.ArrayList;

import unnamed.BackgroundTask;
import unnamed.MediaItem;
import unnamed.RemoteFile;

public class PlayAllCallback implements JNetworkBrowserActivity.ListResultCallback {

    public final JNetworkBrowserActivity activity;
    public final boolean directPlay;
    public final RemoteFile item;

    public PlayAllCallback(JNetworkBrowserActivity activity, RemoteFile item, boolean directPlay)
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
            // Exceptions from starting the task are swallowed, so the selection stays cleared even
            // when nothing plays.
            BackgroundTask.execute(this.activity, false, new PlayAllTask(this, items));
        }
        catch (Exception localException)
        {
        }
    }
}
