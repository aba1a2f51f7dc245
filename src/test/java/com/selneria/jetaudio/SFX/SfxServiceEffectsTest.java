package com.selneria.jetaudio.SFX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.PresetReverb;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudio.SoundEffects;
import com.selneria.jetaudioplut.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import host.MediaStoreStandIn;
import host.SampleMedia;
import unnamed.MediaItem;

/** The user panel's effects, moved while a track plays, reach the service's player. */
@RunWith(RobolectricTestRunner.class)
public class SfxServiceEffectsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MediaPlaybackService service;
    private JpSFXUserSettingWnd panel;
    private ActivityController<JpSFXUserSettingWnd> panelScreen;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn.install(app, SampleMedia.make(folder.newFolder("Music")));
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                service.onBind(new Intent(app, MediaPlaybackService.class)));
        MediaActions.service = service;
        ArrayList<MediaItem> list = new ArrayList<>();
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, null, null, null);
        while (c.moveToNext()) list.add(new MediaItem(c.getLong(0)));
        c.close();
        assertTrue(MediaActions.playTracks(null, list, 0, false));
        assertTrue(service.isPlaying());
        panelScreen = Robolectric.buildActivity(JpSFXUserSettingWnd.class).setup();
        panel = panelScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An effect the service's sound effects hold (the host's AudioEffect shadow keeps what was set on it). */
    private AudioEffect held(String name) throws Exception {
        Field effects = MediaPlaybackService.class.getDeclaredField("effects");
        effects.setAccessible(true);
        Field effect = SoundEffects.class.getDeclaredField(name);
        effect.setAccessible(true);
        return (AudioEffect) effect.get(effects.get(service));
    }

    private void click(int id) {
        panel.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bassAndReverbSwitchOnTheServicesEffects() throws Exception {
        click(R.id.XBassToggleButton);
        click(R.id.ReverbToggleButton);
        BassBoost bass = (BassBoost) held("bassBoost");
        assertNotNull(bass);
        assertTrue(bass.getEnabled());
        assertEquals(500, bass.getRoundedStrength());
        PresetReverb reverb = (PresetReverb) held("reverb");
        assertNotNull(reverb);
        assertTrue(reverb.getEnabled());
        assertEquals(PresetReverb.PRESET_SMALLROOM, reverb.getPreset());
    }

    @Test
    public void pitchKnobReachesTheService() {
        click(R.id.Pitch_ToggleButton);
        View knob = panel.findViewById(R.id.Pitch_RotateButton);
        long t = SystemClock.uptimeMillis();
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 0, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        int semitones = Integer.parseInt(((TextView) panel.findViewById(R.id.Pitch_RotateValue)).getText().toString());
        assertTrue(semitones > 0);
        // The player's PlaybackParams can't be read back on this host (MediaPlayer's native
        // getPlaybackParams gives null), so the check stops at the options the service plays with.
        assertEquals(1, service.getOption("Pitch_Flag"));
        assertEquals(semitones, service.getOption("Pitch_Mode"));
    }

    @Test
    public void userPresetSavedFromTheSaveButtonLoadsIntoTheService() throws Exception {
        click(R.id.XBassToggleButton);
        click(R.id.sfx_save);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Spinner presets = (Spinner) panel.findViewById(R.id.user_presets_spinner);
        presets.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // preset 1 was never saved: its defaults play, X-Bass off
        assertFalse(held("bassBoost").getEnabled());

        presets.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel.findViewById(R.id.XBassToggleButton).isSelected());
        assertTrue(held("bassBoost").getEnabled());
    }

    /** Drags the profile wheel up by the given number of items and lets it settle. */
    private void turnWheel(View wheel, int items) {
        float step = 2 * 20 * wheel.getResources().getDisplayMetrics().scaledDensity;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 10, 100 - items * step, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, 100 - items * step, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 10, 100 - items * step, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void profileChosenOnTheWheelPlaysItsOwnEffects() throws Exception {
        click(R.id.XBassToggleButton);
        panelScreen.pause().stop().destroy();
        SfxProfileManager manager = Robolectric.buildActivity(SfxProfileManager.class).setup().get();
        View wheel = manager.findViewById(R.id.sfx_profile_wheel);
        turnWheel(wheel, 1);
        assertEquals(1, MediaActions.getIntPref(manager, "sfx_profile_current", 0));
        // the speaker profile has no effects of its own yet; the panel shows and sets its own
        assertFalse(held("bassBoost").getEnabled());
        panel = Robolectric.buildActivity(JpSFXUserSettingWnd.class).setup().get();
        assertFalse(panel.findViewById(R.id.XBassToggleButton).isSelected());
        click(R.id.ReverbToggleButton);
        assertTrue(held("reverb").getEnabled());

        turnWheel(wheel, -1);
        assertEquals(0, MediaActions.getIntPref(manager, "sfx_profile_current", 1));
        assertTrue(held("bassBoost").getEnabled());
        assertFalse(held("reverb").getEnabled());
        // the panel, open meanwhile, shows the first profile again
        assertTrue(panel.findViewById(R.id.XBassToggleButton).isSelected());
    }
}
