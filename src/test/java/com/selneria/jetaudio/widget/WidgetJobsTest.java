/*
 * Robolectric tests of the home-screen widget providers and their settings activities, run against
 * one in-process MediaPlaybackService. setUp registers its binder and opens the "Northern Lights"
 * album in track order. Each test places a widget through the shadow AppWidgetManager and taps the
 * settings activity's save preference so the provider fills the widget. It then clicks views on
 * the rendered widget. press turns the service start a widget button records into an
 * onStartCommand on this service, because Robolectric records starts without delivering them.
 * Views are fetched again with getViewFor after a press to see the latest rendering.
 */
package com.selneria.jetaudio.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudio.MusicBrowserActivity;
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
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.ArrayList;

import host.MediaStoreStandIn;
import host.SampleMedia;
import unnamed.MediaItem;

/** The home-screen widgets, every size. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WidgetJobsTest {
    /**
     * A fresh Music folder for each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private MediaPlaybackService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn.install(app, SampleMedia.make(folder.newFolder("Music")));
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, MediaPlaybackService.class));
        // Makes bindService from widgets and activities reach this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), binder);
        ArrayList<MediaItem> list = new ArrayList<>();
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "_data", "title"}, "album = 'Northern Lights'", null, "track");
        while (c.moveToNext()) {
            list.add(new MediaItem(c.getLong(0), c.getString(1), c.getString(2)));
        }
        c.close();
        // The album's first track plays first; the idle lets posted work run.
        service.open(list, 0);
        idle(500);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Delivers the service command a widget button's PendingIntent started. */
    private void press(View widget, int id) {
        // The click fires the button's PendingIntent; only a start aimed at MediaPlaybackService
        // is accepted, and the 300 ms idle lets the service's widget refresh run.
        widget.findViewById(id).performClick();
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(MediaPlaybackService.class.getName(), command.getComponent().getClassName());
        service.onStartCommand(command, 0, 1);
        idle(300);
    }

    private String title(View widget) {
        // Reads the title TextView of the given widget view.
        return ((TextView) widget.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void everySizePlacedAndConfiguredShowsTheTrackAndPlaysPausesAndSkips() {
        // Each row pairs a provider with its own settings activity, eight sizes in all.
        Class<?>[][] sizes = {
            {MediaAppWidgetProvider_2x2.class, MediaAppWidgetSettingsActivity_2x2.class},
            {MediaAppWidgetProvider_2x3.class, MediaAppWidgetSettingsActivity_2x3.class},
            {MediaAppWidgetProvider_3x3.class, MediaAppWidgetSettingsActivity_3x3.class},
            {MediaAppWidgetProvider_4x1.class, MediaAppWidgetSettingsActivity_4x1.class},
            {MediaAppWidgetProvider_4x2.class, MediaAppWidgetSettingsActivity_4x2.class},
            {MediaAppWidgetProvider_4x3.class, MediaAppWidgetSettingsActivity_4x3.class},
            {MediaAppWidgetProvider_4x4.class, MediaAppWidgetSettingsActivity_4x4.class},
            {MediaAppWidgetProvider_5x5.class, MediaAppWidgetSettingsActivity_5x5.class},
        };
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        for (Class<?>[] size : sizes) {
            @SuppressWarnings("unchecked")
            Class<? extends MediaAppWidgetProvider_Base> provider = (Class<? extends MediaAppWidgetProvider_Base>) size[0];
            @SuppressWarnings("unchecked")
            Class<? extends MediaAppWidgetSettingsActivity_Base> settings = (Class<? extends MediaAppWidgetSettingsActivity_Base>) size[1];
            String name = provider.getSimpleName();
            // The pause-then-play check below needs playback running when each size starts.
            if (!service.isPlaying()) service.togglePause(true);
            // createWidget returns the id that is handed to the settings activity through
            // EXTRA_APPWIDGET_ID.
            int id = widgets.createWidget(provider, R.layout.appwidget_4x2_def);
            MediaAppWidgetSettingsActivity_Base configure = Robolectric.buildActivity(settings,
                    new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
            // Calls the save preference's click handler directly, which must end the activity with
            // RESULT_OK.
            configure.onPreferenceClick(configure.findPreference("widget_preference_save"));
            idle(300);
            // The provider's simple name is the failure message, so a failure names the size.
            assertEquals(name, Activity.RESULT_OK, shadowOf(configure).getResultCode());
            View widget = widgets.getViewFor(id);
            String track = service.getTrackName();
            assertEquals(name, track, title(widget));
            // The first press pauses, the second resumes, then next must change the track and the
            // re-read widget must show the new title.
            press(widget, R.id.control_play);
            assertFalse(name, service.isPlaying());
            press(widget, R.id.control_play);
            assertTrue(name, service.isPlaying());
            press(widget, R.id.control_next);
            assertNotEquals(name, track, service.getTrackName());
            assertEquals(name, service.getTrackName(), title(widgets.getViewFor(id)));
        }
    }

    /** On a widget with repeat and shuffle: back, repeat, shuffle; a tap opens the player while playing, else the library. */
    @Test
    public void repeatShuffleBackAndTapOpenTheRightScreen() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MediaAppWidgetProvider_4x2.class, R.layout.appwidget_4x2_def);
        MediaAppWidgetSettingsActivity_Base configure = Robolectric.buildActivity(MediaAppWidgetSettingsActivity_4x2.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        configure.onPreferenceClick(configure.findPreference("widget_preference_save"));
        idle(300);
        // Next then previous brings the album's first track back, so the title reads First Snow.
        press(widgets.getViewFor(id), R.id.control_next);
        press(widgets.getViewFor(id), R.id.control_prev);
        assertEquals("First Snow", title(widgets.getViewFor(id)));
        press(widgets.getViewFor(id), R.id.control_repeat);
        // Any non-zero mode passes after one press each of repeat and shuffle.
        assertNotEquals(0, service.getRepeatMode());
        press(widgets.getViewFor(id), R.id.control_shuffle);
        assertNotEquals(0, service.getShuffleMode());

        // Tapping the widget body while playing opens a player screen; either of two activity
        // names is accepted.
        widgets.getViewFor(id).performClick();
        String player = shadowOf(app).getNextStartedActivity().getComponent().getClassName();
        assertTrue(player, player.endsWith("PlayerLaunchActivity") || player.endsWith("MediaPlaybackActivity"));
        // Pausing first makes the same tap open the library, MusicBrowserActivity.
        press(widgets.getViewFor(id), R.id.control_play);
        widgets.getViewFor(id).performClick();
        assertEquals(MusicBrowserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Set to show the favourite instead of "previous", that button marks the playing song. */
    @Test
    public void favouriteButtonInsteadOfPreviousMarksTheSong() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MediaAppWidgetProvider_4x1.class, R.layout.appwidget_4x1_def);
        MediaAppWidgetSettingsActivity_Base configure = Robolectric.buildActivity(MediaAppWidgetSettingsActivity_4x1.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ((android.preference.ListPreference) configure.findPreference("widget_show_favorites")).setValue("1");
        configure.onPreferenceClick(configure.findPreference("widget_preference_save"));
        idle(300);
        // The press marks the playing song as a favourite without skipping back, so the track is
        // still First Snow.
        press(widgets.getViewFor(id), R.id.control_prev);
        assertTrue(service.isFavorite());
        assertEquals("First Snow", service.getTrackName());
    }

    /** A widget the home screen updates without its settings screen asks the running player, which fills it in. */
    @Test
    public void anUpdatedWidgetIsFilledInByTheRunningPlayer() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MediaAppWidgetProvider_2x2.class, R.layout.appwidget_4x1_def);
        // onUpdate is called directly, as a home screen would without the settings screen; after
        // the idle the running service has filled in the current title.
        new MediaAppWidgetProvider_2x2().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});
        idle(300);
        assertEquals(service.getTrackName(), title(widgets.getViewFor(id)));
    }

    /** Transparency is a Plus feature: its list of choices is there, and locked for unpaid users. */
    @Test
    public void transparencyIsListedAndLockedWhenUnpaid() {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MediaAppWidgetProvider_4x2.class, R.layout.appwidget_4x2_def);
        MediaAppWidgetSettingsActivity_Base configure = Robolectric.buildActivity(MediaAppWidgetSettingsActivity_4x2.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        android.preference.ListPreference alpha = (android.preference.ListPreference) configure.findPreference("widget_alpha_value2");
        // One transparency choice per entry of transparencyMasks.
        assertEquals(MediaAppWidgetSettingsActivity_Base.transparencyMasks.length, alpha.getEntries().length);
        // In this test no Plus purchase exists, so the list is disabled and its summary is the
        // feature_for_plus_only text.
        assertFalse(alpha.isEnabled());
        assertEquals(app.getString(R.string.feature_for_plus_only), String.valueOf(alpha.getSummary()));
    }
}
