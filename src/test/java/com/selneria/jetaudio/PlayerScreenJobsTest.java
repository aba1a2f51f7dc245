package com.selneria.jetaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.slider.Slider;
import com.selneria.jetaudioplut.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;

import com.android.vending.billing.StoreBillingService;
import com.selneria.jetaudio.visualization.JVisStartDialog;

import unnamed.MediaItem;

import host.MediaStoreStandIn;
import host.SampleMedia;

/** The player screen with a sample track playing. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlayerScreenJobsTest {
    /**
     * A fresh folder for each test holds both the sample music and the copy target, and the rule
     * deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * This is the one service instance every test drives; the activity reaches it through the bind
     * registered in setUp.
     */
    private MediaPlaybackService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // After this, content resolver queries on the audio URI return the sample tracks written
        // into the Music folder.
        MediaStoreStandIn.install(app, SampleMedia.make(folder.newFolder("Music")));
        // create() runs only onCreate; no start command is sent, so playback begins only through
        // open() or the activity.
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, MediaPlaybackService.class));
        // Any bindService call for this component is now handed this binder, so the activity and
        // the test observe the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), binder);
        // Past the first run (whose first player screen presses play once by itself).
        app.getSharedPreferences(MediaActions.getPrefsName(app), 0).edit().putInt("is_first_run_main_ver", 1).commit();
    }

    /** The library's tracks in title order, as the browser hands them to the service. */
    private ArrayList<MediaItem> tracks() {
        ArrayList<MediaItem> list = new ArrayList<>();
        // The projection order matters: column indexes 0, 1 and 2 below read _id, _data and title.
        // Sorting on title gives the queue order the tests rely on, with Glass Harbour after First
        // Snow.
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "_data", "title"}, null, null, "title");
        while (c.moveToNext()) {
            list.add(new MediaItem(c.getLong(0), c.getString(1), c.getString(2)));
        }
        c.close();
        return list;
    }

    private void idle(long ms) {
        // idleFor moves the main looper's clock forward and runs every task that falls due within
        // that span; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MediaPlaybackActivity playAndOpen(String title) {
        ArrayList<MediaItem> list = tracks();
        int pos = 0;
        while (!title.equals(list.get(pos).getName())) pos++;
        service.open(list, pos);
        // Half a second of looper time lets the service reach the playing state before the
        // assertion below.
        idle(500);
        assertTrue(service.isPlaying());
        MediaPlaybackActivity player = Robolectric.buildActivity(MediaPlaybackActivity.class).setup().get();
        // This gives the activity time to connect to the service and run its first scheduled
        // refresh of the track views.
        idle(1500);
        return player;
    }

    private String text(MediaPlaybackActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int icon(MediaPlaybackActivity a, int id) {
        // The resource id a drawable was inflated from changes when a button switches icon, so
        // tests compare these ids before and after a click.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(MediaPlaybackActivity a, int id) {
        a.findViewById(id).performClick();
        // The 300 ms idle lets updates posted by the click run before the caller checks anything.
        idle(300);
    }

    @Test
    public void showsTheTrackItsArtAndTimes() {
        MediaPlaybackActivity player = playAndOpen("First Snow");
        assertEquals("First Snow", text(player, R.id.trackname));
        assertEquals("Anna Vale", text(player, R.id.artistname));
        assertTrue(text(player, R.id.albumname).startsWith("Northern Lights"));
        assertNotNull(((ImageView) player.findViewById(R.id.albumart)).getDrawable());
        // The play button shows the playing state (selected: paused).
        assertFalse(player.findViewById(R.id.pause).isSelected());
        // Looper time so far is 500 + 1500 + 3000 = 5000 ms, which is why the clock reads 0:05.
        idle(3000);
        assertEquals("0:05", text(player, R.id.currenttime));
    }

    @Test
    public void transportControlsDriveTheService() {
        MediaPlaybackActivity player = playAndOpen("First Snow");
        click(player, R.id.pause);
        assertFalse(service.isPlaying());
        assertTrue(player.findViewById(R.id.pause).isSelected());
        click(player, R.id.pause);
        assertTrue(service.isPlaying());
        assertFalse(player.findViewById(R.id.pause).isSelected());
        // In title order Glass Harbour follows First Snow; prev then returns to it.
        click(player, R.id.next);
        assertEquals("Glass Harbour", service.getTrackName());
        assertEquals("Glass Harbour", text(player, R.id.trackname));
        click(player, R.id.prev);
        assertEquals("First Snow", text(player, R.id.trackname));
        // Only a change is checked, not a particular value, so the test holds whatever order the
        // shuffle and repeat modes cycle in.
        int shuffle = service.getShuffleMode();
        int shuffleIcon = icon(player, R.id.shuffle);
        click(player, R.id.shuffle);
        assertNotEquals(shuffle, service.getShuffleMode());
        assertNotEquals(shuffleIcon, icon(player, R.id.shuffle));
        int repeat = service.getRepeatMode();
        int repeatIcon = icon(player, R.id.repeat);
        click(player, R.id.repeat);
        assertNotEquals(repeat, service.getRepeatMode());
        assertNotEquals(repeatIcon, icon(player, R.id.repeat));
    }

    @Test
    public void abRepeatFavouriteSpeedVolumeAndMute() {
        MediaPlaybackActivity player = playAndOpen("First Snow");
        // Two seconds of playback come before the A point, so its position is above zero; the
        // second wait puts B after A.
        idle(2000);
        click(player, R.id.ABSelect);
        assertTrue(service.getAbRepeatStart() > 0);
        idle(2000);
        click(player, R.id.ABSelect);
        assertTrue(service.getAbRepeatEnd() > service.getAbRepeatStart());
        // The button with id tb_eq is the one that marks the favourite here.
        click(player, R.id.tb_eq);
        assertTrue(service.isFavorite());
        click(player, R.id.fastSpeed);
        // The speed is stored as the string "120", not as a number.
        assertEquals("120", app.getSharedPreferences(MediaActions.getPrefsName(app), 0).getString("speed_option", null));
        SeekBar volume = (SeekBar) player.findViewById(R.id.volume_seekbar);
        // The listener is called directly with fromUser true. The assertion expects progress 50 to
        // set half the stream maximum, within one step for rounding.
        player.onProgressChanged(volume, 50, true);
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC), 1);
        click(player, R.id.tb_mute);
        assertEquals(1, service.getOption("Mute"));
        assertTrue(player.findViewById(R.id.tb_mute).isSelected());
    }

    @Test
    public void seekingMovesPlaybackAndScanningPastTheEndGoesToTheNextTrack() {
        MediaPlaybackActivity player = playAndOpen("First Snow");
        Slider slider = (Slider) player.findViewById(R.id.slider);
        // The expected positions imply a 1000-step slider over a 185 s track: 500 gives 92.5 s,
        // and 990 gives 183.15 s, 1.85 s before the end.
        player.sliderChangeListener.onValueChange(slider, 500f, true);
        idle(100);
        assertEquals(92500, service.getPosition(), 500);
        // Fast-forward held past the end of the track (10 s steps from 1.85 s before it) goes on to the next track.
        player.sliderChangeListener.onValueChange(slider, 990f, true);
        View next = player.findViewById(R.id.next);
        // Pressed state plus a long click starts the held scan. The ACTION_UP event afterwards,
        // with all times and coordinates at zero, ends it.
        next.setPressed(true);
        next.performLongClick();
        idle(100);
        next.setPressed(false);
        next.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(300);
        assertEquals("Glass Harbour", service.getTrackName());
        // Under five seconds shows the next track started near its beginning rather than keeping
        // the scan offset.
        assertTrue(service.getPosition() < 5000);
    }

    @Test
    public void savedLyricViewShowsTheEmbeddedLyrics() {
        // The preference is written before the activity is built, so the saved lyric view is
        // already on when the screen is created.
        app.getSharedPreferences(MediaActions.getPrefsName(app), 0).edit().putBoolean("LyricViewOnOff", true).commit();
        MediaPlaybackActivity player = playAndOpen("First Snow");
        assertTrue(text(player, R.id.lyricView).startsWith("Snow on the harbour wall"));
    }

    @Test
    public void viewIntentPlaysTheFile() {
        MediaItem glass = null;
        for (MediaItem item : tracks()) {
            if ("Glass Harbour".equals(item.getName())) glass = item;
        }
        // The VIEW intent carries a file URI for the track's _data path; if the title were
        // missing, glass would stay null and this line would throw.
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(new java.io.File(glass.getPath())));
        // No queue was opened beforehand, so any playback seen afterwards comes from the intent
        // alone.
        MediaPlaybackActivity player = Robolectric.buildActivity(MediaPlaybackActivity.class, view).setup().get();
        idle(1500);
        assertTrue(service.isPlaying());
        assertEquals("Glass Harbour", service.getTrackName());
        assertEquals("Glass Harbour", text(player, R.id.trackname));
    }

    /** Opens the visualization settings from the player, presses one of its buttons, hands the result back. */
    private void visualizationSettings(MediaPlaybackActivity player, int button) {
        player.openVisualizationSettings();
        // This call consumes the recorded intent, so each call to visualizationSettings sees the
        // dialog it just started.
        Intent started = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(JVisStartDialog.class.getName(), started.getComponent().getClassName());
        // The dialog is built from the very intent the player sent, so it gets the same extras.
        JVisStartDialog dialog = Robolectric.buildActivity(JVisStartDialog.class, started).setup().get();
        dialog.findViewById(button).performClick();
        assertTrue(dialog.isFinishing());
        // This delivers the dialog's result code and data to the player's onActivityResult, as the
        // system would on return.
        shadowOf(player).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        idle(300);
    }

    @Test
    public void visualizationSettingsStartChangeAndStopIt() {
        MediaPlaybackActivity player = playAndOpen("First Snow");
        SharedPreferences prefs = app.getSharedPreferences(MediaActions.getPrefsName(app), 0);
        visualizationSettings(player, R.id.start);
        assertTrue(player.isVisualizerReady());
        assertTrue(prefs.getBoolean("playbackwindow_visualization_flag", false));
        int mode = prefs.getInt("playbackwindow_visualization_mode", 0);
        click(player, R.id.vis_change_next);
        // One press of vis_change_next raises the stored mode by exactly one.
        assertEquals(mode + 1, prefs.getInt("playbackwindow_visualization_mode", 0));
        visualizationSettings(player, R.id.stop);
        assertFalse(player.isVisualizerReady());
        assertFalse(prefs.getBoolean("playbackwindow_visualization_flag", true));
    }

    /** Past its 30 free seconds the visualization stops, unless it or Plus was bought. */
    @Test
    public void visualizationRunsOnPastTheFreeTimeOnlyWhenBought() {
        MediaPlaybackActivity player = playAndOpen("First Snow");
        for (String sku : new String[] {"visualization", "plus_unlock"}) {
            // The purchase is set before initGoogleBilling so the player reads it. It is cleared
            // again before the assertion, so the visualizer staying on depends on what was read at
            // init.
            StoreBillingService.setPurchased(sku, true);
            player.initGoogleBilling();
            visualizationSettings(player, R.id.start);
            idle(31000);
            StoreBillingService.setPurchased(sku, false);
            assertTrue(sku, player.isVisualizerReady());
            visualizationSettings(player, R.id.stop);
        }
        // Both purchases are now cleared. Re-initialising makes the player see none, and 31 s runs
        // past the 30 free seconds.
        player.initGoogleBilling();
        visualizationSettings(player, R.id.start);
        idle(31000);
        assertFalse(player.isVisualizerReady());
    }

    /** The auto-change button's choice is kept: the visualization settings open on it. */
    @Test
    public void visualizationAutoChangeIsKeptAndChangesTheScene() {
        MediaPlaybackActivity player = playAndOpen("First Snow");
        SharedPreferences prefs = app.getSharedPreferences(MediaActions.getPrefsName(app), 0);
        visualizationSettings(player, R.id.start);
        click(player, R.id.vis_auto_change);
        // Two presses step the auto-change setting on to the choice that the dialog's spinner
        // later shows at position 2.
        click(player, R.id.vis_auto_change);
        int mode = prefs.getInt("playbackwindow_visualization_mode", 0);
        // Sixteen seconds of looper time is enough for auto-change to move the stored scene at
        // least once.
        idle(16000);
        assertTrue(mode != prefs.getInt("playbackwindow_visualization_mode", 0));
        player.openVisualizationSettings();
        Intent started = shadowOf(player).getNextStartedActivityForResult().intent;
        JVisStartDialog dialog = Robolectric.buildActivity(JVisStartDialog.class, started).setup().get();
        // The reopened dialog reads the kept choice, so its spinner starts at position 2.
        assertEquals(2, ((android.widget.Spinner) dialog.findViewById(R.id.vis_auto_change_mode_spinner)).getSelectedItemPosition());
    }

    @Test
    public void menuActsOnThePlayingTrack() throws Exception {
        MediaPlaybackActivity player = playAndOpen("First Snow");
        // The bare RoboMenuItem carries only a numeric item id, which is all onContextItemSelected
        // acts on here.
        player.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(82));
        assertTrue(service.isFavorite());
        player.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(27));
        android.app.AlertDialog info = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Appending "" turns a null path into "null" rather than throwing. The first line of the
        // info message must equal the path.
        assertEquals(service.getFilePath() + "", shadowOf(info).getMessage().toString().split("\n")[0]);
        java.io.File copies = folder.newFolder("Copies");
        // The copy target is read from the default shared preferences, not from the player's own
        // preferences file.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("copy_folder", copies.getPath()).commit();
        player.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(105)); // copy...: OK in the folder dialog
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // This polls at most 50 times, each round 100 ms of looper time plus 20 ms of real sleep,
        // until the copied file appears.
        for (int i = 0; i < 50 && copies.list().length == 0; i++) {
            idle(100);
            Thread.sleep(20);
        }
        assertEquals(new java.io.File(service.getFilePath()).getName(), copies.list()[0]);
        player.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(59)); // download...
        android.app.AlertDialog download = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(download).getMessage().toString().contains("First Snow"));
        // clickMenuItem returns true only when the activity handled the options menu item.
        assertTrue(shadowOf(player).clickMenuItem(95)); // options menu, quick settings: visualization latency
        android.app.AlertDialog latency = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(latency).getTitle().toString().startsWith(player.getString(R.string.visualization_latency_title)));
    }

    /** Player menu "Use as ringtone" (item 2) on two songs; again on the second puts back the first. */
    @Test
    public void ringtoneMenuSetsAndUnsetsThePlayingSong() {
        MediaPlaybackActivity player = playAndOpen("First Snow");
        // The first song's id is captured before next, because getAudioId follows the playing
        // track.
        long first = service.getAudioId();
        assertTrue(shadowOf(player).clickMenuItem(2));
        assertEquals(MediaActions.getSongUri(first), ringtone());
        click(player, R.id.next);
        assertTrue(shadowOf(player).clickMenuItem(2));
        assertEquals(MediaActions.getSongUri(service.getAudioId()), ringtone());
        // The second song is now the ringtone, so item 2 unsets it, and the earlier ringtone comes
        // back.
        assertTrue(shadowOf(player).clickMenuItem(2));
        assertEquals(MediaActions.getSongUri(first), ringtone());
    }

    /** Once the playing song is the ringtone, the player menu offers to unset it. */
    @Test
    public void ringtoneMenuOffersUnsetForTheRingtoneSong() {
        MediaPlaybackActivity player = playAndOpen("First Snow");
        assertTrue(shadowOf(player).clickMenuItem(2));
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(player);
        // A fresh menu is built after the ringtone was set, so the title read below reflects the
        // current state.
        player.onCreateOptionsMenu(menu);
        assertEquals(player.getString(R.string.ringtone_unset_menu), menu.findItem(2).getTitle().toString());
    }

    private android.net.Uri ringtone() {
        // This reads the system default ringtone setting that the menu action writes.
        return android.media.RingtoneManager.getActualDefaultRingtoneUri(app, android.media.RingtoneManager.TYPE_RINGTONE);
    }

    /** Player menu Delete, OK, on the playing song and then on the one that took its place: each leaves the queue. */
    @Test
    public void deletingThePlayingSongMovesPlaybackOn() {
        MediaPlaybackActivity player = playAndOpen("First Snow");
        // The library size is taken before any delete, since the queue should end two shorter.
        int size = tracks().size();
        // Deleting the playing song moves on to the next one in title order: First Snow to Glass
        // Harbour, then Glass Harbour to Late Train.
        for (String next : new String[] {"Glass Harbour", "Late Train"}) {
            assertTrue(shadowOf(player).clickMenuItem(10));
            org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            idle(1500);
            assertEquals(next, service.getTrackName());
            assertEquals(next, text(player, R.id.trackname));
            assertTrue(service.isPlaying());
        }
        assertEquals(size - 2, MediaPlaybackService.getQueue(app).size());
    }

    /** The quick-settings dialogs change the open player: album art "Large", the controls panel off, theme "Black". */
    @Test
    public void quickSettingsChangeTheOpenPlayer() {
        MediaPlaybackActivity player = playAndOpen("First Snow");
        assertTrue(shadowOf(player).clickMenuItem(69));
        // Row 2 is the third choice in the album art dialog.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle(300);
        assertEquals(2, player.albumArtMode);
        assertEquals(View.VISIBLE, player.backgroundPanel.getVisibility());
        assertTrue(shadowOf(player).clickMenuItem(84));
        idle(100); // the dialog lays out its checked rows
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(300);
        assertEquals(View.GONE, player.backgroundPanel.getVisibility());
        // This precondition shows the theme was not already 4, so the final assertion proves the
        // dialog changed it.
        assertNotEquals(4, unnamed.ColorPalette.currentTheme);
        assertTrue(shadowOf(player).clickMenuItem(75));
        android.app.AlertDialog theme = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(theme).clickOnItem(4);
        // Choosing a row alone does not apply the theme; the positive button must be pressed.
        theme.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals(4, unnamed.ColorPalette.currentTheme);
    }

    @Test
    public void theServiceLetsGoOfAPlayerScreenWhileItIsAway() throws Exception {
        service.open(tracks(), 0);
        idle(500);
        org.robolectric.android.controller.ActivityController<MediaPlaybackActivity> screen =
                Robolectric.buildActivity(MediaPlaybackActivity.class).setup();
        idle(1500);
        // clients is private, so it is read through reflection; the list is held live, so later
        // size checks see changes.
        java.lang.reflect.Field field = MediaPlaybackService.class.getDeclaredField("clients");
        field.setAccessible(true);
        java.util.List<?> clients = (java.util.List<?>) field.get(service);
        assertEquals(1, clients.size());
        // Stopping the screen removes it from the service's clients; restart and resume add it
        // back, and destroy leaves none.
        screen.pause().stop();
        assertEquals(0, clients.size());
        screen.restart().resume(); // back again: told of the service again
        idle(500);
        assertEquals(1, clients.size());
        screen.pause().stop().destroy();
        assertEquals(0, clients.size());
    }
}
