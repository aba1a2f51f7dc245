/*
 * A MediaBrowserCompat connects to JMusicBrowserService the way a car head unit would, walks its
 * media-id tree, and plays through MediaPlaybackService's session. setUp writes the sample library
 * into the external storage Music folder and installs it. It registers both services for binding
 * and connects the browser, so every test starts connected. children() subscribes to one id and
 * waits for a single load, and titled() picks an item by part of its title. Because Robolectric's
 * controller does not reach the session, sessionCallback() and published() read the session's own
 * callback and fields by reflection.
 */
package com.selneria.jetaudio.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.selneria.jetaudio.MediaPlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.MediaStoreStandIn;
import host.SampleMedia;

/** A car head unit browses the sample library through JMusicBrowserService and plays from it. */
@RunWith(RobolectricTestRunner.class)
public class CarBrowsingTest {

    private Application app;
    private MediaBrowserCompat browser;
    private MediaPlaybackService playback;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The library sits in external storage's Music folder, which is the path the folders test
        // builds its chosen folder from.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        SampleMedia.make(music);
        MediaStoreStandIn.install(app, music);
        playback = Robolectric.buildService(MediaPlaybackService.class).create().get();
        // Any bind to MediaPlaybackService made during the car service's work gets the playback
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                playback.onBind(new Intent(app, MediaPlaybackService.class)));
        JMusicBrowserService car = Robolectric.buildService(JMusicBrowserService.class).create().get();
        // the head unit binds with the media-browser action
        ComponentName carName = new ComponentName(app, JMusicBrowserService.class);
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(carName);
        // The binder is registered for this exact intent, so the browser's bind with the
        // media-browser action resolves to the car service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, carName, car.onBind(bind));
        browser = new MediaBrowserCompat(app, new ComponentName(app, JMusicBrowserService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // One settle step must be enough for the connection; the assertion below fails if the
        // browser is not connected by then.
        settle(0);
        assertTrue(browser.isConnected());
    }

    /** Lets the background loaders and the main looper run for rounds+1 short steps. */
    private static void settle(int rounds) throws InterruptedException {
        // The loop runs rounds + 1 times: settle(0) is one step, settle(2) is three. Each step
        // sleeps 10 ms of real time for background threads, then advances the main looper's clock
        // by 10 ms.
        for (int i = 0; i <= rounds; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private List<MediaBrowserCompat.MediaItem> children(String parentId) throws InterruptedException {
        // Each delivery is recorded, so that exactly one load can be asserted.
        final List<List<MediaBrowserCompat.MediaItem>> got = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                got.add(children);
            }
        });
        // Waits up to 200 steps, about two seconds, for the first load.
        for (int i = 0; i < 200 && got.isEmpty(); i++) {
            settle(0);
        }
        // The subscription is dropped before the assertion, so a failed count does not leave it
        // open.
        browser.unsubscribe(parentId);
        // No load, or more than one, both fail here.
        assertEquals("children of " + parentId, 1, got.size());
        return got.get(0);
    }

    private static MediaBrowserCompat.MediaItem titled(List<MediaBrowserCompat.MediaItem> items, String title) {
        for (MediaBrowserCompat.MediaItem item : items) {
            // Matching is by substring, so a numbered title such as "1. Aurora" is found by
            // "Aurora".
            if (item.getDescription().getTitle().toString().contains(title)) {
                return item;
            }
        }
        throw new AssertionError("no " + title + " in " + items);
    }

    @Test
    public void walksRootArtistAndAlbumAndPlaysATrack() throws Exception {
        assertEquals("__ROOT__", browser.getRoot());
        // The Artists entry is found by the app's own string resource, so the test does not depend
        // on the display language.
        MediaBrowserCompat.MediaItem artists = titled(children("__ROOT__"), app.getString(com.selneria.jetaudioplut.R.string.artists_title));
        assertTrue(artists.isBrowsable());
        MediaBrowserCompat.MediaItem anna = titled(children(artists.getMediaId()), "Anna Vale");
        MediaBrowserCompat.MediaItem album = titled(children(anna.getMediaId()), "Paper Boats");
        MediaBrowserCompat.MediaItem lowTide = titled(children(album.getMediaId()), "Low Tide");
        assertTrue(lowTide.isPlayable());

        // The head unit plays through the session the browser hands out.
        assertNotNull(browser.getSessionToken());
        // Equal tokens show that the browser hands out the playback service's session.
        assertEquals(browser.getSessionToken(), playback.getSessionToken());
        // The transport call goes straight to the framework callback, and waitForPlaying then
        // gives the player time to start.
        sessionCallback().onPlayFromMediaId(lowTide.getMediaId(), null);
        waitForPlaying();
        MediaMetadataCompat metadata = published("mMetadata");
        assertEquals("Low Tide", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Anna Vale", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
    }

    /**
     * Robolectric's MediaController does not carry transport calls to the session, so they are given to the
     * session's callback the way the framework would deliver them.
     */
    private MediaSession.Callback sessionCallback() {
        MediaSessionCompat session = ReflectionHelpers.getField(playback, "session");
        // The compat session's framework MediaSession keeps its callback inside a holder in
        // mCallback; that holder's own mCallback is the MediaSession.Callback that receives
        // transport calls.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session.getMediaSession(), "mCallback"), "mCallback");
    }

    /** What the session publishes to the head unit (read from the session, Robolectric's controller being a fake). */
    private <T> T published(String field) {
        // mImpl is the compat session's implementation object, whose fields hold the last
        // metadata, queue and playback state it was given. The generic return is an unchecked
        // cast, so asking for the wrong type throws ClassCastException at the caller.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(playback, "session"), "mImpl"), field);
    }

    private void waitForPlaying() throws InterruptedException {
        // Waits up to 200 settle steps for playback to begin.
        for (int i = 0; i < 200 && !playback.isPlaying(); i++) {
            settle(0);
        }
        assertTrue(playback.isPlaying());
    }

    @Test
    public void theSessionQueueIsTheAlbumAndSkipsToAnItem() throws Exception {
        // Playing Glass Harbour from Northern Lights queues the album's three tracks. Queue id 1
        // is active, and Aurora is at index 2.
        MediaBrowserCompat.MediaItem album = titled(children("__BY_ALBUM__"), "Northern Lights");
        sessionCallback().onPlayFromMediaId(titled(children(album.getMediaId()), "Glass Harbour").getMediaId(), null);
        waitForPlaying();
        List<MediaSessionCompat.QueueItem> queue = published("mQueue");
        assertEquals(3, queue.size());
        assertEquals("Aurora", queue.get(2).getDescription().getTitle().toString());
        assertEquals(1, ((PlaybackStateCompat) published("mPlaybackState")).getActiveQueueItemId());

        // Skipping to Aurora's queue id moves both the metadata and the active id to 2.
        sessionCallback().onSkipToQueueItem(queue.get(2).getQueueId());
        settle(2);
        assertEquals("Aurora", ((MediaMetadataCompat) published("mMetadata")).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(2, ((PlaybackStateCompat) published("mPlaybackState")).getActiveQueueItemId());
        // an id past the queue's end is ignored
        sessionCallback().onSkipToQueueItem(3);
        settle(2);
        assertEquals(2, ((PlaybackStateCompat) published("mPlaybackState")).getActiveQueueItemId());
    }

    @Test
    public void aTitleSpokenToTheHeadUnitPlays() throws Exception {
        // The lowercase query "engine" must find and play "Engine Room".
        sessionCallback().onPlayFromSearch("engine", null);
        waitForPlaying();
        assertEquals("Engine Room", ((MediaMetadataCompat) published("mMetadata")).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void aPlaylistListsItsTracksInOrder() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Road trip");
        Uri playlist = app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        // The new playlist's id is the last segment of the uri that insert returned.
        long playlistId = Long.parseLong(playlist.getLastPathSegment());
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // Audio ids 3 and 1 get play orders 0 and 1. They come back as "1. Aurora" and "2. First
        // Snow", so the listing follows play order, not audio id.
        long[] audio = {3, 1};
        for (int i = 0; i < audio.length; i++) {
            values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audio[i]);
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            app.getContentResolver().insert(members, values);
        }
        MediaBrowserCompat.MediaItem road = titled(children("__BY_PLAYLIST__"), "Road trip");
        List<MediaBrowserCompat.MediaItem> tracks = children(road.getMediaId());
        // a shuffle entry, then the tracks by position
        assertEquals(3, tracks.size());
        assertEquals("1. Aurora", tracks.get(1).getDescription().getTitle().toString());
        assertEquals("2. First Snow", tracks.get(2).getDescription().getTitle().toString());
        assertTrue(tracks.get(1).isPlayable());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anAlbumsArtUriGivesItsCoverPicture() throws Exception {
        List<MediaBrowserCompat.MediaItem> albums = children("__BY_ALBUM__");
        Bitmap cover = art(titled(albums, "Northern Lights"));
        assertTrue(cover.getWidth() > 1);
        // an album without a cover gets the app's default picture
        Bitmap fallback = art(titled(albums, "Paper Boats"));
        // The default picture must differ from the real cover in width or in its first pixel.
        assertTrue(fallback.getWidth() != cover.getWidth() || fallback.getPixel(0, 0) != cover.getPixel(0, 0));
    }

    private Bitmap art(MediaBrowserCompat.MediaItem item) throws Exception {
        Uri uri = item.getDescription().getIconUri();
        // Art must be served through the app's own provider authority, not as a file path.
        assertEquals("com.selneria.jetaudioplut.auto.JAutoContentProvider", uri.getAuthority());
        // The stream is closed after decoding; if decoding gives null, the failure message names
        // the uri.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            assertNotNull(uri.toString(), bitmap);
            return bitmap;
        }
    }

    @Test
    public void theFoldersEntryOpensTheMusicFolderChosenInTheSettings() throws Exception {
        File anna = new File(Environment.getExternalStorageDirectory(), "Music/Anna Vale");
        // The chosen root is the Anna Vale artist folder, so the folders entry lists its two album
        // folders.
        app.getSharedPreferences(com.selneria.jetaudio.MediaActions.getPrefsName(app), 0).edit()
                .putString("root_music_folder", anna.getAbsolutePath()).commit();
        List<MediaBrowserCompat.MediaItem> folders = children("__BY_FOLDER__");
        // the two album folders of the chosen artist folder, not the artists of the public Music folder
        assertEquals(2, folders.size());
        assertTrue(titled(folders, "Paper Boats").isBrowsable());
    }

    @Test
    public void anUnknownIdGivesAnEmptyList() throws Exception {
        // children() still needs exactly one load, so an unknown id must be answered with an empty
        // list, not left unanswered.
        assertTrue(children("__NO_SUCH_LIST__").isEmpty());
    }
}
