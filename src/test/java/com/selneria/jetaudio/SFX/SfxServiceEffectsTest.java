package com.selneria.jetaudio.SFX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import com.android.vending.billing.StoreBillingService;
import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudio.SoundEffects;
import com.selneria.jetaudioplut.R;

import org.junit.After;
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
import java.util.Collections;

import host.MediaStoreStandIn;
import host.SampleMedia;
import unnamed.Am3dPurchase;
import unnamed.MediaItem;
import unnamed.PermissionUtils;

/** The user panel's effects, moved while a track plays, reach the service's player. */
@RunWith(RobolectricTestRunner.class)
public class SfxServiceEffectsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MediaPlaybackService service;
    private JpSFXUserSettingWnd panel;
    /**
     * Kept next to the panel so a test can destroy the first panel instance before opening the
     * profile manager.
     */
    private ActivityController<JpSFXUserSettingWnd> panelScreen;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installed before the query below, which must find the sample tracks to queue.
        MediaStoreStandIn.install(app, SampleMedia.make(folder.newFolder("Music")));
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                service.onBind(new Intent(app, MediaPlaybackService.class)));
        // MediaActions reaches the player through this static field, so it is set before
        // playTracks runs.
        MediaActions.service = service;
        ArrayList<MediaItem> list = new ArrayList<>();
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, null, null, null);
        while (c.moveToNext()) list.add(new MediaItem(c.getLong(0)));
        c.close();
        assertTrue(MediaActions.playTracks(null, list, 0, false));
        assertTrue(service.isPlaying());
        // The panel opens last, after playback has begun, with the binder already registered for
        // its binding.
        panelScreen = Robolectric.buildActivity(JpSFXUserSettingWnd.class).setup();
        panel = panelScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void forgetPurchases() {
        // Three product keys are cleared, since one marked bought would otherwise unlock engines
        // in later tests.
        for (String sku : new String[]{Am3dPurchase.purchaseKey, PermissionUtils.purchaseKey, PermissionUtils.productId})
            StoreBillingService.setPurchased(sku, false);
        PermissionUtils.setOwnedProducts(Collections.<String>emptyList());
    }

    /** The service's sound effects; its licensed engines keep the parameters they get. */
    private SoundEffects effects() throws Exception {
        // The service keeps its SoundEffects in a private field; reflection returns the instance
        // the player works with.
        Field effects = MediaPlaybackService.class.getDeclaredField("effects");
        effects.setAccessible(true);
        return (SoundEffects) effects.get(service);
    }

    /** An effect the service's sound effects hold (the host's AudioEffect shadow keeps what was set on it). */
    private AudioEffect held(String name) throws Exception {
        // Looks up a private SoundEffects field by name, such as bassBoost or reverb; a wrong name
        // throws NoSuchFieldException.
        Field effect = SoundEffects.class.getDeclaredField(name);
        effect.setAccessible(true);
        return (AudioEffect) effect.get(effects());
    }

    /** Picks a window in the sound-effect chooser and opens it as started. */
    private <T extends Activity> T choose(int which, Class<T> screen) {
        // The window is built from the intent the panel actually started, so it gets whatever
        // extras the chooser set; which is the chooser row clicked.
        panel.showSoundEffects();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        T window = Robolectric.buildActivity(screen, shadowOf(panel).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return window;
    }

    /**
     * Each click is followed by an idle so posted listeners and broadcasts run before the
     * assertion.
     */
    private static void click(Activity window, int id) {
        window.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
        // X-Bass on at its untouched depth, 50 in the screens test, shows here as a strength of
        // 500; reverb on at its default picks the small-room preset.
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
        // A press and release at x = 100, y = 0 turns the knob; the test needs only a positive
        // semitone value that matches what the service stores.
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
        // The save dialog's entry at index 2 is chosen, saving the current panel, with X-Bass on,
        // into preset slot 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Spinner presets = (Spinner) panel.findViewById(R.id.user_presets_spinner);
        presets.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // preset 1 was never saved: its defaults play, X-Bass off
        assertFalse(held("bassBoost").getEnabled());

        // Returning to slot 2 must both re-check the toggle on screen and re-enable the service's
        // bass boost.
        presets.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel.findViewById(R.id.XBassToggleButton).isSelected());
        assertTrue(held("bassBoost").getEnabled());
    }

    /** Drags the profile wheel up by the given number of items and lets it settle. */
    private void turnWheel(View wheel, int items) {
        // One item is taken as 2 * 20 scaled pixels; at scaledDensity 1 that is 40 px, so items =
        // 1 drags from y = 100 to 60 and items = -1 to 140.
        float step = 2 * 20 * wheel.getResources().getDisplayMetrics().scaledDensity;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 10, 100 - items * step, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, 100 - items * step, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 10, 100 - items * step, 0));
        // Two seconds of main-looper time run after the release so the wheel's settling and the
        // profile switch it causes finish before the test reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void profileChosenOnTheWheelPlaysItsOwnEffects() throws Exception {
        click(R.id.XBassToggleButton);
        // X-Bass was turned on in profile 0; the first panel is then destroyed so only the manager
        // drives the switch.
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

        // Turning back must restore profile 0 in the engine: bass on again, and the reverb that
        // was turned on in profile 1 off.
        turnWheel(wheel, -1);
        assertEquals(0, MediaActions.getIntPref(manager, "sfx_profile_current", 1));
        assertTrue(held("bassBoost").getEnabled());
        assertFalse(held("reverb").getEnabled());
        // the panel, open meanwhile, shows the first profile again
        assertTrue(panel.findViewById(R.id.XBassToggleButton).isSelected());
    }

    @Test
    public void am3dControlsAndItsOffSwitchReachTheEngine() throws Exception {
        // With AM3D bought, each control maps to one params entry: the on switch to AM3D_Flag, the
        // bass toggle to AM3D_Bass_Flag, treble position 1 to AM3D_Treble_Mode; the switch clicked
        // again writes 0.
        StoreBillingService.setPurchased(Am3dPurchase.purchaseKey, true);
        JpAM3DSettingWnd am3d = choose(1, JpAM3DSettingWnd.class);
        click(am3d, R.id.sfx_onoff_toggle_buton);
        assertEquals(1, effects().am3d.params.get("AM3D_Flag"));
        click(am3d, R.id.BassToggleButton);
        assertEquals(1, effects().am3d.params.get("AM3D_Bass_Flag"));
        ((Spinner) am3d.findViewById(R.id.TrebleToggleLabel)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, effects().am3d.params.get("AM3D_Treble_Mode"));
        click(am3d, R.id.sfx_onoff_toggle_buton);
        assertEquals(0, effects().am3d.params.get("AM3D_Flag"));
    }

    @Test
    public void bgvProfileReachesTheEngine() throws Exception {
        JpBGVSettingWnd bgv = choose(3, JpBGVSettingWnd.class);
        click(bgv, R.id.bgv_onoff_toggle_buton);
        // The engine's BGV_Profile follows the headphone spinner, in the same folder/name form the
        // window stores.
        assertEquals("Headphones/[Phoenix Headphones]", effects().bgv.params.get("BGV_Profile"));
        ((Spinner) bgv.findViewById(R.id.headphone_option_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Headphones/" + bgv.headphoneProfiles.getItemName(1), effects().bgv.params.get("BGV_Profile"));
    }

    @Test
    public void unboughtEffectsReachTheEngineOnlyAsTheirTryAllows() throws Exception {
        // Nothing is bought: the service records XTAL and AM3D as on, yet their engines get flag
        // 0.
        click(choose(2, JpXTALSettingWnd.class), R.id.sfx_onoff_toggle_buton);
        click(choose(1, JpAM3DSettingWnd.class), R.id.sfx_onoff_toggle_buton);
        assertEquals(1, service.getOption("XTAL_Flag"));
        assertEquals(0, effects().xtal.params.get("XTAL_Flag"));
        assertEquals(1, service.getOption("AM3D_Flag"));
        assertEquals(0, effects().am3d.params.get("AM3D_Flag"));
        // BGV's window offers 30 seconds of each track
        click(choose(3, JpBGVSettingWnd.class), R.id.bgv_onoff_toggle_buton);
        assertEquals(1, effects().bgv.params.get("BGV_Flag"));
        // After 31 seconds of looper time playback continues but BGV's engine flag is back at 0,
        // and moving to the next track sets it to 1 again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(service.isPlaying());
        assertEquals(0, effects().bgv.params.get("BGV_Flag"));
        service.next(false, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, effects().bgv.params.get("BGV_Flag"));
    }

    @Test
    public void boughtEffectsApply() throws Exception {
        // With both PermissionUtils products bought, Crystalizer reaches its engine and BGV keeps
        // flag 1 past the 31 seconds that end the unbought run.
        StoreBillingService.setPurchased(PermissionUtils.purchaseKey, true);
        StoreBillingService.setPurchased(PermissionUtils.productId, true);
        click(choose(2, JpXTALSettingWnd.class), R.id.sfx_onoff_toggle_buton);
        assertEquals(1, effects().xtal.params.get("XTAL_Flag"));
        click(choose(3, JpBGVSettingWnd.class), R.id.bgv_onoff_toggle_buton);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, effects().bgv.params.get("BGV_Flag"));
    }
}
