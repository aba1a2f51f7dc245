/*
 * Settings screen for the AM3D sound effect. Bass, treble and wide controls, a volume toggle and a
 * preset spinner are all driven by one ten-slot int array, values, and the code keeps that array,
 * the widgets and the stored settings in step. onCreate loads values, and the init methods then
 * build the widgets from it. After that, each user edit is saved through saveIntSetting or
 * saveFlag under its own key. collectValues reads the widgets back into values before applyPreset
 * stores them or broadcastValues sends them. A receiver tracks on/off changes sent from elsewhere
 * until onDestroy unregisters it.
 */
package com.selneria.jetaudio.SFX;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.ui_component.JRotateImageButton;
import com.selneria.jetaudioplut.R;

import unnamed.Am3dPresets;
import unnamed.Am3dPurchase;
import unnamed.BoostEventListener;
import unnamed.Logger;

/**
 * Acts as the click listener for its buttons and labels (each is given this) and as the item
 * listener for all four spinners. The prefs field and the purchase, window and ad helpers used
 * here come from the base class.
 */
public class JpAM3DSettingWnd extends JpSfxSettingWnd_Base implements AdapterView.OnItemSelectedListener {
    public Spinner userPresetsSpinner;
    public JRotateImageButton bassKnob;
    public TextView bassValue;
    public JRotateImageButton trebleKnob;
    public TextView trebleValue;
    public JRotateImageButton wideKnob;
    public TextView wideValue;
    public ImageButton bassToggle;
    public ImageButton trebleToggle;
    public ImageButton wideToggle;
    public ImageButton volumeBoostToggle;
    public Spinner bassModeSpinner;
    public Spinner trebleModeSpinner;
    public Spinner wideModeSpinner;
    public ImageButton onOffButton;
    public Button resetButton;
    public Button plusOneButton;
    public Button minusOneButton;
    /**
     * Created once in onCreate from prefs. Both the on/off state and the preset index are
     * committed through it.
     */
    public SharedPreferences.Editor prefsEditor;
    // [0] bass flag, [1] bass depth, [2] treble flag, [3] treble depth, [4] wide flag,
    // [5] wide depth, [6] volume flag, [7] bass mode, [8] treble mode, [9] wide mode
    public int values[] = new int[10];

    /**
     * Static pass-throughs let the anonymous receiver and the knob listeners below reach members
     * of the enclosing window.
     */
    public static ImageButton getOnOffButton(JpAM3DSettingWnd jpAM3DSettingWnd)
    {
        return jpAM3DSettingWnd.onOffButton;
    }

    /**
     * Delegates to setControlsEnabled, so an on/off change received from elsewhere enables the
     * toggles and refreshes knob highlights the same way a local tap does.
     */
    public static void syncOnOffState(JpAM3DSettingWnd jpAM3DSettingWnd, boolean b)
    {
        jpAM3DSettingWnd.setControlsEnabled(b);
    }

    public static TextView getBassValueView(JpAM3DSettingWnd jpAM3DSettingWnd)
    {
        return jpAM3DSettingWnd.bassValue;
    }

    /**
     * Lets each knob listener save its depth under a fixed key on every rotation step.
     */
    public static void forwardSetting(JpAM3DSettingWnd jpAM3DSettingWnd, String key, int i)
    {
        jpAM3DSettingWnd.saveIntSetting(key, i);
    }

    public static TextView getTrebleValueView(JpAM3DSettingWnd jpAM3DSettingWnd)
    {
        return jpAM3DSettingWnd.trebleValue;
    }

    public static TextView getWideValueView(JpAM3DSettingWnd jpAM3DSettingWnd)
    {
        return jpAM3DSettingWnd.wideValue;
    }

    /**
     * Created in the constructor, registered in onCreate for the in-app change action, and
     * unregistered in onDestroy.
     */
    public BroadcastReceiver settingsReceiver;

