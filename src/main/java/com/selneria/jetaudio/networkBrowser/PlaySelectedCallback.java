/*
 * When the list is ready, runs PlaySelectedTask in the background to start or queue it at the
 * entry matching item. Unlike the other two play callbacks, it leaves the browser's selection as
 * it is.
 */
package com.selneria.jetaudio.networkBrowser;

import java.util.ArrayList;

import unnamed.BackgroundTask;
import unnamed.MediaItem;
import unnamed.RemoteFile;

public class PlaySelectedCallback implements JNetworkBrowserActivity.ListResultCallback {

    public final JNetworkBrowserActivity activity;
    public final boolean directPlay;
    public final RemoteFile item;

    public PlaySelectedCallback(JNetworkBrowserActivity activity, RemoteFile item, boolean directPlay)
    {
        this.activity = activity;
        this.item = item;
        this.directPlay = directPlay;
    }

    @Override
    public void onResult(ArrayList<MediaItem> items) {
        try
        {
            BackgroundTask.execute(this.activity, false, new PlaySelectedTask(this, items));
        }
        catch (Exception localException)
        {
        }
    }
}
