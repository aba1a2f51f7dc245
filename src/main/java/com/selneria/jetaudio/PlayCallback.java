package com.selneria.jetaudio;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.BackgroundTask;

/**
 * Background half of PlaylistCallback. openPlayer is not passed to playTracks. Instead,
 * onComplete opens the player, and only when playback was chosen and returned true.
 */
public class PlayCallback implements BackgroundTask.TaskCallback {

    public final ArrayList list;
    public final PlaylistCallback callback;

    public PlayCallback(PlaylistCallback access, ArrayList list) {
        this.callback = access;
        this.list = list;
    }

    @Override
    public boolean doInBackground() {

        if (callback.shuffle) {
            Collections.shuffle(list);
        }

        if (callback.showPlayer) {
            return MediaActions.playTracks(callback.activity,
                    list, -1, false);
        } else {
            return MediaActions.enqueueTracks(callback.activity, list, 1);
        }
    }

    @Override
    public void onPostExecute(boolean result) {
        if (callback.showPlayer && result && callback.openPlayer) {
            MediaActions.showPlayerActivity(callback.activity, false);
        }
    }
}