    public JpAM3DSettingWnd() {
        this.settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // A missing Flag extra reads as false, so such an intent switches the display to
                // off.
                final boolean enabled = intent.getBooleanExtra("Flag", false);
                getOnOffButton(JpAM3DSettingWnd.this).setSelected(enabled);
                syncOnOffState(JpAM3DSettingWnd.this, enabled);
            }
        };
    }

    @Override
    public String getPluginName() {
        return this.getString(R.string.sfx_am3d_name);
    }

    @Override
    public String getPluginShortName() {
        return this.getString(R.string.sfx_am3d_name_short);
    }

    @Override
    public String getPurchaseKey() {
        return Am3dPurchase.purchaseKey;
    }

    @Override
    public String getInfoUrl() {
        return "http://www.am3d.com";
    }

    /**
     * Purchase state comes from Am3dPurchase, not from this window's prefs.
     */
    @Override
    public boolean isPurchased() {
        return Am3dPurchase.isPurchased();
    }

    @Override
    public void showPurchased() {
        super.showPurchased();
    }

    /**
     * Stores the current control state under the preset the spinner shows. Called on pause, on
     * configuration change and after a matching style change.
     */
    public final void applySelectedPreset() {
        this.applyPreset(this.userPresetsSpinner.getSelectedItemPosition());
    }

    public final void applyPreset(final int n) {
        // collectValues must run first so the saved array reflects the widgets rather than the
        // values last loaded.
        this.collectValues();
        MediaActions.saveAm3dValues(this, n, this.values);
    }

    public final void saveIntSetting(final String s, final int n) {
        MediaActions.putIntSetting(this, s, n);
    }

    public final void saveFlag(final String s, final boolean b) {
        MediaActions.putBoolSetting(this, s, b);
    }

    /**
     * Sends all ten slots at once under VALUES with command AM3DCHANGE. The per-control saves, by
     * contrast, send one key at a time.
     */
    public final void broadcastValues(final int[] ints) {
        final Intent intent = new Intent("com.selneria.jetaudioplut.soundSettingsUpdate");
        intent.putExtra("command", "AM3DCHANGE");
        intent.putExtra("VALUES", ints);
        Logger.sendBroadcast(this, intent);
    }

    @Override
    public void showSfxProfileToast(final int n, final int n2) {
        super.showSfxProfileToast(n, n2);
        // After the base shows the profile toast, everything is re-read: the on/off state, the
        // stored values and the preset index, which is stored as a string and parsed.
        final boolean enabled = this.prefs.getBoolean(MediaActions.getAm3dEnabledKey(this), false);
        this.onOffButton.setSelected(enabled);
        this.setControlsEnabled(enabled);
        // Uses index -1, the same call onCreate makes, and applies with broadcast so an enabled
        // effect picks up the new profile's values.
        this.values = MediaActions.loadAm3dValues(this, -1);
        this.applyValues(this.values, true);
        // A non-numeric stored index would make parseInt throw NumberFormatException. Changing the
        // selection can reach onItemSelected, which saves and reloads presets.
        this.userPresetsSpinner.setSelection(Integer.parseInt(this.prefs.getString(MediaActions.getAm3dPresetKey(this), "0")));
    }

    @Override
    public void onStyleChanged(final int n, final int n2) {
        // As in the user panel: after a profile change, saving would overwrite the new profile.
        if (n == n2) this.applySelectedPreset();
    }

    /**
     * Wires each knob so every rotation step updates its label and saves the depth. Rotation start
     * and end events are ignored.
     */
    public final void initKnobs() {
        this.bassKnob = (JRotateImageButton)this.findViewById(R.id.Bass_Rotatebutton);
        this.bassValue = (TextView)this.findViewById(R.id.Bass_RotateValue);
        this.bassKnob.setEventNotifier(new BoostEventListener() {
            @Override
            public void onRotateStart(final int n) {
            }

            @Override
            public void onRotateChanged(final int n, final boolean b) {
                getBassValueView(JpAM3DSettingWnd.this).setText(Integer.toString(n));
                forwardSetting(JpAM3DSettingWnd.this, "AM3D_Bass_Depth", n);
            }

            @Override
            public void onRotateEnd(final boolean b) {
            }
        });
        this.trebleKnob = (JRotateImageButton)this.findViewById(R.id.Treble_Rotatebutton);
        this.trebleValue = (TextView)this.findViewById(R.id.Treble_RotateValue);
        this.trebleKnob.setEventNotifier(new BoostEventListener() {
            @Override
            public void onRotateStart(final int n) {
            }

            @Override
            public void onRotateChanged(final int n, final boolean b) {
                getTrebleValueView(JpAM3DSettingWnd.this).setText(Integer.toString(n));
                forwardSetting(JpAM3DSettingWnd.this, "AM3D_Treble_Depth", n);
            }

            @Override
            public void onRotateEnd(final boolean b) {
            }
        });
        this.wideKnob = (JRotateImageButton)this.findViewById(R.id.Wide_RotateButton);
        this.wideValue = (TextView)this.findViewById(R.id.Wide_RotateValue);
        this.wideKnob.setEventNotifier(new BoostEventListener() {
            @Override
            public void onRotateStart(final int n) {
            }

            @Override
            public void onRotateChanged(final int n, final boolean b) {
                getWideValueView(JpAM3DSettingWnd.this).setText(Integer.toString(n));
                forwardSetting(JpAM3DSettingWnd.this, "AM3D_Wide_Depth", n);
            }

            @Override
            public void onRotateEnd(final boolean b) {
            }
        });
        // The wide knob and its label are hidden and given a dummy image. They still keep their
        // listener, collectValues still reads them and applyValues still sets them, so slots 4, 5
        // and 9 still round-trip.
        this.wideKnob.setVisibility(View.INVISIBLE);
        this.wideValue.setVisibility(View.INVISIBLE);
        this.wideKnob.setBackgroundResource(R.drawable.eq_knob_bg_dummy);
        this.wideKnob.setImageResource(R.drawable.eq_knob_bg_dummy);
    }

    /**
     * Copies the depths in slots 1, 3 and 5 into the knobs and labels. Each label is made
     * clickable, and onClick resets that label's knob to 50.
     */
    public final void syncKnobs() {
        final int bassDepth = this.values[1];
        this.bassKnob.setPos(bassDepth);
        this.bassValue.setText(Integer.toString(bassDepth));
        this.bassValue.setOnClickListener(this);
        final int trebleDepth = this.values[3];
        this.trebleKnob.setPos(trebleDepth);
        this.trebleValue.setText(Integer.toString(trebleDepth));
        this.trebleValue.setOnClickListener(this);
        final int wideDepth = this.values[5];
        this.wideKnob.setPos(wideDepth);
        this.wideValue.setText(Integer.toString(wideDepth));
        this.wideValue.setOnClickListener(this);
    }

    /**
     * Each mode spinner has two entries, so slots 7 to 9 hold 0 or 1. The listener is attached
     * before setSelection, so the initial selection may reach onItemSelected and save the mode.
     */
    public final void initModeSpinners() {
        this.bassModeSpinner = (Spinner)this.findViewById(R.id.BassToggleLabel);
        String[] array = { "Z-Bass", "Z-Bass 2" };
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.eq_preset_sp, array) {};
        arrayAdapter.setDropDownViewResource(R.layout.sfx_spinner_dropdown_item);
        this.bassModeSpinner.setAdapter(arrayAdapter);
        this.bassModeSpinner.setOnItemSelectedListener(this);
        this.bassModeSpinner.setSelection(this.values[7]);
        this.trebleModeSpinner = (Spinner)this.findViewById(R.id.TrebleToggleLabel);
        array = new String[] { "Z-Treble", "Z-Treble 2" };
        arrayAdapter = new ArrayAdapter<String>(this, R.layout.eq_preset_sp, array) {};
        arrayAdapter.setDropDownViewResource(R.layout.sfx_spinner_dropdown_item);
        this.trebleModeSpinner.setAdapter(arrayAdapter);
        this.trebleModeSpinner.setOnItemSelectedListener(this);
        this.trebleModeSpinner.setSelection(this.values[8]);
        this.wideModeSpinner = (Spinner)this.findViewById(R.id.WideToggleLabel);
        array = new String[] { "Z-Surround", "Z-Surround 2" };
        arrayAdapter = new ArrayAdapter<String>(this, R.layout.eq_preset_sp, array) {};
        arrayAdapter.setDropDownViewResource(R.layout.sfx_spinner_dropdown_item);
        this.wideModeSpinner.setAdapter(arrayAdapter);
        this.wideModeSpinner.setOnItemSelectedListener(this);
        this.wideModeSpinner.setSelection(this.values[9]);
    }

    /**
     * A toggle starts selected when its flag slot is positive; onClick flips it from then on.
     */
    public final void initToggles() {
        (this.bassToggle = (ImageButton)this.findViewById(R.id.BassToggleButton)).setOnClickListener(this);
        (this.trebleToggle = (ImageButton)this.findViewById(R.id.TrebleToggleButton)).setOnClickListener(this);
        (this.wideToggle = (ImageButton)this.findViewById(R.id.WideToggleButton)).setOnClickListener(this);
        (this.volumeBoostToggle = (ImageButton)this.findViewById(R.id.VolumeBoostToggleButton)).setOnClickListener(this);
        this.bassToggle.setSelected(this.values[0] > 0);
        this.trebleToggle.setSelected(this.values[2] > 0);
        this.wideToggle.setSelected(this.values[4] > 0);
        this.volumeBoostToggle.setSelected(this.values[6] > 0);
    }

    /**
     * Must run after initToggles and initKnobs, because setControlsEnabled reads those widgets.
     */
    public final void initControlButtons() {
        (this.resetButton = (Button)this.findViewById(R.id.sfx_reset)).setOnClickListener(this);
        (this.plusOneButton = (Button)this.findViewById(R.id.plusoneclick)).setOnClickListener(this);
        (this.minusOneButton = (Button)this.findViewById(R.id.minusoneclick)).setOnClickListener(this);
        final boolean enabled = this.prefs.getBoolean(MediaActions.getAm3dEnabledKey(this), false);
        (this.onOffButton = (ImageButton)this.findViewById(R.id.sfx_onoff_toggle_buton)).setImageResource(R.drawable.am3d_onoff_toggle_selector);
        this.onOffButton.setOnClickListener(this);
        this.onOffButton.setSelected(enabled);
        this.setControlsEnabled(enabled);
    }

    /**
     * Both views are looked up with null checks, so a layout without a help or close button does
     * not fail here.
     */
    public final void initHelpButtons() {
        final Button button = (Button)this.findViewById(R.id.help);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The dialog text is the effect description followed by the distortion
                    // warning, which is marked with an asterisk.
                    String description = "" + JpAM3DSettingWnd.this.getString(R.string.sfx_am3d_description);
                    String message = description + "* " + JpAM3DSettingWnd.this.getString(R.string.sound_distortion_msg);
                    new AlertDialog.Builder(JpAM3DSettingWnd.this).setTitle(JpAM3DSettingWnd.this.getString(R.string.sfx_am3d_name)).setMessage(message).setNegativeButton(R.string.close, null).show();
                }
            });
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.close);
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    JpAM3DSettingWnd.this.finish();
                }
            });
        }
    }

    /**
     * The preset names come from a string-array resource. Their positions are the indices that the
     * plus and minus buttons cycle and that are stored as the preset key.
     */
    public final void initPresetSpinner() {
        this.userPresetsSpinner = (Spinner)this.findViewById(R.id.user_presets_spinner);
        final String[] stringArray = this.getResources().getStringArray(R.array.am3d_preset_modes);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.eq_preset_sp, stringArray) {};
        arrayAdapter.setDropDownViewResource(R.layout.sfx_spinner_dropdown_item);
        this.userPresetsSpinner.setAdapter(arrayAdapter);
        this.userPresetsSpinner.setSelection(Integer.parseInt(this.prefs.getString(MediaActions.getAm3dPresetKey(this), "0")));
        this.userPresetsSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Dispatches each click by view id. The toggle cases invert the view's current selection, save
     * the new flag and refresh the matching knob's highlight.
     */
    @Override
    public void onClick(final View view) {
        final boolean selected = view.isSelected();
        boolean bassOn = true;
        int pos = 0;
        final int id = view.getId();
        switch (id) {
            // Tapping a depth label resets its knob to 50 and saves 50. The values array is not
            // changed.
            case R.id.Bass_RotateValue: {
                this.bassKnob.setPos(50);
                this.bassValue.setText("50");
                this.saveIntSetting("AM3D_Bass_Depth", 50);
                break;
            }
            case R.id.Treble_RotateValue: {
                this.trebleKnob.setPos(50);
                this.trebleValue.setText("50");
                this.saveIntSetting("AM3D_Treble_Depth", 50);
                break;
            }
            case R.id.Wide_RotateValue: {
                this.wideKnob.setPos(50);
                this.wideValue.setText(Integer.toString(50));
                this.saveIntSetting("AM3D_Wide_Depth", 50);
                break;
            }
            // bassOn starts true and becomes false only if the button was selected, so each tap
            // inverts it. Turning a toggle on also re-saves the knob's current depth; a knob at
            // 70, for example, saves 70 again.
            case R.id.BassToggleButton: {
                if (selected) {
                    bassOn = false;
                }
                view.setSelected(bassOn);
                this.saveFlag("AM3D_Bass_Flag", bassOn);
                if (bassOn) {
                    pos = this.bassKnob.getPos();
                    this.saveIntSetting("AM3D_Bass_Depth", pos);
                }
                this.setKnobSelected(this.bassKnob, bassOn);
                break;
            }
            case R.id.TrebleToggleButton: {
                boolean trebleOn;
                if (selected) {
                    trebleOn = false;
                } else {
                    trebleOn = true;
                }
                view.setSelected(trebleOn);
                this.saveFlag("AM3D_Treble_Flag", trebleOn);
                if (trebleOn) {
                    pos = this.trebleKnob.getPos();
                    this.saveIntSetting("AM3D_Treble_Depth", pos);
                }
                this.setKnobSelected(this.trebleKnob, trebleOn);
                break;
            }
            case R.id.WideToggleButton: {
                boolean wideOn;
                if (selected) {
                    wideOn = false;
                } else {
                    wideOn = true;
                }
                view.setSelected(wideOn);
                this.saveFlag("AM3D_Wide_Flag", wideOn);
                if (wideOn) {
                    final int wideDepth = this.wideKnob.getPos();
                    this.saveIntSetting("AM3D_Wide_Depth", wideDepth);
                }
                this.setKnobSelected(this.wideKnob, wideOn);
                break;
            }
            // Volume boost has no knob, so only its flag is saved.
            case R.id.VolumeBoostToggleButton: {
                boolean volumeBoostOn;
                if (selected) {
                    volumeBoostOn = false;
                } else {
                    volumeBoostOn = true;
                }
                view.setSelected(volumeBoostOn);
                this.saveFlag("AM3D_Volume_Flag", volumeBoostOn);
                break;
            }
            // The new state is committed to prefs and also saved as AM3D_Flag. When switching on,
            // the widgets are collected and broadcast so the effect starts from what is shown.
            case R.id.sfx_onoff_toggle_buton: {
                final boolean enabled = !this.onOffButton.isSelected();
                this.onOffButton.setSelected(enabled);
                this.prefsEditor.putBoolean(MediaActions.getAm3dEnabledKey(this), enabled);
                this.prefsEditor.commit();
                this.saveFlag("AM3D_Flag", enabled);
                if (enabled) {
                    this.collectValues();
                    this.broadcastValues(this.values);
                }
                // Runs for both directions so the toggles' enabled state and the knob highlights
                // follow the new on/off state.
                this.setControlsEnabled(enabled);
                break;
            }
            // Starts from preset 10, then takes the spinner's preset when its position is below
            // 11; position 3, for example, yields a copy of presets[3]. The clone keeps later
            // collectValues writes out of the shared Am3dPresets table.
            case R.id.sfx_reset: {
                this.values = Am3dPresets.presets[10].clone();
                if (this.userPresetsSpinner.getSelectedItemPosition() < 11) {
                    this.values = Am3dPresets.presets[this.userPresetsSpinner.getSelectedItemPosition()].clone();
                }
                this.applyValues(this.values, true);
                break;
            }
            case R.id.plusoneclick: {
                // Cycles through 11 positions: from 10, (10+1)%11 wraps to 0.
                this.userPresetsSpinner.setSelection((this.userPresetsSpinner.getSelectedItemPosition() + 1) % 11);
                break;
            }
            case R.id.minusoneclick: {
                // From position 0 the step back wraps to 10; from any other position it moves down
                // by one.
                if (this.userPresetsSpinner.getSelectedItemPosition() - 1 < 0) {
                    this.userPresetsSpinner.setSelection(10);
                    break;
                }
                this.userPresetsSpinner.setSelection((this.userPresetsSpinner.getSelectedItemPosition() - 1) % 11);
                break;
            }
            case R.id.btnPurchase: {
                this.onPurchaseClicked(true);
                break;
            }
            case R.id.sfx_logo: {
                this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.am3d.com")));
                break;
            }
        }
    }

    /**
     * Saves the current controls under the shown preset when the configuration changes, as onPause
     * does.
     */
    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        this.applySelectedPreset();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.am3d_setting);
        // prefs is used right after super.onCreate, so the editor is created only once the base
        // has run its setup.
        this.prefsEditor = this.prefs.edit();
        final ImageView imageView = (ImageView)this.findViewById(R.id.sfx_logo);
        if (imageView != null) {
            imageView.setImageResource(R.drawable.am3d_logo);
            imageView.setOnClickListener(this);
        }
        this.setupPurchaseButton();
        // values must be loaded before the init methods, which read its slots. initKnobs must also
        // precede syncKnobs, and both initToggles and initKnobs must precede initControlButtons.
        this.values = MediaActions.loadAm3dValues(this, -1);
        this.initHelpButtons();
        this.initPresetSpinner();
        this.initModeSpinners();
        this.initToggles();
        this.initKnobs();
        this.syncKnobs();
        this.initControlButtons();
        Logger.registerReceiver(this, this.settingsReceiver, new IntentFilter("com.selneria.jetaudioplut.am3dInAppChanged"));
        // Ad views are set up only when getOrientation returns 1.
        if (this.getOrientation() == 1) {
            this.initAdViews();
        }
        this.applyWindowSettings();
        this.applyBarColors();
    }

    @Override
    public void onDestroy() {
        // Removes the receiver added in onCreate before the base teardown.
        Logger.unregisterReceiver(this, this.settingsReceiver);
        super.onDestroy();
    }

    @Override
    public void onItemSelected(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
        // A mode spinner saves its new index directly. The preset spinner instead runs a
        // save-then-load sequence.
        switch (adapterView.getId()) {
            case R.id.BassToggleLabel: {
                this.saveIntSetting("AM3D_Bass_Mode", n);
                break;
            }
            case R.id.TrebleToggleLabel: {
                this.saveIntSetting("AM3D_Treble_Mode", n);
                break;
            }
            case R.id.WideToggleLabel: {
                this.saveIntSetting("AM3D_Wide_Mode", n);
                break;
            }
            case R.id.user_presets_spinner: {
                // store the current values under the previously selected preset before switching
                this.applyPreset(Integer.parseInt(this.prefs.getString(MediaActions.getAm3dPresetKey(this), "0")));
                // A negative position skips the switch, so the old preset stays stored and
                // selected.
                if (n >= 0) {
                    // Stores the new index as a string, commits it, then loads that slot's values
                    // and applies them with a broadcast. Choosing 4, for example, loads slot 4.
                    this.prefsEditor.putString(MediaActions.getAm3dPresetKey(this), Integer.toString(n));
                    this.prefsEditor.commit();
                    this.values = MediaActions.loadAm3dValues(this, n);
                    this.applyValues(this.values, true);
                    break;
                }
                break;
            }
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> adapterView) {
    }

    @Override
    public void onPause() {
        // Saves before super.onPause, so the current controls reach the preset slot every time the
        // screen leaves the foreground.
        this.applySelectedPreset();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Updates the controls only; this.values changes only when the caller passes it. Knobs are
     * highlighted only when the effect is on and their toggle is selected. broadcast requests a broadcast,
     * which is also sent only when the effect is on.
     */
    public final void applyValues(final int[] ints, final boolean broadcast) {
        final boolean enabled = this.prefs.getBoolean(MediaActions.getAm3dEnabledKey(this), false);
        this.bassKnob.setPos(ints[1]);
        this.bassValue.setText(Integer.toString(ints[1]));
        this.bassToggle.setSelected(ints[0] > 0);
        // The highlight uses the toggle state just set from ints. With the effect on, ints[0]=1
        // lights the bass knob and ints[0]=0 clears it.
        this.setKnobSelected(this.bassKnob, enabled && this.bassToggle.isSelected());
        this.trebleKnob.setPos(ints[3]);
        this.trebleValue.setText(Integer.toString(ints[3]));
        this.trebleToggle.setSelected(ints[2] > 0);
        this.setKnobSelected(this.trebleKnob, enabled && this.trebleToggle.isSelected());
        this.wideKnob.setPos(ints[5]);
        this.wideValue.setText(Integer.toString(ints[5]));
        this.wideToggle.setSelected(ints[4] > 0);
        this.setKnobSelected(this.wideKnob, enabled && this.wideToggle.isSelected());
        this.volumeBoostToggle.setSelected(ints[6] > 0);
        // Setting a mode spinner may reach onItemSelected, which saves that mode's index again.
        this.bassModeSpinner.setSelection(ints[7]);
        this.trebleModeSpinner.setSelection(ints[8]);
        this.wideModeSpinner.setSelection(ints[9]);
        if (broadcast && enabled) {
            this.broadcastValues(ints);
        }
    }

    /**
     * Has the same effect as setSelected(selected). The selected state is how a knob shows that it
     * is active.
     */
    public final void setKnobSelected(final JRotateImageButton jRotateImageButton, final boolean selected) {
        if (selected) {
            jRotateImageButton.setSelected(true);
            return;
        }
        jRotateImageButton.setSelected(false);
    }

    /**
     * Enables or disables only the four toggles. The knobs are never disabled here; they just lose
     * their highlight unless the effect is on and their toggle is selected.
     */
    public final void setControlsEnabled(final boolean enabled) {
        this.bassToggle.setEnabled(enabled);
        this.trebleToggle.setEnabled(enabled);
        this.wideToggle.setEnabled(enabled);
        this.volumeBoostToggle.setEnabled(enabled);
        this.setKnobSelected(this.bassKnob, enabled && this.bassToggle.isSelected());
        this.setKnobSelected(this.trebleKnob, enabled && this.trebleToggle.isSelected());
        this.setKnobSelected(this.wideKnob, enabled && this.wideToggle.isSelected());
    }

    /**
     * Rebuilds all ten slots from the widgets: flags become 1 or 0 from toggle selection, depths
     * come from knob positions and modes from spinner positions. It writes into the existing
     * array, so after a reset it fills that clone rather than the preset table.
     */
    public final void collectValues() {
        this.values[0] = (this.bassToggle.isSelected() ? 1 : 0);
        this.values[1] = this.bassKnob.getPos();
        this.values[7] = this.bassModeSpinner.getSelectedItemPosition();
        this.values[2] = (this.trebleToggle.isSelected() ? 1 : 0);
        this.values[3] = this.trebleKnob.getPos();
        this.values[8] = this.trebleModeSpinner.getSelectedItemPosition();
        this.values[4] = (this.wideToggle.isSelected() ? 1 : 0);
        this.values[5] = this.wideKnob.getPos();
        this.values[9] = this.wideModeSpinner.getSelectedItemPosition();
        this.values[6] = (this.volumeBoostToggle.isSelected() ? 1 : 0);
    }
}
