/*
 * Robolectric tests that start the app's entry activities and check which activity each one opens
 * next. setUp installs MediaStoreStandIn over a freshly written sample Music folder and grants the
 * read permissions. It then creates a MediaPlaybackService and registers its binder, so any bind
 * to that component reaches this same instance. Each test puts preferences or a queue in place
 * first, then calls start(), which runs the activity and polls for the next activity it launches.
 */
package com.selneria.jetaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.MediaStoreStandIn;
import host.SampleMedia;

/** The start chain: launcher, player launch, playlist shortcut, settings migration. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Gives each test a new directory for the sample library; the rule deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private MediaPlaybackService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The library has to be installed before any activity is built, because the activities
        // query media while they start.
        MediaStoreStandIn.install(app, SampleMedia.make(folder.newFolder("Music")));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO);
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, MediaPlaybackService.class));
        // Binding to MediaPlaybackService now returns this service's binder, so the assertions on
        // service see the state the activities changed.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), binder);
    }

    private SharedPreferences prefs() {
        // This is the same preferences file the app reads, so values committed here are seen at
        // start and migrated values can be read back.
        return app.getSharedPreferences(MediaActions.getPrefsName(app), Context.MODE_PRIVATE);
    }

    /** Starts cls and waits (BackgroundTask work runs on its own thread) for the activity it opens. */
    private Intent start(Class<? extends Activity> cls, Intent intent) throws InterruptedException {
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup();
        // Each of up to 100 rounds runs the main looper and takes the next started intent. Intents
        // for MediaPlaybackService or with no component are skipped without waiting. A null intent
        // means the background work has not finished yet, so the loop sleeps 10 ms, which gives
        // about one second in all.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && !MediaPlaybackService.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
            if (next == null) {
                Thread.sleep(10);
            }
        }
        throw new AssertionError("no activity started");
    }

    @Test
    public void launcherOpensTheSavedTab() throws Exception {
        // Saved tab 2 must come back as TrackBrowserActivity, with Activity_Base.tabIds[2] in its
        // "tabname" extra.
        prefs().edit().putInt("active_tab_v2", 2).commit();
        Intent next = start(MusicBrowserActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(TrackBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Activity_Base.tabIds[2], next.getIntExtra("tabname", -1));
    }

    @Test
    public void playerLaunchWithoutQueueOpensTheBrowser() throws Exception {
        // A new service starts with no queue, which is what sends the launch to the artist
        // browser.
        assertFalse(service.hasQueue());
        Intent next = start(PlayerLaunchActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(ArtistBrowserActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void showPlayerWithAQueueOpensThePlayer() throws Exception {
        // The activity reads this static field, so the queue opened below is the one it sees.
        MediaActions.service = service;
        java.util.ArrayList<unnamed.MediaItem> list = new java.util.ArrayList<>();
        list.add(new unnamed.MediaItem(1));
        service.open(list, 0);
        Intent next = start(MusicBrowserActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("showPlayer", true));
        assertEquals(MediaPlaybackActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void nonNumericPlaylistFallsBackToTheLibrary() throws Exception {
        // The text "abc" cannot be read as a playlist id, so the library opens and nothing is
        // queued.
        Intent next = start(MusicBrowserActivity.class, new Intent(Intent.ACTION_VIEW).putExtra("playlist", "abc"));
        assertEquals(ArtistBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(service.hasQueue());
    }

    @Test
    public void playlistShortcutPlaysItsTracks() throws Exception {
        // -1 is the recently added list: every track of the sample library.
        Intent next = start(PlaylistLaunchActivity.class, new Intent(Intent.ACTION_VIEW).putExtra("playlist", "-1"));
        assertEquals(MediaPlaybackActivity.class.getName(), next.getComponent().getClassName());
        // 12 is the track count of the sample library, so every track was queued and playback
        // began.
        assertEquals(12, MediaPlaybackService.getQueue(app).size());
        assertTrue(service.isPlaying());
    }

    @Test
    public void startMigratesSettings() throws Exception {
        // Old values go in first. After start, use_new_button reads true, facebook_use reads false
        // and the song layout style "3" has been rewritten as "5".
        prefs().edit().putBoolean("use_new_button", false).putBoolean("facebook_use", true)
                .putString("layout_style_preferences_song", "3").commit();
        start(MusicBrowserActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(prefs().getBoolean("use_new_button", false));
        assertFalse(prefs().getBoolean("facebook_use", true));
        assertEquals("5", prefs().getString("layout_style_preferences_song", null));
    }
}
