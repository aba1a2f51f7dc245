package com.selneria.jetaudio.utils.TimerAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Spinner;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.MediaPlaybackActivity;
import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudio.ui_component.WheelPicker.WheelPicker;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import host.MediaStoreStandIn;
import host.SampleMedia;
import unnamed.MediaItem;
import unnamed.PlaylistUtils;

/** The sleep timer, the alarm and the playlist backup alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TimerAlarmJobsTest {
    /**
     * A fresh Music folder for each test, removed by the rule afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private MediaPlaybackService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn.install(app, SampleMedia.make(folder.newFolder("Music")));
        // The service is created but never started; its binder is registered at the next steps so
        // that bindService from the player resolves to this instance and not to a new one.
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, MediaPlaybackService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), binder);
        ArrayList<MediaItem> list = new ArrayList<>();
        // Only this album's rows, sorted by track, so index 0 passed to open below is the album's
        // first track.
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "_data", "title"}, "album = 'Northern Lights'", null, "track");
        while (c.moveToNext()) {
            list.add(new MediaItem(c.getLong(0), c.getString(1), c.getString(2)));
        }
        c.close();
        // Playback starts at list index 0; the idle lets the work the service posts to the main
        // looper run.
        service.open(list, 0);
        idle(500);
    }

    private void idle(long ms) {
        // idleFor runs every main-looper task due within the window and moves the clock forward by
        // ms, which is how the timer's countdown and expiry happen in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The player screen's timer button, with the wheels at hours:minutes and the task spinner at task. */
    private JTimerTaskDialog timerDialog(int hours, int minutes, int task) {
        // Written with commit before the activity is built, so the value is stored by the time the
        // player reads its preferences.
        app.getSharedPreferences(MediaActions.getPrefsName(app), 0).edit().putInt("is_first_run_main_ver", 1).commit();
        MediaPlaybackActivity player = Robolectric.buildActivity(MediaPlaybackActivity.class).setup().get();
        idle(500);
        player.findViewById(R.id.tb_timer).performClick();
        // The click calls startActivity, which Robolectric only records; the dialog is then built
        // from that recorded Intent so that any extras the player put on it arrive.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(JTimerTaskDialog.class.getName(), started.getComponent().getClassName());
        JTimerTaskDialog dialog = Robolectric.buildActivity(JTimerTaskDialog.class, started).setup().get();
        ((WheelPicker) dialog.findViewById(R.id.hour_wheel)).setSelectedItemPosition(hours, false);
        ((WheelPicker) dialog.findViewById(R.id.mins_wheel)).setSelectedItemPosition(minutes, false);
        ((Spinner) dialog.findViewById(R.id.timer_task_spinner)).setSelection(task);
        // Lets listeners posted by the selection changes run before the caller presses Start.
        idle(100);
        return dialog;
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItFires() {
        // Task 0 with 0 h 2 min is 120000 ms: at 119000 ms playback must still run, and at 121000
        // ms it must have stopped, a one-second margin on each side of the deadline.
        JTimerTaskDialog dialog = timerDialog(0, 2, 0);
        dialog.findViewById(R.id.TimerStart).performClick();
        assertTrue(service.isTimerRunning());
        idle(119000);
        assertTrue(service.isPlaying());
        idle(2000);
        assertFalse(service.isPlaying());
    }

    @Test
    public void alarmStartsPlaybackWhenAlarmManagerFiresIt() {
        // With exact alarms allowed, Start schedules through AlarmManager instead of asking for
        // the permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        service.pause();
        // Task 1 is the alarm; 1 h 30 min is 90 × 60000 = 5400000 ms, checked below against the
        // trigger time within 2000 ms.
        JTimerTaskDialog dialog = timerDialog(1, 30, 1);
        dialog.findViewById(R.id.TimerStart).performClick();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 5400000L, alarm.getTriggerAtMs(), 2000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(JAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        // The receiver is called directly because the shadow never fires alarms; any service start
        // it records with a null action is skipped, and the first one with an action is delivered
        // to onStartCommand by hand.
        new JAlarmReceiver().onReceive(app, fired);
        Intent command = shadowOf(app).getNextStartedService();
        while (command != null && command.getAction() == null) command = shadowOf(app).getNextStartedService();
        service.onStartCommand(command, 0, 2);
        idle(500);
        assertTrue(service.isPlaying());
        // Once fired, the alarm no longer counts as a running timer.
        assertFalse(service.isTimerRunning());
    }

    /** Without the exact-alarm permission the alarm is not set; the dialog leads to the system setting. */
    @Test
    public void alarmWithoutPermissionOpensTheSystemSetting() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        JTimerTaskDialog dialog = timerDialog(1, 0, 1);
        dialog.findViewById(R.id.TimerStart).performClick();
        assertFalse(service.isTimerRunning());
        // The permission prompt is the latest AlertDialog; its positive button opens the system's
        // exact-alarm setting, the standard Settings action checked below.
        android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aTimerOfZeroMinutesIsNotStarted() {
        // A 0:00 time starts nothing and shows the timer_need_settime toast instead.
        JTimerTaskDialog dialog = timerDialog(0, 0, 0);
        dialog.findViewById(R.id.TimerStart).performClick();
        assertFalse(service.isTimerRunning());
        assertEquals(dialog.getString(R.string.timer_need_settime), ShadowToast.getTextOfLatestToast());
    }

    /** The running timer counts down; Start again stops it; Cancel keeps the picked time for the next opening. */
    @Test
    public void startAgainStopsTheTimerAndCancelKeepsThePickedTime() {
        // After 2000 ms of a 20-minute timer the display reads about 0:19:58; only the prefix
        // 0:19:5 is checked, so the exact second may vary.
        JTimerTaskDialog dialog = timerDialog(0, 20, 0);
        dialog.findViewById(R.id.TimerStart).performClick();
        assertTrue(service.isTimerRunning());
        idle(2000);
        android.widget.TextSwitcher state = (android.widget.TextSwitcher) dialog.findViewById(R.id.timer_state);
        assertTrue(((android.widget.TextView) state.getCurrentView()).getText().toString().startsWith("0:19:5"));
        // Pressing Start while the timer runs stops it.
        dialog.findViewById(R.id.TimerStart).performClick();
        assertFalse(service.isTimerRunning());
        ((WheelPicker) dialog.findViewById(R.id.hour_wheel)).setSelectedItemPosition(2, false);
        // The hour wheel was changed to 2 after stopping; the new dialog, built without an Intent,
        // still shows 2 h 20 min, so the wheel positions are stored even when Cancel closes the
        // dialog.
        dialog.findViewById(R.id.TimerCancel).performClick();
        assertTrue(dialog.isFinishing());
        JTimerTaskDialog again = Robolectric.buildActivity(JTimerTaskDialog.class).setup().get();
        assertEquals(2, ((WheelPicker) again.findViewById(R.id.hour_wheel)).getCurrentItemPosition());
        assertEquals(20, ((WheelPicker) again.findViewById(R.id.mins_wheel)).getCurrentItemPosition());
    }

    /** The running player sets a daily alarm; when it fires, the playlists (favourites too) are backed up. */
    @Test
    public void backupAlarmWritesTheBackup() throws Exception {
        // Marks the current track a favourite so the backup has a favourites entry whose title can
        // be found below.
        service.toggleCurrentFavorite();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent fired = null;
        // Every scheduled alarm is scanned for the one whose Intent targets the backup receiver;
        // if none does, fired stays null and the assertion fails.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (JBackupAlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
                fired = intent;
            }
        }
        assertNotNull(fired);
        new JBackupAlarmReceiver().onReceive(app, fired);
        File backup = PlaylistUtils.getBackupFile(app, true);
        assertTrue(backup.exists());
        String text = new String(java.nio.file.Files.readAllBytes(backup.toPath()), "UTF-8");
        // The file text is passed as the failure message so a failing run shows what was written.
        assertTrue(text, text.contains("First Snow"));
    }
}
