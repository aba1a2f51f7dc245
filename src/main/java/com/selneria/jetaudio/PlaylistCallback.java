/*
 * Plays or enqueues the tracks a playlist load returns, shuffled first when asked. With background
 * playback enabled the list goes to PlayCallback, which does the same work off this call and opens
 * the player afterward; otherwise the work runs here. An empty result does nothing.
 */
package com.selneria.jetaudio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import unnamed.BackgroundTask;
import unnamed.FeatureFlags;
import unnamed.ListUtils;
import unnamed.MediaItem;

/**
 * Helper class for handling result and playing back the results
 */
public class PlaylistCallback implements PlaylistBrowserActivity.ResultCallback {
    public final PlaylistBrowserActivity activity;
    public final boolean shuffle;
    public final boolean showPlayer;
    public final boolean openPlayer;

    public PlaylistCallback(PlaylistBrowserActivity activity, boolean shuffle,
            boolean showPlayer, boolean openPlayer) {
        this.activity = activity;
        this.shuffle = shuffle;
        this.showPlayer = showPlayer;
        this.openPlayer = openPlayer;
    }

    @Override
    public void onResult(ArrayList<MediaItem> result,
            HashMap<Long, Integer> positionById) {
        try {

            if (!ListUtils.isEmpty(result)) {

                // The background path is taken before any shuffling, since PlayCallback shuffles
                // by itself.
                if (FeatureFlags.runPlaybackInBackground()) {
                    BackgroundTask.execute(activity, false, new PlayCallback(this, result));
                    
                } else {

                    if (shuffle) {
                        // Shuffles the result list in place, which is the same list the loading
                        // task built.
                        Collections.shuffle(result);
                    }
    
                    if (showPlayer) {
                        // openPlayer is passed only on this direct path. The background path
                        // opens the player after completion instead.
                        MediaActions.playTracks(activity, result, -1, openPlayer);
                    } else {
                        // Enqueueing passes no openPlayer, so the player is never opened on this
                        // path.
                        MediaActions.enqueueTracks(activity, result, 1);
                    }
                }
            }
        } catch (Exception ex) {}
    }

}
