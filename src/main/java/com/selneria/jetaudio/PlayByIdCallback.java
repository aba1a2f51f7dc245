/*
 * Plays loaded playlist tracks starting at one chosen playlist. onResult leaves selection mode,
 * optionally stores the list and start map on the activity, then looks up where playlistId begins.
 * Auto playlists with background playback enabled go through PlayByIdTaskCallback; all others play
 * or enqueue here.
 */
package com.selneria.jetaudio;

import java.util.ArrayList;
import java.util.HashMap;

import android.util.Log;

import unnamed.BackgroundTask;
import unnamed.FeatureFlags;
import unnamed.ListUtils;
import unnamed.MediaItem;
import unnamed.PlaylistIds;

/**
 * Helper class for handling result and playing back the results
 */
public class PlayByIdCallback implements PlaylistBrowserActivity.ResultCallback {
    public final PlaylistBrowserActivity activity;
    public final boolean storeResults;
    public final long playlistId;
    public final boolean playAll;
    public final boolean openPlayer;

    public PlayByIdCallback(PlaylistBrowserActivity activity,
            boolean storeResults, long playlistId, boolean playAll,
            boolean openPlayer) {
        this.activity = activity;
        this.storeResults = storeResults;
        this.playlistId = playlistId;
        this.playAll = playAll;
        this.openPlayer = openPlayer;
    }

    @Override
    public void onResult(ArrayList<MediaItem> result,
            HashMap<Long, Integer> positionById) {

        // Outside the try, so selection mode ends even for an empty result or a failed playback.
        activity.adapter.setSelectionMode(false, false);
        
        try {

            if (storeResults) {

                activity.playAllTracks = result;
                activity.playlistPositions = positionById;
            }

            if (!ListUtils.isEmpty(result)) {

                // Example: starts A→0, B→3 and playlistId B give 3. The lookup yields null when
                // that id has no entry, and the whole list then plays from -1.
                Integer position = positionById.get(playlistId);

                if (FeatureFlags.runPlaybackInBackground() && PlaylistIds.isAutoPlaylist(playlistId)) {
                    BackgroundTask.execute(activity, false, new PlayByIdTaskCallback(this, position, result));

                } else {

                    if (position != null) {
                        // With playAll the full list plays from that index; otherwise it is
                        // enqueued at that index.
                        if (playAll) {
                            MediaActions.playTracks(activity, result,
                                    position, openPlayer);
                        } else {
                            MediaActions.enqueueTracksAt(activity, result, 1, position, false);
                        }
                    } else {
                        MediaActions.playTracks(activity, result, -1, openPlayer);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("PlayByIdCallback", "Playback of loaded playlist failed", ex);
        }
    }
}
