/*
 * Checks that the playback service's play counts and favourite flags reach JMediaContentProvider
 * and come back through MediaActions.getPlaylistItems. Sample files are written under external
 * storage's Music folder and installed into the media store, and the track list is queried from
 * it. Three open calls and two favourite toggles on the service are then checked against the
 * provider and the lists.
 */
package com.selneria.jetaudio.media_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudio.TrackBrowserActivity;
import com.selneria.jetaudio.auto.JMusicBrowserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import host.MediaStoreStandIn;
import host.SampleMedia;
import unnamed.MediaItem;

/** Plays and favourites recorded by the playback service come back from JMediaContentProvider as the built-in lists. */
@RunWith(RobolectricTestRunner.class)
public class PlayStatsTest {

    @Test
    public void playsAndFavouritesFillTheMostPlayedAndFavouriteLists() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        SampleMedia.make(music);
        MediaStoreStandIn.install(app, music);
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        // Tracks come from the media store that MediaStoreStandIn filled from the sample files; at
        // least three are needed because index 2 is opened.
        ArrayList<MediaItem> tracks = MediaActions.tracksFromCursor(TrackBrowserActivity.queryTracksSorted(app,
                JMusicBrowserService.s_projection, -1, -1, -1, true, true));

        service.open(tracks, 0);
        service.open(tracks, 2);
        service.open(tracks, 2);
        // Runs the work that open posted to the main looper, so the counts are written before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        long twice = tracks.get(2).getId();
        assertEquals(2, JMediaContentProvider.getIntField(app, twice, JMediaContentProvider.CATEGORY_PLAY_COUNT));
        ArrayList<MediaItem> mostPlayed = MediaActions.getPlaylistItems(app, -11, true);
        // Index 0 was opened once and index 2 twice, so two distinct tracks are listed, with the
        // twice-played one first.
        assertEquals(2, mostPlayed.size());
        assertEquals(twice, mostPlayed.get(0).getId());

        // The current item is tracks[2], the last one opened.
        assertEquals(5, service.toggleFavorite(service.getCurrentItem()));
        assertTrue(JMediaContentProvider.isFavorite(app, tracks.get(2)));
        assertEquals(twice, MediaActions.getPlaylistItems(app, -12, true).get(0).getId());
        // A second toggle on the same item clears the flag, so the list read next is empty again.
        assertEquals(0, service.toggleFavorite(service.getCurrentItem()));
        assertFalse(JMediaContentProvider.isFavorite(app, tracks.get(2)));
        assertTrue(MediaActions.getPlaylistItems(app, -12, true).isEmpty());
    }
}
