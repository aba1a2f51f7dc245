package com.selneria.jetaudio;

import unnamed.BackgroundTask;
import unnamed.MediaItem;

import java.util.ArrayList;

/**
 * "Play all from this": plays every song of the library, in the order of the song list, starting
 * at the chosen track. The song list is read once and kept by the screen until the track sort
 * changes (resetPlayAllInfo).
 */
public class PlayFromHereRunner implements BackgroundTask.TaskCallback {

    public final AlbumTracksBrowserActivity activity;
    public final long trackId;
    public ArrayList<MediaItem> tracks;
    public int startIndex = -1;

    public PlayFromHereRunner(AlbumTracksBrowserActivity activity, long trackId) {
        this.activity = activity;
        this.trackId = trackId;
    }

    @Override
    public boolean doInBackground() {
        tracks = activity.playAllTracks;
        if (tracks == null) {
            tracks = MediaActions.tracksFromCursor(TrackBrowserActivity.queryTracksSorted(activity,
                    TrackBrowserActivity.getTrackProjection(), -1L, -1L, -1L, true, true));
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getId() == trackId) {
                startIndex = i;
                break;
            }
        }
        return startIndex >= 0;
    }

    @Override
    public void onPostExecute(boolean found) {
        activity.playAllTracks = tracks;
        if (found) {
            MediaActions.playTracks(activity, tracks, startIndex, false);
        }
    }
}
