/*
 * Finds where to start in the loaded list, then either plays it or enqueues it with mode 1 from
 * there, depending on directPlay. The start is the first item whose normalized path, after
 * trimSeparator with "/", contains the callback item's path as a substring, so a folder path
 * matches the first file inside it.
 */
package com.selneria.jetaudio.networkBrowser;

import com.selneria.jetaudio.MediaActions;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.BackgroundTask;
import unnamed.FileUtils;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.MediaItem;

public class PlayAllTask implements BackgroundTask.TaskCallback {
    public final PlayAllCallback callback;
    public final ArrayList<MediaItem> items;

    public PlayAllTask(PlayAllCallback paramMediaItem, ArrayList<MediaItem> paramActivity) {
        this.callback = paramMediaItem;
        this.items = paramActivity;
    }

    @Override
    public boolean doInBackground()
    {
        // Start position used when no item matches; it is never changed.
        int i = -1;
        // Position of the current item. Example: with items /s/a/1.mp3 and /s/b/2.mp3 and item
        // path /s/b, the first match comes at 1.
        int j = 0;

        Logger.log("SMB: playAll: onAsync");
        if (!ListUtils.isEmpty(this.items))
        {
            Iterator<MediaItem> localIterator = this.items.iterator();
            while (localIterator.hasNext())
            {
                MediaItem localMediaItem = localIterator.next();
                String path = FileUtils.normalizePath(localMediaItem.getPath());
                path = FileUtils.trimSeparator(path, "/");
                // The first match wins and returns at once, so later items under the same path are
                // not considered.
                if (path.contains(this.callback.item.getPath()))
                {
                    boolean bool = this.callback.directPlay;
                    boolean result;
                    if (bool == true) {
                        result = MediaActions.playTracks(this.callback.activity, this.items, j, false);
                    } else {
                        result = MediaActions.enqueueTracksAt(this.callback.activity, this.items, 1, j, false);
                    }
                    Logger.log("SMB: playAll: onAsync END");
                    return result;
                }
                j++;
            }
        }

        // With no match or an empty list, the whole list is played or enqueued passing -1.
        boolean bool = this.callback.directPlay;
        boolean result;
        if (bool == true) {
            result = MediaActions.playTracks(this.callback.activity, this.items, i, false);
        } else {
            result = MediaActions.enqueueTracksAt(this.callback.activity, this.items, 1, i, false);
        }
        Logger.log("SMB: playAll: onAsync END");
        return result;
    }

    @Override
    public void onPostExecute(boolean paramBoolean) {
        Logger.log("SMB: playAll: onMain");
    }
}
