/*
 * Exercises MediaPlaybackService over a sample library made in a temporary Music folder. It covers
 * queues built through MediaActions.playTracks, transport calls, repeat and shuffle, track
 * hand-over with gapless, gap and cross-fade settings, and A-B repeat. It also covers restarts,
 * broadcasts, the sleep timer, shake, audio focus, notifications and the settings screens. setUp
 * installs the store over that folder, grants read permissions and binds a fresh service, which is
 * also put in MediaActions.service so that MediaActions' static helpers reach it. Playback time
 * moves only when a test idles Robolectric's main looper, so every position or hand-over assertion
 * follows an idle of a chosen length. The polling loops also sleep real time for work done on
 * background threads.
 */
package com.selneria.jetaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.graphics.Bitmap;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.PermissionUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;

import com.selneria.jetaudio.preferences.JBasePreferencesFragment;
import com.selneria.jetaudio.preferences.jetAudioSettingsActivity_v2;

import host.MediaStoreStandIn;
import host.SampleMedia;

/** The playback engine: play from a browser, transport, modes, queue, broadcasts, timer. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    /**
     * Each test gets its own temporary folder, so files such as broken.mp3 do not reach the next
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ServiceController<MediaPlaybackService> controller;
    private MediaPlaybackService service;
    private File music;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // SampleMedia builds the library inside the temporary Music folder, and the store is
        // installed over it on the next line.
        music = SampleMedia.make(folder.newFolder("Music"));
        MediaStoreStandIn.install(app, music);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_MEDIA_AUDIO);
        bind();
    }

    /**
     * Builds a new service instance through a new controller, registers its binder for bindService
     * and replaces MediaActions.service. Calling it again in a test starts a second instance.
     * queueSurvivesAServiceRestart destroys the old one first, while repeatShuffleAndTheQueueEnd
     * does not.
     */
    private void bind() {
        controller = Robolectric.buildService(MediaPlaybackService.class).create();
        service = controller.get();
        IBinder binder = service.onBind(new Intent(app, MediaPlaybackService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), binder);
        MediaActions.service = service;
    }

    /**
     * Advances the paused main looper's clock by ms and runs every message due by then. The shadow
     * players follow this clock.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The library's tracks in title order, queued through MediaActions as the browsers do. */
    private ArrayList<MediaItem> playLibrary(int start) {
        // Only IS_MUSIC rows are read, sorted by title, so start indexes title order. Index 0 is
        // Aurora and index 1 is Driftwood in the transport test.
        ArrayList<MediaItem> list = new ArrayList<>();
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.IS_MUSIC + "=1", null,
                MediaStore.Audio.Media.TITLE);
        while (c.moveToNext()) {
            list.add(new MediaItem(c.getLong(0)));
        }
        c.close();
        // A null context is passed. playTracks reports whether anything started, and it returns
        // false when nothing was playable, as anUnplayableFileIsSkipped shows.
        assertTrue(MediaActions.playTracks(null, list, start, false));
        return list;
    }

    /**
     * isShown also requires every ancestor to be visible, so lists inside hidden containers are
     * passed over.
     */
    private static AbsListView findList(View v) {
        if (v instanceof AbsListView && v.isShown()) return (AbsListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AbsListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private TrackBrowserActivity songs;

    /** The Songs tab, opened from the library's start; its list once the rows are there. */
    private AbsListView openSongs() throws Exception {
        // active_tab_v2 is set to 2 before launch, so the start screen opens the Songs tab.
        app.getSharedPreferences(MediaActions.getPrefsName(app), Context.MODE_PRIVATE).edit()
                .putInt("active_tab_v2", 2).commit();
        Robolectric.buildActivity(MusicBrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle(100);
        Intent next;
        // Drains the started intents until one targets TrackBrowserActivity. Other activities
        // started on the way are skipped, and a null means none was found.
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && !TrackBrowserActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull(next);
        songs = Robolectric.buildActivity(TrackBrowserActivity.class, next).setup().get();
        AbsListView list = null;
        // Polls up to 50 times, sleeping 20 ms of real time and idling 100 ms, until a shown list
        // with rows exists, because the query completes off the main looper.
        for (int i = 0; i < 50 && (list == null || list.getCount() == 0); i++) {
            Thread.sleep(20);
            idle(100);
            list = findList(songs.getWindow().getDecorView());
        }
        assertNotNull(list);
        return list;
    }

    @Test
    public void tapOnATrackInTheBrowserPlaysIt() throws Exception {
        AbsListView list = openSongs();
        // Header views take list positions, so the first song sits at the header count.
        int row = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
        // The twelve song rows are the whole sample library.
        assertEquals(12, list.getCount() - row);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        idle(100);
        // "play" in the choice the tap offers
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        for (int i = 0; i < 50 && !service.isPlaying(); i++) {
            Thread.sleep(20);
            idle(10);
        }

        assertEquals(12, service.getQueue(app).size());
        assertTrue(service.isPlaying());
        assertEquals("Aurora", service.getTrackName());
        assertEquals("Anna Vale", service.getArtistName());
        assertEquals("Northern Lights", service.getAlbumName());
        assertEquals(47000, service.getDuration(), 100);
        long at = service.getPosition();
        idle(2000);
        // Two seconds of idling must move the position by at least 1.9 s, so the player advances
        // with the looper clock.
        assertTrue(service.getPosition() >= at + 1900);
    }

    @Test
    public void transportPauseNextPreviousSeek() {
        playLibrary(0);
        assertEquals("Aurora", service.getTrackName());
        // togglePause returns 3 when it pauses and 2 when it resumes, as the two assertions show.
        assertEquals(3, service.togglePause(true));
        assertFalse(service.isPlaying());
        long at = service.getPosition();
        idle(1000);
        // While paused, the position stays exactly where it was after a second of looper time.
        assertEquals(at, service.getPosition());
        assertEquals(2, service.togglePause(true));

        // next returns true and moves to queue position 1, which is Driftwood in title order.
        assertTrue(service.next(false, true));
        assertEquals("Driftwood", service.getTrackName());
        assertEquals(1, service.getQueuePosition());
        service.seek(10000, true);
        idle(10);
        assertEquals(10000, service.getPosition(), 50);
        // past 3 s, previous starts the track again; then it steps back
        assertTrue(service.previous(false, false));
        idle(10);
        assertEquals("Driftwood", service.getTrackName());
        // After the restart the position is back under 3 s.
        assertTrue(service.getPosition() < 3000);
        assertTrue(service.previous(false, false));
        assertEquals("Aurora", service.getTrackName());
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatShuffleAndTheQueueEnd() {
        // Start 11 is the last of the 12 tracks.
        ArrayList<MediaItem> list = playLibrary(11);
        String last = service.getTrackName();
        // repeat off: the end of the last track stops playback
        service.seek(service.getDuration() - 100, true);
        // Seeking 100 ms before the end and then idling 1 s reaches the track's completion.
        idle(1000);
        assertFalse(service.isPlaying());
        assertEquals(last, service.getTrackName());
        // played again, even by a service started anew after the system ended the old one (no
        // onDestroy), it starts from the beginning
        bind();
        assertEquals(last, service.getTrackName());
        // The new instance reports position 0, although the old one had reached the end.
        assertEquals(0, service.getPosition());
        service.play();
        idle(10);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 1000);
        // repeat all, then repeat the current track
        assertEquals(2, service.cycleRepeatMode());
        service.play();
        service.seek(service.getDuration() - 100, true);
        idle(1000);
        // With repeat all, the end of track 11 wraps to position 0 and playback goes on.
        assertEquals(0, service.getQueuePosition());
        assertTrue(service.isPlaying());
        assertEquals(1, service.cycleRepeatMode());
        service.seek(service.getDuration() - 100, true);
        idle(1000);
        // With repeat one, the end replays the current track instead of advancing to 1.
        assertEquals(0, service.getQueuePosition());
        // shuffle: every track once before any comes back
        assertEquals(1, service.cycleShuffle());
        // Positions are collected over list.size() steps. A set of size 12 means no position came
        // back before all had played.
        HashSet<Integer> seen = new HashSet<>();
        seen.add(service.getQueuePosition());
        for (int i = 1; i < list.size(); i++) {
            service.next(false, true);
            seen.add(service.getQueuePosition());
        }
        assertEquals(list.size(), seen.size());
    }

    /**
     * Counts the recorded shadow players in STARTED state. During a cross-fade the outgoing and
     * incoming players are both counted.
     */
    private static int playing(ArrayList<ShadowMediaPlayer> players) {
        int n = 0;
        for (ShadowMediaPlayer p : players) {
            if (p.getState() == ShadowMediaPlayer.State.STARTED) n++;
        }
        return n;
    }

    @Test
    public void trackEndHandsOverGaplessOrCrossFaded() {
        final ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer made from here on, including the service's second player for
        // hand-overs.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        // gapless on (the default) without a cross-fade: the next track follows at the end
        app.getSharedPreferences(MediaActions.getPrefsName(app), Context.MODE_PRIVATE).edit()
                .putInt("xFade_Time_Value", 0).commit();
        playLibrary(0);
        // From 500 ms before the end, the queue is still at 0 after 400 ms, and at 1 after 600 ms
        // with the new track just begun.
        service.seek(service.getDuration() - 500, true);
        idle(400);
        assertEquals(0, service.getQueuePosition());
        idle(200);
        assertEquals(1, service.getQueuePosition());
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 500);
        // a 5 s cross-fade, as the settings send it: the next track starts 5 s before the end
        service.setAudioOption("XFade_Time", 5);
        // From 8 s before the end with a 5 s fade: after 2.5 s, with 5.5 s left, track 1 is
        // current. After 3.5 s, with 4.5 s left, track 2 started about 500 ms ago.
        service.seek(service.getDuration() - 8000, true);
        idle(2500);
        assertEquals(1, service.getQueuePosition());
        idle(1000);
        assertEquals(2, service.getQueuePosition());
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 1000);
        // Six more seconds leave track 2 current and past 6 s, so the fade finished without
        // skipping on.
        idle(6000);
        assertEquals(2, service.getQueuePosition());
        assertTrue(service.getPosition() > 6000);
        // a skip cross-fades as well (xfade_skip_options 1, the default): for a while both tracks play
        assertEquals(1, playing(players));
        assertTrue(service.next(false, true));
        assertEquals(3, service.getQueuePosition());
        // Right after the skip, both the old and the new player are started.
        assertEquals(2, playing(players));
        idle(5500);
        // After 5.5 s, longer than the 5 s fade, only one player remains started.
        assertEquals(1, playing(players));
        // cross-fade only between songs: a skip cuts
        app.getSharedPreferences(MediaActions.getPrefsName(app), Context.MODE_PRIVATE).edit()
                .putString("xfade_skip_options", "0").commit();
        assertTrue(service.next(false, true));
        assertEquals(4, service.getQueuePosition());
        // With xfade_skip_options 0, the skip leaves only the new player started.
        assertEquals(1, playing(players));
    }

    @Test
    public void gapBetweenSongsWithGaplessOff() {
        // Gapless is turned off with Gap_Time_Value 2. The receiver below records each gapCount
        // broadcast's remaining_time, with -1 when the extra is missing.
        app.getSharedPreferences(MediaActions.getPrefsName(app), Context.MODE_PRIVATE).edit()
                .putString("Gapless_Flag", "0").putInt("Gap_Time_Value", 2).commit();
        final ArrayList<Long> left = new ArrayList<>();
        Logger.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                left.add(intent.getLongExtra("remaining_time", -1));
            }
        }, new IntentFilter("com.selneria.jetaudioplut.gapCount"));
        playLibrary(0);
        service.seek(service.getDuration() - 500, true);
        // the track ended about 1 s ago: the player screens count down and the next track waits
        idle(1700);
        // The track ended at 500 ms, so 1.2 s into the gap two counts have arrived, 2000 and 1000.
        // The queue still waits at 0.
        assertEquals("[2000, 1000]", left.toString());
        assertEquals(0, service.getQueuePosition());
        idle(1000);
        // At 2.2 s past the end the countdown sends -1, and track 1 plays.
        assertEquals("[2000, 1000, -1]", left.toString());
        assertEquals(1, service.getQueuePosition());
        assertTrue(service.isPlaying());
    }

    @Test
    public void widgetButtonsCommandTheService() {
        playLibrary(0);
        // Widget actions are this prefix plus a command name, delivered through onStartCommand
        // with rising start ids.
        String cmd = "com.selneria.jetaudioplut.musicservicecommand.";
        controller.withIntent(new Intent(cmd + "togglepause")).startCommand(0, 1);
        assertFalse(service.isPlaying());
        controller.withIntent(new Intent(cmd + "next")).startCommand(0, 2);
        assertEquals(1, service.getQueuePosition());
        assertTrue(service.isPlaying());
        controller.withIntent(new Intent(cmd + "repeat")).startCommand(0, 3);
        controller.withIntent(new Intent(cmd + "shuffle")).startCommand(0, 4);
        // One repeat press gives mode 2 and one shuffle press gives mode 1, the same values the
        // first cycleRepeatMode and cycleShuffle calls return.
        assertEquals(2, service.getRepeatMode());
        assertEquals(1, service.getShuffleMode());
    }

    @Test
    public void abRepeatJumpsBackToA() {
        playLibrary(0);
        service.seek(5000, true);
        idle(10);
        // A is set at 5 s and B at 8 s. After 3.5 s the playback has passed B once and jumped
        // back, so it lies in [5000, 8000).
        service.setAbRepeatStart(5000);
        service.setAbRepeatEnd(8000);
        idle(3500);
        long pos = service.getPosition();
        assertTrue("at " + pos, pos >= 5000 && pos < 8000);
        service.clearAbRepeat();
        idle(4000);
        assertTrue(service.getPosition() > 8000);
    }

    @Test
    public void queueSurvivesAServiceRestart() {
        playLibrary(3);
        String title = service.getTrackName();
        service.seek(20000, true);
        idle(10);
        service.pause();
        service.cycleRepeatMode();
        service.cycleShuffle();
        // destroy runs onDestroy before the rebind, unlike the bare rebind in
        // repeatShuffleAndTheQueueEnd.
        controller.destroy();
        bind();
        // The new instance restores repeat, shuffle, queue position, track, position and the
        // paused state.
        assertEquals(2, service.getRepeatMode());
        assertEquals(1, service.getShuffleMode());
        assertTrue(service.hasQueue());
        assertEquals(3, service.getQueuePosition());
        assertEquals(title, service.getTrackName());
        assertEquals(20000, service.getPosition(), 100);
        assertTrue(service.isPaused());
        service.play();
        idle(10);
        assertTrue(service.isPlaying());
        assertEquals(20000, service.getPosition(), 100);
    }

    @Test
    public void broadcastsReachTheirListeners() {
        final ArrayList<String> heard = new ArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each action is stored with the package prefix removed, for example
                // "metachanged".
                heard.add(intent.getAction().replace("com.selneria.jetaudioplut.", ""));
            }
        };
        IntentFilter f = new IntentFilter();
        for (String a : new String[]{"metachanged", "playstatechanged", "queuechanged", "repeatabchanged", "timerChanged"}) {
            f.addAction("com.selneria.jetaudioplut." + a);
        }
        Logger.registerReceiver(app, r, f);
        playLibrary(0);
        service.pause();
        service.setAbRepeatStart(1000);
        idle(10);
        assertTrue(heard.toString(), heard.contains("queuechanged"));
        assertTrue(heard.toString(), heard.contains("metachanged"));
        assertTrue(heard.toString(), heard.contains("playstatechanged"));
        assertTrue(heard.toString(), heard.contains("repeatabchanged"));
    }

    @Test
    public void sleepTimerPausesPlayback() {
        playLibrary(1);
        // The assertions show the timer stops playback between 59 s and 61 s of looper time.
        MediaActions.startTimer(60, 0);
        assertTrue(service.isTimerRunning());
        idle(59000);
        assertTrue(service.isPlaying());
        idle(2000);
        assertFalse(service.isPlaying());
        assertFalse(service.isTimerRunning());
    }

    @Test
    public void anUnplayableFileIsSkipped() throws Exception {
        File bad = new File(music, "broken.mp3");
        // Three bytes are not a playable file.
        Files.write(bad.toPath(), new byte[]{1, 2, 3});
        ArrayList<MediaItem> list = new ArrayList<>();
        list.add(new MediaItem(-1, bad.getAbsolutePath(), "broken"));
        list.add(new MediaItem(-1, new File(music, "Quiet Harbor/Driftwood/01 Driftwood.wav").getAbsolutePath(), null));
        assertTrue(MediaActions.playTracks(null, list, 0, false));
        // The broken first item is skipped, and position 1 plays.
        assertEquals(1, service.getQueuePosition());
        assertEquals("Driftwood", service.getTrackName());
        assertTrue(service.isPlaying());
        // nothing playable at all: the queue stops instead of looping
        list.remove(1);
        assertFalse(MediaActions.playTracks(null, list, 0, false));
        assertFalse(service.isPlaying());
    }

    @Test
    public void shakeOnceSkipsAndTwiceRunsTheTwiceAction() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added to the shadow SensorManager so that the service has a sensor
        // to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        app.getSharedPreferences(MediaActions.getPrefsName(app), Context.MODE_PRIVATE).edit()
                .putBoolean("shake_use_FLAG", true).putString("shake_action_mode_twice", "3").commit();
        // The settings-change broadcast with Shake and flag true makes the service start
        // listening. It is sent after the preferences are written.
        Logger.sendBroadcast(app, new Intent(JBasePreferencesFragment.ACTION_SETTINGS_CHANGE)
                .putExtra("command", "Shake").putExtra("flag", true));
        idle(10);
        playLibrary(0);
        // below the threshold (3 + 5 m/s2 beyond gravity): nothing; above it: the "once" action, next
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 16f}).build());
        idle(1500);
        // With gravity near 9.8, the comment's threshold lies near 17.8 m/s2. 16 stays under it
        // and changes nothing, while 20 goes over it and skips to 1.
        assertEquals(0, service.getQueuePosition());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 20f}).build());
        idle(1500);
        assertEquals(1, service.getQueuePosition());
        // two shakes close together: play/pause only
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{20f, 0, 0}).build());
        // The second shake comes 400 ms after the first, so together they count as a twice shake.
        // The service pauses, with no skip.
        idle(400);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{-20f, 0, 0}).build());
        idle(1500);
        assertEquals(1, service.getQueuePosition());
        assertFalse(service.isPlaying());
        Logger.sendBroadcast(app, new Intent(JBasePreferencesFragment.ACTION_SETTINGS_CHANGE)
                .putExtra("command", "Shake").putExtra("flag", false));
        idle(10);
        // Turning the flag off leaves no sensor listener registered.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void aRingPausesAndANotificationDucksAsTheInterruptOptionsSay() {
        final ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        // The service is bound again after the create listener is in place, so players.get(0) is a
        // player this service made.
        bind();
        playLibrary(0);
        ShadowMediaPlayer main = players.get(0);
        float full = main.getLeftVolume();
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the left volume below the level read before.
        assertTrue(main.getLeftVolume() < full);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);

        // With both interrupt options off, a transient loss leaves playback on, and a duck leaves
        // the volume at full.
        app.getSharedPreferences(MediaActions.getPrefsName(app), Context.MODE_PRIVATE).edit()
                .putBoolean("interrupt_by_ring", false).putBoolean("interrupt_by_notification", false).commit();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(full, main.getLeftVolume(), 0.001f);
    }

    @Test
    public void notificationButtonsFollowTheNotificationOptions() {
        playLibrary(0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The default notification has three actions, with previous first.
        assertEquals(3, shown.actions.length);
        assertEquals(app.getString(com.selneria.jetaudioplut.R.string.jacc_previous_button), shown.actions[0].title);
        // favorites instead of previous, a close button at the end
        app.getSharedPreferences(MediaActions.getPrefsName(app), Context.MODE_PRIVATE).edit()
                .putString("notification_show_favorites", "1").putString("notification_show_close", "1").commit();
        // The NotificationStyleChange broadcast makes the service rebuild its notification from
        // the preferences written just before.
        Logger.sendBroadcast(app, new Intent(JBasePreferencesFragment.ACTION_SETTINGS_CHANGE)
                .putExtra("command", "NotificationStyleChange").putExtra("notification_show_close", 0));
        idle(10);
        shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(4, shown.actions.length);
        assertEquals(app.getString(com.selneria.jetaudioplut.R.string.favorites), shown.actions[0].title);
        assertEquals(app.getString(com.selneria.jetaudioplut.R.string.close), shown.actions[3].title);
        // the close button stops playback and takes the notification away
        Intent close = shadowOf(shown.actions[3].actionIntent).getSavedIntent();
        controller.withIntent(close).startCommand(0, 1);
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    /** A settings screen as the user opens it; its changes reach the service as the app sends them. */
    private PreferenceFragment settings(String screen) {
        // Opens the settings activity directly on the named inner fragment class, with no headers,
        // and returns the first fragment.
        Intent intent = new Intent(app, jetAudioSettingsActivity_v2.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, jetAudioSettingsActivity_v2.class.getName() + "$" + screen)
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        return (PreferenceFragment) Robolectric.buildActivity(jetAudioSettingsActivity_v2.class, intent).setup().get()
                .getFragmentManager().getFragments().get(0);
    }

    private Notification notificationAfter(Preference pref, Object value) {
        // Sets the value through the preference, which persists it, then idles 10 ms and reads the
        // first notification posted.
        if (pref instanceof ListPreference) ((ListPreference) pref).setValue((String) value);
        else ((TwoStatePreference) pref).setChecked((Boolean) value);
        idle(10);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void notificationStyleArtAndExpandedViewFollowTheScreenSettings() {
        playLibrary(0);
        PreferenceFragment screen = settings("ScreenSettingsFragment");
        Notification shown = notificationAfter(screen.findPreference("notification_style"), "1");
        // Style 1 uses the platform MediaStyle template.
        assertEquals(Notification.MediaStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
        // the player's own notification, without album art
        shown = notificationAfter(screen.findPreference("notification_style"), "0");
        assertNotNull(shown.getLargeIcon());
        assertFalse(Notification.MediaStyle.class.getName().equals(shown.extras.getString(Notification.EXTRA_TEMPLATE)));
        // With albumart_mode 1, the large icon is dropped.
        assertEquals(null, notificationAfter(screen.findPreference("notification_albumart_mode"), "1").getLargeIcon());
        // the expanded view's options are Plus ones
        assertFalse(screen.findPreference("notification_expanded_style").isEnabled());
        // Owning the Plus product enables the expanded options, and the screen is reopened to see
        // that. The owned set is emptied in finally so later tests start without it.
        PermissionUtils.setOwnedProducts(java.util.Collections.singleton(PermissionUtils.PLUS_PRODUCT_ID));
        try {
            screen = settings("ScreenSettingsFragment");
            assertTrue(screen.findPreference("notification_expanded_style").isEnabled());
            shown = notificationAfter(screen.findPreference("notification_expanded_style"), "1");
            assertEquals(Notification.BigPictureStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
            // Turning the expanded flag off leaves the notification with no actions array.
            assertEquals(null, notificationAfter(screen.findPreference("notification_use_expanded_FLAG"), false).actions);
        } finally {
            PermissionUtils.setOwnedProducts(new HashSet<String>());
        }
    }

    /** The art the session publishes (read from the session, Robolectric's controller being a fake). */
    private Bitmap sessionArt() {
        // Reads the session's metadata through its private fields, then takes the album art bitmap
        // from it.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "session");
        MediaMetadataCompat metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
        return metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSystemLockScreenShowsTheAlbumArtPlainOrBlurredAsChosen() {
        playLibrary(0);
        // The art published under the default setting is kept to compare with the art after the
        // change.
        Bitmap blurred = sessionArt();
        ((ListPreference) settings("ScreenSettingsFragment").findPreference("lockscreen_background_picture_preferences2")).setValue("0");
        idle(10);
        Bitmap plain = sessionArt();
        // With value 0 the session publishes the track's own art unchanged, which differs from
        // what it published before.
        assertTrue(plain.sameAs(service.getCurrentTrackInfo().getArt(0)));
        assertFalse(plain.sameAs(blurred));
    }

    @Test
    public void theChosenScrobblerHearsWhatPlaysAndABluetoothHeadsetStartsPlayback() {
        ((ListPreference) settings("MiscEtcSettingsFragment").findPreference("select_lastfm_scrobber2")).setValue("1");
        playLibrary(0);
        Intent told = null;
        // Keeps the last broadcast with this action, whose track extra and state 0 are then
        // checked.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.adam.aslfms.notify.playstatechanged".equals(sent.getAction())) told = sent;
        }
        assertEquals(service.getTrackName(), told.getStringExtra("track"));
        assertEquals(0, told.getIntExtra("state", -1));

        service.pause();
        ((TwoStatePreference) settings("MiscSettingsFragment").findPreference("headset_insert_detect_use_bluetooth")).setChecked(true);
        // With Bluetooth headset detection on, adding an A2DP output device resumes the paused
        // player.
        shadowOf(app.getSystemService(AudioManager.class)).addOutputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build(), true);
        idle(10);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aSongsTapAndItsSwipePlayButtonDoWhatTheBrowserSettingsSay() throws Exception {
        // Both browser preferences are set through the settings screen before the Songs tab opens.
        PreferenceFragment browserSettings = settings("BrowserSettingsFragment");
        ((ListPreference) browserSettings.findPreference("browser_track_play_action")).setValue("2");
        ((ListPreference) browserSettings.findPreference("browser_swipe_play_action")).setValue("1");
        AbsListView list = openSongs();
        int row = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
        // a tap plays from the song and opens the player, without asking
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        for (int i = 0; i < 50 && !service.isPlaying(); i++) {
            Thread.sleep(20);
            idle(10);
        }
        assertTrue(service.isPlaying());
        // No dialog was shown, so the tap played without asking.
        assertEquals(null, ShadowDialog.getLatestDialog());
        boolean player = false;
        for (int i = 0; i < 50 && !player; i++) {
            Thread.sleep(20);
            idle(10);
            // Drains every intent started since the last pass, looking for MediaPlaybackActivity.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                player |= started.getComponent() != null && MediaPlaybackActivity.class.getName().equals(started.getComponent().getClassName());
            }
        }
        assertTrue(player);
        // the swipe play button (menu 5, which the opened row hands over as it closes) adds its song to what plays
        songs.handleMenuSelection(5, 1, list.getItemIdAtPosition(row + 1));
        idle(100);
        assertEquals(null, ShadowDialog.getLatestDialog());
        // The queue holds 13: the 12 queued by the tap plus the song of row + 1 that the swipe
        // play added.
        assertEquals(13, service.getQueue(app).size());
    }
}
