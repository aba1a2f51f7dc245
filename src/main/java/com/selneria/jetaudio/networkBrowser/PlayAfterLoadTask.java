/*
 * Background step for ListLoadTask's -2 mode. With keepPosition it plays the loaded items, passing
 * -1; otherwise it enqueues them with mode 1. onPostExecute does nothing.
 */
package com.selneria.jetaudio.networkBrowser;

import com.selneria.jetaudio.MediaActions;

import unnamed.BackgroundTask;

public class PlayAfterLoadTask implements BackgroundTask.TaskCallback {
    public final ListLoadTask task;

    public PlayAfterLoadTask(ListLoadTask task) {
        this.task = task;
    }

    @Override
    public boolean doInBackground()
    {
        if (this.task.keepPosition) {
            return MediaActions.playTracks(this.task.activity, this.task.items, -1, false);
        }
        return MediaActions.enqueueTracks(this.task.activity, this.task.items, 1);
    }

    @Override
    public void onPostExecute(boolean paramBoolean) {
    }
}
