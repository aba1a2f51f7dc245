/*
 * Drives each sound-effect window under Robolectric and checks two outputs: the values written to
 * shared preferences and the broadcasts the window sends to the player. Windows come from open(),
 * which runs setup and drains the main looper; the user panel needs openUserPanel() first, because
 * it binds MediaPlaybackService and Robolectric must be told which binder to hand back.
 * Preferences are read through prefs(), using the file name MediaActions chooses, and broadcasts
 * through lastSent(), which scans the shadow application's record newest first. Spinner selections
 * are followed by an idle, since their listeners run as posted work.
 */
package com.selneria.jetaudio.SFX;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudioplut.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import unnamed.Am3dPresets;

/** The sound-effect screens (Crystalizer, AM3D, user panel, BGV, profiles): what they store and send to the player. */
@RunWith(RobolectricTestRunner.class)
public class SfxScreensTest {

    /**
     * Generic so any effect window can be built; the idle lets work posted during setup run before
     * the test touches views.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static JpSFXUserSettingWnd openUserPanel() {
        // The panel binds the playback service.
        Application app = RuntimeEnvironment.getApplication();
        // The service is created for real and its onBind result registered for that component;
        // without it the panel's bindService would get no connection.
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                service.onBind(new Intent(app, MediaPlaybackService.class)));
        return open(JpSFXUserSettingWnd.class);
    }

    private static SharedPreferences prefs(Activity activity) {
        // Mode 0 is Context.MODE_PRIVATE; the file name comes from MediaActions so the test reads
        // the same store the screens write.
        return activity.getSharedPreferences(MediaActions.getPrefsName(activity), 0);
    }

    /** The last broadcast of an action, or null. */
    private static Intent lastSent(String action) {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks backwards so the latest matching broadcast wins; when the toggle and then the mode
        // spinner both send soundSettingsUpdate, the mode one is returned.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction()))
                return sent.get(i);
        }
        // With nothing sent under that action, a following getStringExtra on the result throws
        // instead of passing.
        return null;
    }

    @Test
    public void crystalizerOnAndModeAreStoredAndSent() {
        JpXTALSettingWnd xtal = open(JpXTALSettingWnd.class);
        xtal.findViewById(R.id.sfx_onoff_toggle_buton).performClick();
        // Switching on writes both the key from MediaActions.onOffKey, which is profile-prefixed
        // as the profile test shows, and the plain XTAL_Flag key.
        assertTrue(prefs(xtal).getBoolean(MediaActions.onOffKey(xtal), false));
        assertTrue(prefs(xtal).getBoolean("XTAL_Flag", false));
        Intent sent = lastSent("com.selneria.jetaudioplut.soundSettingsUpdate");
        assertEquals("XTALCHANGE", sent.getStringExtra("command"));
        // With the depth never moved, the sent Depth is 50; -1 only marks a missing extra.
        assertEquals(50, sent.getIntExtra("Depth", -1));

        ((Spinner) xtal.findViewById(R.id.xtal_mode_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 2 must land both under the mode key and in the Mode extra of the newest
        // broadcast.
        assertEquals(2, prefs(xtal).getInt(MediaActions.modeKey(xtal), 0));
        assertEquals(2, lastSent("com.selneria.jetaudioplut.soundSettingsUpdate").getIntExtra("Mode", -1));
    }

    @Test
    public void am3dOnSendsAllTenValuesAndResetTakesThePreset() {
        JpAM3DSettingWnd am3d = open(JpAM3DSettingWnd.class);
        am3d.findViewById(R.id.sfx_onoff_toggle_buton).performClick();
        assertTrue(prefs(am3d).getBoolean(MediaActions.getAm3dEnabledKey(am3d), false));
        assertTrue(prefs(am3d).getBoolean("AM3D_Flag", false));
        Intent sent = lastSent("com.selneria.jetaudioplut.soundSettingsUpdate");
        assertEquals("AM3DCHANGE", sent.getStringExtra("command"));
        // Switching AM3D on sends all ten parameters in one int array, not only the flag.
        assertEquals(10, sent.getIntArrayExtra("VALUES").length);

        am3d.findViewById(R.id.sfx_reset).performClick();
        // Reset takes the values of whichever preset the spinner currently shows, so the expected
        // array is looked up by that position.
        int preset = ((Spinner) am3d.findViewById(R.id.user_presets_spinner)).getSelectedItemPosition();
        assertArrayEquals(Am3dPresets.presets[preset], am3d.values);
    }

    @Test
    public void userPanelToggleStoresFlagAndDepthAndPresetsStep() {
        JpSFXUserSettingWnd sfx = openUserPanel();
        sfx.findViewById(R.id.XBassToggleButton).performClick();
        assertTrue(prefs(sfx).getBoolean("XBass_Flag", false));
        // Turning X-Bass on also stores its depth, 50 when untouched.
        assertEquals(50, prefs(sfx).getInt("XBass_Depth", -1));

        Spinner presets = (Spinner) sfx.findViewById(R.id.user_presets_spinner);
        int before = presets.getSelectedItemPosition();
        sfx.findViewById(R.id.plusoneclick).performClick();
        // The plus button steps the preset spinner by one and wraps after four presets; from
        // position 3 the expected one is (3 + 1) % 4 = 0.
        assertEquals((before + 1) % 4, presets.getSelectedItemPosition());
    }

    @Test
    public void userPanelThirdXBassPresetNeedsTheSystemEffects() {
        JpSFXUserSettingWnd sfx = openUserPanel();
        Spinner xbass = (Spinner) sfx.findViewById(R.id.xbass_presets_spinner);
        // Picking the third X-Bass preset (index 2) must raise a dialog and roll both the spinner
        // and the stored mode back to 0; a later pick of index 1 is stored normally.
        xbass.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, xbass.getSelectedItemPosition());
        assertEquals(0, prefs(sfx).getInt("XBass_Mode", 0));

        xbass.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs(sfx).getInt("XBass_Mode", -1));
    }

    @Test
    public void userPanelPresetSwitchKeepsTheLeftSlotAndSendsTheNewOne() {
        JpSFXUserSettingWnd sfx = openUserPanel();
        // X-Bass is turned on in preset 0 before switching, so index 6 of the stored values tells
        // the slots apart: slot 0 keeps 1, slot 1 holds 0, the preset key is stored as the string
        // "1", and SFXCHANGE_ALL carries slot 1's 0.
        sfx.findViewById(R.id.XBassToggleButton).performClick();
        ((Spinner) sfx.findViewById(R.id.user_presets_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", prefs(sfx).getString(MediaActions.getUserPresetKey(sfx), null));
        assertEquals(1, MediaActions.loadSfxValues(sfx, 0)[6]);
        assertEquals(0, MediaActions.loadSfxValues(sfx, 1)[6]);
        Intent sent = lastSent("com.selneria.jetaudioplut.soundSettingsUpdate");
        assertEquals("SFXCHANGE_ALL", sent.getStringExtra("command"));
        assertEquals(0, sent.getIntArrayExtra("VALUES")[6]);
    }

    @Test
    public void am3dFollowsTheServiceSwitchingItOff() {
        JpAM3DSettingWnd am3d = open(JpAM3DSettingWnd.class);
        am3d.findViewById(R.id.sfx_onoff_toggle_buton).performClick();
        assertTrue(am3d.findViewById(R.id.sfx_onoff_toggle_buton).isSelected());
        // With Flag false the window must unselect its toggle; the package is set so the broadcast
        // is addressed to this app.
        am3d.sendBroadcast(new Intent("com.selneria.jetaudioplut.am3dInAppChanged").putExtra("Flag", false)
                .setPackage(am3d.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(am3d.findViewById(R.id.sfx_onoff_toggle_buton).isSelected());
    }

    @Test
    public void bgvListsTheProfilesOfEachOutput() {
        JpBGVSettingWnd bgv = open(JpBGVSettingWnd.class);
        Spinner headphones = (Spinner) bgv.findViewById(R.id.headphone_option_spinner);
        // Three headphone profiles are listed, [Phoenix Headphones] is selected by default, and
        // the speaker list must at least name its first entry.
        assertEquals(3, headphones.getAdapter().getCount());
        assertEquals("[Phoenix Headphones]", bgv.headphoneProfiles.getItemName(headphones.getSelectedItemPosition()));
        assertNotNull(bgv.speakerProfiles.getItemName(0));

        // Switched on, the effect gets the profile of the active output (headphones).
        bgv.findViewById(R.id.bgv_onoff_toggle_buton).performClick();
        assertTrue(prefs(bgv).getBoolean(MediaActions.getBgvOnKey(bgv), false));
        // The stored profile is the output folder and the profile name joined by a slash, and
        // BGV_Flag is an int 1 rather than a boolean.
        assertEquals("Headphones/[Phoenix Headphones]", prefs(bgv).getString("BGV_Profile", null));
        assertEquals(1, prefs(bgv).getInt("BGV_Flag", 0));
    }

    @Test
    public void profileManagerSwitchesTheProfileAndTellsTheScreens() {
        SfxProfileManager manager = open(SfxProfileManager.class);
        // Switching to profile 1 stores it, broadcasts the old and new indexes, and from then on
        // MediaActions hands out keys prefixed sfx_profile1_.
        manager.applyProfile(1, false);
        assertEquals(1, prefs(manager).getInt("sfx_profile_current", 0));
        Intent sent = lastSent("com.selneria.jetaudioplut.sfxProfileChanged");
        assertEquals(0, sent.getIntExtra("old_profile", -1));
        assertEquals(1, sent.getIntExtra("cur_profile", -1));
        assertEquals("sfx_profile1_XTAL_Flag", MediaActions.onOffKey(manager));

        // The device switch (a checkbox wired by android:onClick) is stored.
        manager.findViewById(R.id.sfx_profile_bt_device_switch).performClick();
        assertTrue(prefs(manager).getBoolean("sfx_profile_bt_device_switch", false));

        // Reset, confirmed: back to the first profile.
        manager.onResetClicked(null);
        // onResetClicked only asks; the stored profile is removed only once the dialog's positive
        // button is clicked and the looper drains.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs(manager).contains("sfx_profile_current"));
    }

    @Test
    public void am3dAndCrystalizerKeepTheirValuesAcrossARestart() {
        // The controller is kept so the window can be taken through pause, stop and destroy;
        // reopening later then proves the values came from storage, not from a live instance.
        ActivityController<JpXTALSettingWnd> xtalScreen = Robolectric.buildActivity(JpXTALSettingWnd.class).setup();
        JpXTALSettingWnd xtal = xtalScreen.get();
        xtal.findViewById(R.id.sfx_onoff_toggle_buton).performClick();
        ((Spinner) xtal.findViewById(R.id.xtal_mode_spinner)).setSelection(3);
        SeekBar depth = (SeekBar) xtal.findViewById(R.id.xtal_depth_seekbar);
        long t = SystemClock.uptimeMillis();
        // The touch lands at 80% of the track's usable width between the paddings; with
        // paddingLeft 10, width 210 and paddingRight 10 that is x = 10 + 0.8 * 190 = 162. Only
        // progress above the default 50 is assumed, not an exact value.
        float x = depth.getPaddingLeft() + 0.8f * (depth.getWidth() - depth.getPaddingLeft() - depth.getPaddingRight());
        depth.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, depth.getHeight() / 2f, 0));
        depth.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, depth.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        int chosen = depth.getProgress();
        assertTrue(chosen > 50);
        xtalScreen.pause().stop().destroy();

        ActivityController<JpAM3DSettingWnd> am3dScreen = Robolectric.buildActivity(JpAM3DSettingWnd.class).setup();
        JpAM3DSettingWnd am3d = am3dScreen.get();
        am3d.findViewById(R.id.sfx_onoff_toggle_buton).performClick();
        am3d.findViewById(R.id.BassToggleButton).performClick();
        am3dScreen.pause().stop().destroy();

        // Fresh instances must restore the Crystalizer toggle, mode and depth and the AM3D toggle
        // and bass switch left by the destroyed ones.
        xtal = open(JpXTALSettingWnd.class);
        assertTrue(xtal.findViewById(R.id.sfx_onoff_toggle_buton).isSelected());
        assertEquals(3, ((Spinner) xtal.findViewById(R.id.xtal_mode_spinner)).getSelectedItemPosition());
        assertEquals(chosen, ((SeekBar) xtal.findViewById(R.id.xtal_depth_seekbar)).getProgress());
        am3d = open(JpAM3DSettingWnd.class);
        assertTrue(am3d.findViewById(R.id.sfx_onoff_toggle_buton).isSelected());
        assertTrue(am3d.findViewById(R.id.BassToggleButton).isSelected());
    }

    @Test
    public void theEffectsItemOpensTheChosenSoundEffectWindow() {
        JpSFXUserSettingWnd panel = openUserPanel();
        // The menu item is matched by id alone; the chooser it opens must list five windows, and
        // its entry at index 1 must start the AM3D window.
        assertTrue(panel.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(13)));
        android.app.AlertDialog chooser = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(1);
        assertEquals(JpAM3DSettingWnd.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
    }
}
