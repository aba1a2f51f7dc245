/*
 * Plays or enqueues the loaded list, per directPlay, starting at the item whose path equals the
 * callback item's path with case ignored.
 */
package com.selneria.jetaudio.networkBrowser;

import com.selneria.jetaudio.MediaActions;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.BackgroundTask;
import unnamed.ListUtils;
import unnamed.MediaItem;

public class PlayFromListTask implements BackgroundTask.TaskCallback {
    public final PlayFromListCallback callback;
    public final ArrayList<MediaItem> items;

    public PlayFromListTask(PlayFromListCallback paramJNumericalNameSorter, ArrayList<MediaItem> paramArrayList) {
        this.callback = paramJNumericalNameSorter;
        this.items = paramArrayList;
    }

    @Override
    public boolean doInBackground()
    {
        int i;
        // position of the selected item in the list, or -1 if it is not there
        search:
        {
            if (!ListUtils.isEmpty(this.items)) {
                i = 0;
                Iterator<MediaItem> localIterator = this.items.iterator();
                while (localIterator.hasNext())
                {
                    MediaItem localMediaItem = localIterator.next();
                    if (localMediaItem.getPath().compareToIgnoreCase(this.callback.item.getPath()) == 0) {
                        // Leaving the labelled block skips the -1 assignment below, so i keeps the
                        // match position. Example: item path /A/B.MP3 against the list /a/x.mp3,
                        // /a/b.mp3 gives i = 1.
                        break search;
                    }
                    i++;
                }
            }
            // Reached when the list is empty or has no exact match (case aside), so -1 is passed
            // on.
            i = -1;
        }
        if (this.callback.directPlay) {
            return MediaActions.playTracks(this.callback.activity, this.items, i, false);
        }
        return MediaActions.enqueueTracksAt(this.callback.activity, this.items, 1, i, false);
    }

    @Override
    public void onPostExecute(boolean paramBoolean) {
    }
}
