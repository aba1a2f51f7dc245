package com.selneria.jetaudio;

import java.util.ArrayList;

import unnamed.BackgroundTask;

/**
 * Background half of PlayByIdCallback, where integer is the start index or null when unknown.
 * onComplete opens the player on a true result whenever openPlayer is set, even after an
 * enqueue.
 */
public class PlayByIdTaskCallback implements BackgroundTask.TaskCallback {

    public final PlayByIdCallback callback;
    public final Integer integer;
    public final ArrayList list;

    public PlayByIdTaskCallback(PlayByIdCallback access, Integer integer, ArrayList list) {
        this.callback = access;
        this.integer = integer;
        this.list = list;
    }

    @Override
    public boolean doInBackground() {

        if (integer != null) {
            if (callback.playAll) {
                return MediaActions.playTracks(callback.activity, list,
                        integer, false);
            } else {
                return MediaActions.enqueueTracksAt(callback.activity, list, 1,
                        integer, false);
            }
        } else {
            return MediaActions.playTracks(callback.activity, list,
                    -1, false);
        }
    }

    @Override
    public void onPostExecute(boolean result) {
        if (result && callback.openPlayer) {
            MediaActions.showPlayerActivity(callback.activity, false);
        }
    }
}
