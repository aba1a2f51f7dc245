/*
 * Chooses the start for the loaded list as the first item whose path matches the callback item's
 * path, case ignored, then plays or enqueues from there depending on directPlay.
 */
package com.selneria.jetaudio.networkBrowser;

import com.selneria.jetaudio.MediaActions;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.BackgroundTask;
import unnamed.ListUtils;
import unnamed.MediaItem;

public class PlaySelectedTask implements BackgroundTask.TaskCallback {
    public final PlaySelectedCallback callback;
    public final ArrayList<MediaItem> items;

    public PlaySelectedTask(PlaySelectedCallback paramJNumericalNameSorter, ArrayList<MediaItem> paramArrayList) {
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
                        // Breaking out of the labelled block skips the -1 assignment. Example:
                        // with the list /m/1.mp3, /m/2.mp3 and item /M/2.MP3, i is 1.
                        break search;
                    }
                    i++;
                }
            }
            // An empty list or no exact match passes -1 as the start.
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
