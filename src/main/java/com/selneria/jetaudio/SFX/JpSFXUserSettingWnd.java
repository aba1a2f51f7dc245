/*
 * Lets the user adjust the wide, X-Bass, reverb, AGC and pitch sound effects and keep numbered
 * user presets of them, holding the whole effect state in the 19-slot int array values. On create
 * it loads that array and builds spinners, toggle buttons and rotary knobs from it. From then on
 * each single control change is written at once as its own setting through MediaActions. Switching
 * presets, pausing, a configuration change or a reset copy the screen back into the array with
 * readUiIntoValues and store it as a user preset. Loading a preset fills the array, redraws every
 * control with applyValuesToUi and broadcasts the whole array, while a registered receiver mirrors
 * pitch, X-Bass and wide on/off changes made elsewhere.
 */
package com.selneria.jetaudio.SFX;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selneria.jetaudio.Activity_Base;
import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.ui_component.JRotateImageButton;
import com.selneria.jetaudioplut.R;

import unnamed.AppFlags;
import unnamed.AppSettings;
import unnamed.BoostEventListener;
import unnamed.Logger;

/**
 * Acts as the click, spinner-selection and checked-change listener for its own controls, and each
 * handler dispatches on the view id.
 */
public class JpSFXUserSettingWnd extends Activity_Base implements
        AdapterView.OnItemSelectedListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public Spinner reverbPresetSpinner;
    public Spinner xbassPresetSpinner;
    public Spinner xwidePresetSpinner;
    public Spinner userPresetSpinner;
    public TextView wideRotateValue;
    public TextView xbassRotateValue;
    public TextView reverbRotateValue;
    public TextView agcValue;
    public TextView pitchRotateValue;
    public ImageButton wideToggleButton;
    public ImageButton xbassToggleButton;
    public ImageButton reverbToggleButton;
    public ImageButton agcToggleButton;
    public ImageButton pitchToggleButton;
    public JRotateImageButton wideRotateButton;
    public JRotateImageButton xbassRotateButton;
    public JRotateImageButton reverbRotateButton;
    public JRotateImageButton agcRotateButton;
    public JRotateImageButton pitchRotateButton;
    public Button resetButton;
    public Button saveButton;
    public Button minusOneButton;
    public Button plusOneButton;
    /**
     * Taken from prefs in onCreate; it stores the selected preset index and the distortion warning
     * counter, and commits synchronously each time.
     */
    public SharedPreferences.Editor prefsEditor;
    /**
     * Effect state shared by the load, save and UI code: 4/5 wide flag and depth, 6/7 X-Bass flag
     * and depth, 12 X-Bass mode, 8/9/10 reverb flag, depth and mode, 13/14 AGC flag and gain,
     * 16/17 pitch flag and shift in -12..+12, and 18 X-Wide mode; the other slots are not read or
     * written by this class's own code and keep whatever was loaded.
     */
    public int[]                   values          = new int[19];

    /**
     * Saves the current screen into whichever user preset the spinner shows; it runs on pause, on
     * a configuration change, after a reset and when the style index stays the same.
     */
    public final void reapplyUserPreset() {
        final int userPreset = userPresetSpinner.getSelectedItemPosition();
        applyUserPreset(userPreset);
    }

    /**
     * Stores rather than loads: every control is first copied into values, so the preset written
     * is exactly what is on screen.
     */
    public final void applyUserPreset(int index) {
        readUiIntoValues();
        MediaActions.saveUserPreset(this, index, values);
    }

    /**
     * Registered in onCreate for the SFX-setting-changed action and removed in onDestroy, so it
     * only reacts while the screen exists.
     */
    public BroadcastReceiver settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra "name" carries the setting key and the flag itself is stored under that
            // same key; a missing name ends handling, and a missing flag reads as false.
            String key= intent.getStringExtra("name");
            if(key==null)
                return;

            boolean flag = intent.getBooleanExtra(key, false);
            // Keys match case-insensitively, and only the toggle and its knob highlight are
            // updated here, with no setting written; keys other than these three are ignored.
            if(key.compareToIgnoreCase("Pitch_Flag")==0){
                pitchToggleButton.setSelected(flag);
                setRotateSelected(pitchRotateButton,flag);
            }else
            if(key.compareToIgnoreCase("XBass_Flag")==0){
                xbassToggleButton.setSelected(flag);
                setRotateSelected(xbassRotateButton,flag);
            }
            else
            if(key.compareToIgnoreCase("Wide_Flag")==0){
                wideToggleButton.setSelected(flag);
                setRotateSelected(wideRotateButton,flag);
            }

        }
    };

    /**
     * Each knob, toggle and spinner change is persisted one key at a time through these two
     * wrappers.
     */
    public final void saveIntPref(String key, int value) {
        MediaActions.putIntSetting(this, key, value);
    }

    public final void saveBoolPref(String key, boolean value) {
        MediaActions.putBoolSetting(this, key, value);
    }

    /**
     * Sends the complete array in one SFXCHANGE_ALL update instead of one setting per effect.
     */
    public final void broadcastSettings(int state[]) {
        final Intent changeSettingsIntent = new Intent("com.selneria.jetaudioplut.soundSettingsUpdate");
        changeSettingsIntent.putExtra("command", "SFXCHANGE_ALL");
        changeSettingsIntent.putExtra("VALUES", state);
        Logger.sendBroadcast(this, changeSettingsIntent);
    }

    /**
     * Looks up each knob with its value label and attaches a listener; this must run before
     * refreshRotateValues or applyValuesToUi, which use these fields.
     */
    public final void bindRotateButtons() {
        wideRotateButton = (JRotateImageButton)findViewById(R.id.WIDE_Rotatebutton);
        wideRotateValue = (TextView)findViewById(R.id.Wide_RotateValue);
        wideRotateButton.setEventNotifier(new BoostEventListener() {
            @Override
            public void onRotateStart(int position) {
            }

            // The label and the Wide_Depth setting follow every position report, including those
            // during a drag.
            @Override
            public void onRotateChanged(int position, boolean adjusting) {
                wideRotateValue.setText(Integer.toString(position));
                saveIntPref("Wide_Depth", position);
            }

            @Override
            public void onRotateEnd(boolean state) {
            }
        });
        reverbRotateButton = (JRotateImageButton)findViewById(R.id.Reverb_RotateButton);
        reverbRotateValue  = (TextView)findViewById(R.id.Reverb_RotateValue);
        reverbRotateButton.setEventNotifier(new BoostEventListener() {
            @Override
            public void onRotateStart(int position) {
            }

            // As for wide: the label and Reverb_Depth follow every position report.
            @Override
            public void onRotateChanged(int position, boolean adjusting) {
                reverbRotateValue.setText(Integer.toString(position));
                saveIntPref("Reverb_Depth", position);
            }

            @Override
            public void onRotateEnd(boolean state) {
            }
        });
        xbassRotateButton = (JRotateImageButton)findViewById(R.id.XBass_Rotatebutton);
        xbassRotateValue = (TextView)findViewById(R.id.XBass_RotateValue);
        xbassRotateButton.setEventNotifier(new BoostEventListener() {
            @Override
            public void onRotateStart(int position) {
            }

            // As for wide: the label and XBass_Depth follow every position report.
            @Override
            public void onRotateChanged(int position, boolean adjusting) {
                xbassRotateValue.setText(Integer.toString(position));
                saveIntPref("XBass_Depth", position);
            }

            @Override
            public void onRotateEnd(boolean state) {
            }
        });
        agcRotateButton = (JRotateImageButton)findViewById(R.id.AGC_RotateButton);
        agcValue = (TextView)findViewById(R.id.AGC_Value);
        agcRotateButton.setEventNotifier(new BoostEventListener() {
            @Override
            public void onRotateStart(int position) {
            }

            // As for wide: the label and AGC_Gain follow every position report.
            @Override
            public void onRotateChanged(int position, boolean adjusting) {
                agcValue.setText(Integer.toString(position));
                saveIntPref("AGC_Gain", position);
            }

            @Override
            public void onRotateEnd(boolean state) {
            }
        });
        pitchRotateButton = (JRotateImageButton)findViewById(R.id.Pitch_RotateButton);
        // knob positions 0..24 map to pitch -12..+12
        int maxRange = 24;
        pitchRotateButton.setMaxRange(maxRange);
        pitchRotateValue = (TextView)findViewById(R.id.Pitch_RotateValue);
        pitchRotateButton.setEventNotifier(new BoostEventListener() {
            @Override
            public void onRotateStart(int position) {
            }

            @Override
            public void onRotateChanged(int position, boolean adjusting) {

                // Converts the knob position to a signed shift, e.g. position 9 gives 9 - 12 = -3.
                final int coded = position - 12;
                pitchRotateValue.setText(Integer.toString(coded));
                // During a drag only the label moves; Pitch_Mode is written once the knob reports
                // a position with adjusting false.
                if(adjusting) return;
                saveIntPref("Pitch_Mode", coded);
            }

            @Override
            public void onRotateEnd(boolean state) {

            }
        });

    }

    /**
     * After the base behaviour, it re-reads the stored preset index, then loads, shows and
     * broadcasts that preset before moving the spinner to it.
     */
    @Override
    public void showSfxProfileToast(final int resid, final int userPresetIndex){
        super.showSfxProfileToast(resid,userPresetIndex);

        final String key = MediaActions.getUserPresetKey(this);
        // The index is kept as a string; a missing key means preset 0, and a value that is not a
        // decimal integer makes parseInt throw.
        final String presetIdx = prefs.getString(key, "0");
        final int index = Integer.parseInt(presetIdx);
        // Shown before it is selected: the selection keeps the screen in the (new) preset.
        values = MediaActions.loadSfxValues(this, index);
        applyValuesToUi(values,true);
        this.userPresetSpinner.setSelection(index);
    }
    /**
     * Moves the knobs and labels to values and makes each label tappable, so that onClick can
     * reset that effect to its default; knob highlighting is left to the toggles and
     * applyValuesToUi.
     */
    public final void refreshRotateValues(){


        int val = values[5];
        wideRotateButton.setPos(val);
        wideRotateValue.setText(Integer.toString(val));
        wideRotateValue.setOnClickListener(this);

        val = values[9];
        reverbRotateButton.setPos(val);
        reverbRotateValue.setText(Integer.toString(val));
        reverbRotateValue.setOnClickListener(this);

        val = values[7];
        xbassRotateButton.setPos(val);
        xbassRotateValue.setText(Integer.toString(val));
        xbassRotateValue.setOnClickListener(this);
        val = values[14];
        agcRotateButton.setPos(val);
        agcValue.setText(Integer.toString(val));
        agcValue.setOnClickListener(this);

        val = values[17];
        pitchRotateValue.setText(Integer.toString(val));
        pitchRotateValue.setOnClickListener(this);
        // The pitch knob is offset by 12, so a stored shift of -3 puts the knob at 9.
        val+= 12;
        pitchRotateButton.setPos(val);

    }
    @Override
    public void onStyleChanged(int prevStyleIdx, int currentStyleIdx) {
        // A new profile is already the stored one (the screen was kept in the old one on pause):
        // saving now would overwrite the new profile with the old one's screen.
        if (prevStyleIdx == currentStyleIdx) reapplyUserPreset();
    }

    /**
     * Builds the X-Bass, X-Wide and reverb mode spinners and selects the modes held in values, so
     * values must be loaded first; the X-Bass and X-Wide lists have three entries each, and
     * onItemSelected gates the third (position 2).
     */
    public final void initEffectSpinners(){
        xbassPresetSpinner = (Spinner) findViewById(R.id.xbass_presets_spinner);
        final String[] xbassstrArray = new String[]{
            "X-Bass","X-Bass 2","X-Bass 3"
        };
        final ArrayAdapter<String> xbassAdapter = new ArrayAdapter<String>(this,R.layout.eq_preset_sp, xbassstrArray){
        };
        xbassAdapter.setDropDownViewResource(R.layout.sfx_spinner_dropdown_item);
        xbassPresetSpinner.setAdapter(xbassAdapter);
        xbassPresetSpinner.setOnItemSelectedListener(this);
        xbassPresetSpinner.setSelection(values[12],true);

        xwidePresetSpinner = (Spinner) findViewById(R.id.xwide_presets_spinner);
        final String[] xwideStr = new String[]{
                "X-Wide","X-Wide 2","X-Wide 3"
        };
        final ArrayAdapter<String> xwideAdapter = new ArrayAdapter<String>(this,R.layout.eq_preset_sp, xwideStr){
        };
        xwideAdapter.setDropDownViewResource(R.layout.sfx_spinner_dropdown_item);
        xwidePresetSpinner.setAdapter(xwideAdapter);
        xwidePresetSpinner.setOnItemSelectedListener(this);
        xwidePresetSpinner.setSelection(values[18],true);

        reverbPresetSpinner = (Spinner) findViewById(R.id.reverb_presets_spinner);
        // Reverb mode names come from a string-array resource, so their number follows that
        // resource.
        final ArrayAdapter<String> reverbAdapter = new ArrayAdapter<String>(this,R.layout.eq_preset_sp, getResources().getStringArray(R.array.reverb_modes)){
        };
        reverbAdapter.setDropDownViewResource(R.layout.sfx_spinner_dropdown_item);
        reverbPresetSpinner.setAdapter(reverbAdapter);
        reverbPresetSpinner.setOnItemSelectedListener(this);
        reverbPresetSpinner.setSelection(values[10],true);


    }
    /**
     * The toggles are plain ImageButtons whose selected state stands for on, and any positive flag
     * in values counts as on.
     */
    public final void initToggleButtons(){
         wideToggleButton = (ImageButton)findViewById(R.id.WideToggleButton);
         wideToggleButton.setOnClickListener(this);

         reverbToggleButton = (ImageButton)findViewById(R.id.ReverbToggleButton);
         reverbToggleButton.setOnClickListener(this);

         xbassToggleButton = (ImageButton)findViewById(R.id.XBassToggleButton);
         xbassToggleButton.setOnClickListener(this);

         agcToggleButton = (ImageButton)findViewById(R.id.AGC_ToggleButton);
         agcToggleButton.setOnClickListener(this);

         pitchToggleButton = (ImageButton)findViewById(R.id.Pitch_ToggleButton);

         pitchToggleButton.setOnClickListener(this);

        wideToggleButton.setSelected(values[4]>0);
        reverbToggleButton.setSelected(values[8]>0);
        xbassToggleButton.setSelected(values[6]>0);
        agcToggleButton.setSelected(values[13]>0);
        pitchToggleButton.setSelected(values[16]>0);

    }
    /**
     * Reset, save and the plus/minus preset steppers all go to onClick.
     */
    public final void initActionButtons(){
        resetButton = (Button)findViewById(R.id.sfx_reset);
        resetButton.setOnClickListener(this);

        saveButton = (Button)findViewById(R.id.sfx_save);
        saveButton.setOnClickListener(this);
        plusOneButton = (Button)findViewById(R.id.plusoneclick);
        plusOneButton.setOnClickListener(this);

        minusOneButton  = (Button)findViewById(R.id.minusoneclick);
        minusOneButton.setOnClickListener(this);

    }

    /**
     * Both views are optional in the layout, and each one is wired only if it is found.
     */
    public final void initHelpAndClose(){
        Button helpButton = (Button) findViewById(R.id.help);
        if (helpButton != null) {
            helpButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The help text joins each effect's title and summary, separated by blank
                    // lines, and ends with the distortion note.
                    String t = getString(R.string.pref_xbass_enable)
                            + ": " + getString(R.string.pref_xbass_summary)
                            + "\n\n";
                    t += getString(R.string.pref_wide_enable) + ": "
                            + getString(R.string.pref_wide_summary)+ "\n\n";
                    t += getString(R.string.pref_reverb_enable) + ": "
                            + getString(R.string.pref_reverb_summary)+ "\n\n";
                    t += getString(R.string.pref_agc_enable_title) + ": "
                            + getString(R.string.pref_agc_summary)+ "\n\n";

                    t += "* " + getString(R.string.sound_distortion_msg);

                    new AlertDialog.Builder(JpSFXUserSettingWnd.this)
                            .setTitle(getString(R.string.effectspanel))
                            .setMessage(t)
                            .setNegativeButton(R.string.close, null)
                            .show();

                }
            });
        }

        ImageButton close = (ImageButton) findViewById(R.id.close);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    finish();
                }
            });
        }
    }
    /**
     * Shows the preset index stored under the user-preset key (default "0"); the selection is set
     * before this class is attached as listener.
     */
    public final void initUserPresetSpinner() {
        userPresetSpinner = (Spinner) findViewById(R.id.user_presets_spinner);
        final ArrayAdapter<String> userPresetAdapter = new ArrayAdapter<String>(this,R.layout.eq_preset_sp, getResources().getStringArray(R.array.sfx_user_preset_modes)){
        };
        userPresetAdapter.setDropDownViewResource(R.layout.sfx_spinner_dropdown_item);
        userPresetSpinner.setAdapter(userPresetAdapter);
        String presetIdx = prefs.getString(MediaActions.getUserPresetKey(this),"0");
        int index = Integer.parseInt(presetIdx);
        userPresetSpinner.setSelection(index);

        userPresetSpinner.setOnItemSelectedListener(this);

    }
    /**
     * Highlights a knob while its effect is on.
     */
    public final void setRotateSelected(JRotateImageButton rotateButton,boolean flag){
        if(flag) rotateButton.setSelected(true);
        else     rotateButton.setSelected(false);

    }
    /**
     * Inverse of readUiIntoValues: each knob, label, toggle and mode spinner is set from the given
     * array, and each knob highlight is taken from its toggle after the toggle is set; the
     * broadcast is sent only on request.
     */
    public final void applyValuesToUi(int[] values, boolean fBoradcastSettings){

        wideRotateButton.setPos(values[5]);
        wideRotateValue.setText(Integer.toString(values[5]));
        wideToggleButton.setSelected(values[4]>0);
        setRotateSelected(wideRotateButton,wideToggleButton.isSelected());

        xbassRotateButton.setPos(values[7]);
        xbassRotateValue.setText(Integer.toString(values[7]));
        xbassToggleButton.setSelected(values[6] > 0);
        setRotateSelected(xbassRotateButton,xbassToggleButton.isSelected());

        reverbRotateButton.setPos(values[9]);
        reverbRotateValue.setText(Integer.toString(values[9]));
        reverbToggleButton.setSelected(values[8] > 0);
        reverbPresetSpinner.setSelection(values[10],true);
        setRotateSelected(reverbRotateButton,reverbToggleButton.isSelected());

        xbassPresetSpinner.setSelection(values[12], true);

        agcRotateButton.setPos(values[14]);
        agcValue.setText(Integer.toString(values[14]));
        agcToggleButton.setSelected(values[13] > 0);
        setRotateSelected(agcRotateButton,agcToggleButton.isSelected());

        int rot = values[17];
        // The stored shift goes back to a knob position, e.g. -3 + 12 = 9.
        pitchRotateButton.setPos(rot + 12);
        pitchRotateValue.setText(Integer.toString(values[17]));
        pitchToggleButton.setSelected(values[16] > 0);

        setRotateSelected(pitchRotateButton,pitchToggleButton.isSelected());

        xwidePresetSpinner.setSelection(values[18], true);

        if (fBoradcastSettings) {
            broadcastSettings(values);
        }
    }

    /**
     * Mirrors the toggle cases in onClick, but the new state is supplied by a CompoundButton
     * instead of being flipped here.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {

        switch (button.getId()) {
            case R.id.AGC_ToggleButton:
                saveBoolPref("AGC_Flag", isChecked);
                setRotateSelected(agcRotateButton,isChecked);
                break;
            case R.id.Pitch_ToggleButton:
                saveBoolPref("Pitch_Flag", isChecked);

                // Switching pitch on also stores the knob's shift, e.g. position 15 gives +3, so
                // the effect starts from what is shown.
                if(isChecked) {
                    int val = (pitchRotateButton.getPos()-12);
                    saveIntPref("Pitch_Mode", val);
                }
                setRotateSelected(pitchRotateButton,isChecked);
                break;
            case R.id.ReverbToggleButton:
                saveBoolPref("Reverb_Flag", isChecked);
                if (isChecked) {
                    saveIntPref("Reverb_Mode", reverbPresetSpinner.getSelectedItemPosition());
                    // Switching reverb on also stores the shown mode and depth, so the effect
                    // starts from what is on screen.
                    saveIntPref("Reverb_Depth", reverbRotateButton.getPos());
                }
                setRotateSelected(reverbRotateButton,isChecked);

                break;
            case R.id.WideToggleButton:
                saveBoolPref("Wide_Flag", isChecked);
                if (isChecked) {
                    saveIntPref("Wide_Depth", wideRotateButton.getPos());
                }
                setRotateSelected(wideRotateButton,isChecked);
                break;
            case R.id.XBassToggleButton:
                saveBoolPref("XBass_Flag", isChecked);
                if (isChecked) {
                    saveIntPref("XBass_Depth", xbassRotateButton.getPos());
                }
                setRotateSelected(xbassRotateButton,isChecked);
                break;
        }

    }

    /**
     * Every tap ends up here. Toggle cases flip the view's selected state themselves, since
     * ImageButtons do not check; tapping a value label resets that effect to its default; the
     * remaining cases step through, save or reset presets.
     */
    @Override
    public void onClick(View v) {

        boolean flag = v.isSelected();
        boolean isChecked;

        switch (v.getId()) {
            case R.id.AGC_ToggleButton:
                isChecked = !flag;
                v.setSelected(isChecked);
                saveBoolPref("AGC_Flag", isChecked);
                setRotateSelected(agcRotateButton,isChecked);
                break;
            case R.id.AGC_Value:
                // Tapping the AGC label resets the gain to 50, but unlike the other labels it
                // writes the setting only when the knob is on screen.
                agcRotateButton.setPos(50);
                agcValue.setText("50");
                if (agcRotateButton.isShown()) {
                    saveIntPref("AGC_Gain", 50);
                }
                break;
            case R.id.Pitch_RotateValue:
                int pitch_bias = 12;
                int default_pitch_value = 0;//no pitch shift as default
                // Knob position 12 is the middle of 0..24, i.e. a shift of 0.
                pitchRotateButton.setPos(pitch_bias);
                pitchRotateValue.setText(Integer.toString(default_pitch_value));
                saveIntPref("Pitch_Mode", default_pitch_value);

                break;
            case R.id.Pitch_ToggleButton:
                isChecked = !flag;
                v.setSelected(isChecked);
                saveBoolPref("Pitch_Flag", isChecked);

                if(isChecked) {
                    int val = (pitchRotateButton.getPos()-12);
                    saveIntPref("Pitch_Mode",val );
                }
                setRotateSelected(pitchRotateButton,isChecked);
                break;

            case R.id.ReverbToggleButton:
                isChecked = !flag;
                v.setSelected(isChecked);

                saveBoolPref("Reverb_Flag", isChecked);
                if (isChecked) {
                    saveIntPref("Reverb_Mode", reverbPresetSpinner.getSelectedItemPosition());
                    saveIntPref("Reverb_Depth", reverbRotateButton.getPos());
                }
                setRotateSelected(reverbRotateButton,isChecked);
                break;
            case R.id.Reverb_RotateValue:
                reverbRotateButton.setPos(50);
                reverbRotateValue.setText("50");
                saveIntPref("Reverb_Depth", 50);
                break;
            case R.id.WideToggleButton:
                isChecked = !flag;
                v.setSelected(isChecked);

                saveBoolPref("Wide_Flag", isChecked);
                if (isChecked) {
                    // Switching an effect on also stores the knob's current depth, because the
                    // depth setting may differ from what the knob shows.
                    saveIntPref("Wide_Depth", wideRotateButton.getPos());
                }
                setRotateSelected(wideRotateButton,isChecked);
                break;
            case R.id.Wide_RotateValue:
                wideRotateButton.setPos(50);
                wideRotateValue.setText("50");
                saveIntPref("Wide_Depth", 50);
                break;
            case R.id.XBassToggleButton:
                isChecked = !flag;
                v.setSelected(isChecked);

                saveBoolPref("XBass_Flag", isChecked);
                if (isChecked) {
                    saveIntPref("XBass_Depth", xbassRotateButton.getPos());
                    // The distortion toast shows on at most two X-Bass switch-ons in all (see
                    // showDistortionWarning).
                    showDistortionWarning();
                }
                setRotateSelected(xbassRotateButton,isChecked);
                break;
            case R.id.XBass_RotateValue:
                xbassRotateButton.setPos(50);
                xbassRotateValue.setText("50");

                saveIntPref("XBass_Depth", 50);

                break;
            case R.id.plusoneclick: {
                // Wraps over positions 0..3: from 3, the next value 4 is out of range and becomes
                // 0; onItemSelected then saves the old preset and loads the new one.
                int selectedItemPosition = userPresetSpinner.getSelectedItemPosition() + 1;
                final int incUsrPreset = (selectedItemPosition <= 3) ? selectedItemPosition:0;
                userPresetSpinner.setSelection(incUsrPreset);
            }
            break;
            case R.id.minusoneclick: {
                int selectedItemPosition = userPresetSpinner.getSelectedItemPosition() - 1;
                // Wraps the other way: from 0, -1 becomes 3.
                final int decrUsrPreset = (selectedItemPosition >= 0) ? selectedItemPosition:3;
                userPresetSpinner.setSelection(decrUsrPreset);
            }
            break;
            case R.id.sfx_save:
                // Lists the preset names; picking one stores the current screen into that slot,
                // whatever the spinner shows, and confirms with a toast that names it; cancel only
                // closes.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.user_preset_title)
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                })
                        .setItems(R.array.sfx_user_preset_modes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                readUiIntoValues();
                                String[] sfx_user_preset_modes = getResources()
                                        .getStringArray(R.array.sfx_user_preset_modes);

                                // A failed save only prints a stack trace, and the dialog is
                                // dismissed either way.
                                if (which >= 0) {
                                    try {
                                        MediaActions.saveUserPreset(JpSFXUserSettingWnd.this, which, values);
                                        Toast.makeText(JpSFXUserSettingWnd.this,
                                                String.format(getString(R.string.msg_sfx_saved),
                                                        sfx_user_preset_modes[which]),
                                                Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                dialog.dismiss();
                            }
                        }).create().show();
                break;
            case R.id.sfx_reset:
                // Resets the array through MediaActions, then shows and broadcasts it.
                MediaActions.resetSfxValues(values);
                applyValuesToUi(values, true);
                // The reset screen is then saved into the selected preset, so the reset persists.
                reapplyUserPreset();
                break;
            default:

                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Saves the screen into the selected preset whenever the configuration changes.
        reapplyUserPreset();

    }

    /**
     * Order matters: values is loaded before any init that reads it, the knobs are bound before
     * refreshRotateValues, and the receiver registered here is removed in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playbackController = MediaActions.bindToService(this, this);
        setContentView(R.layout.sfx_setting);
        prefsEditor = prefs.edit();

        Logger.registerReceiver(this,settingChangedReceiver,new IntentFilter("com.selneria.jetaudioplut.SFXSettingChanged"));

        values = MediaActions.loadSfxValues(this, -1);
        initHelpAndClose();

        initUserPresetSpinner();
        initEffectSpinners();
        initToggleButtons();
        bindRotateButtons();
        refreshRotateValues();
        initActionButtons();

        // Ad views are set up only in portrait.
        if(getOrientation()==Configuration.ORIENTATION_PORTRAIT)
            initAdViews();

        applyWindowSettings();

        if(AppFlags.isEnabled(this,false))
            loadInterstitialAd();

        // When replay gain is both enabled and combined, the AGC title is relabelled, if that view
        // exists, to show that it covers both.
        final boolean replayGain_combined = prefs.getBoolean("replaygain_combined", false);
        final boolean replayGain_enabled = prefs.getBoolean("replaygain_flag",
                false);
        if (replayGain_combined && replayGain_enabled) {
            TextView t = ((TextView) findViewById(R.id.AGC_Title));
            if(t!=null)
                t.setText("AGC/ReplayGain");
        }
        // System bar colours are applied only where supported, and any exception while setting
        // them is ignored.
        try {
            if(AppSettings.supportsSystemBarColors()) {
                getWindow().setNavigationBarColor(Color.argb(255, 64, 64, 64));
                getWindow().setStatusBarColor(Color.argb(255, 48, 48, 48));
            }
        }catch (Exception e){

        }


    }
    @Override
    public void onDestroy() {
        // The receiver is removed before the base class tears down.
        Logger.unregisterReceiver(this,settingChangedReceiver);
        super.onDestroy();
    }

    /**
     * Handles all four spinners by id; mode spinners write a single setting, and the preset
     * spinner swaps the whole effect state.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        int spId = parent.getId();
        if (spId == R.id.xwide_presets_spinner) {
            // the third preset needs extended SFX to be enabled
            if (position == 2 && !prefs.getBoolean("ext_sfx_FLAG", false)) {
                showExtSfxRequired();
                // Shows the dialog and puts the spinner back to the mode held in values; nothing
                // is saved for position 2.
                xwidePresetSpinner.setSelection(values[18], true);
            } else {
                saveIntPref("XWide_Mode", position);
            }
        }
        else if (spId == R.id.xbass_presets_spinner) {
            if (position == 2 && !prefs.getBoolean("ext_sfx_FLAG", false)) {
                showExtSfxRequired();
                // Same gate as X-Wide: the dialog is shown and the spinner returns to values[12]
                // without saving.
                xbassPresetSpinner.setSelection(values[12], true);
            } else {
                saveIntPref("XBass_Mode", position);
            }
        }
        else if (spId == R.id.reverb_presets_spinner) {
            saveIntPref("Reverb_Mode", position);
        }
        else if (spId == R.id.user_presets_spinner) {
            // The screen is first saved into the previously stored preset index, not the newly
            // chosen position; then the new index is stored and its values loaded, shown and
            // broadcast. For example, with "1" stored and preset 2 chosen, the screen goes into
            // preset 1, the key becomes "2" and preset 2 is loaded.
            final String key = MediaActions.getUserPresetKey(this);
            final String presetIdx = prefs.getString(key, "0");
            int index = Integer.parseInt(presetIdx);
            applyUserPreset(index);

            if (position >= 0) {
                prefsEditor.putString(key, Integer.toString(position));
                prefsEditor.commit();
                values = MediaActions.loadSfxValues(this, position);
                applyValuesToUi(values, true);
            }

        }
        // Recolours the view of the first child for every spinner selection, not only the preset
        // spinner.
        TextView tv = (TextView) parent.getChildAt(0);
        if (tv != null)
            tv.setTextColor(0xffe0e0e0);// light grey
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPause() {
        // Saves the screen into the selected preset before the base pause runs.
        reapplyUserPreset();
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
     * Information dialog whose OK button only dismisses it.
     */
    public final void showExtSfxRequired() {
        new AlertDialog.Builder(JpSFXUserSettingWnd.this)
                .setTitle(R.string.confirm)
                .setMessage(getString(R.string.ext_sfx_enable_msg))
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {

                            }
                        }).show();
    }

    /**
     * Limits the toast to two showings through a counter kept in prefs: at counter 0 it shows and
     * stores 1, at 1 it shows and stores 2, and from 2 on nothing happens.
     */
    public final void showDistortionWarning() {
        final String CFG_MSG_COUNTER = "SoundDistortionMsgCounter";
        int msgCounter =prefs.getInt(CFG_MSG_COUNTER, 0);

        if (msgCounter < 2) {
            // Show Message
            Toast.makeText(this, R.string.sound_distortion_msg, Toast.LENGTH_LONG).show();
            prefsEditor.putInt(CFG_MSG_COUNTER, msgCounter + 1);
            prefsEditor.commit();
        }

    }

    /**
     * Copies only the slots this screen controls from the UI into values, and converts the pitch
     * knob back to a signed shift, e.g. position 20 gives +8.
     */
    public final void readUiIntoValues() {
        values[4]   = (wideToggleButton.isSelected() ? 1 : 0);
        values[5]   = wideRotateButton.getPos();
        values[18]  = xwidePresetSpinner.getSelectedItemPosition();
        values[6]   = (xbassToggleButton.isSelected() ? 1 : 0);
        values[7]   = xbassRotateButton.getPos();
        values[12]  = xbassPresetSpinner.getSelectedItemPosition();
        values[8]   = (reverbToggleButton.isSelected() ? 1 : 0);
        values[9]   = reverbRotateButton.getPos();
        values[10]  = reverbPresetSpinner.getSelectedItemPosition();
        values[13]  = (agcToggleButton.isSelected() ? 1 : 0);
        values[14]  = agcRotateButton.getPos();
        values[16]  = (pitchToggleButton.isSelected() ? 1 : 0);
        values[17]  = pitchRotateButton.getPos()-12;
    }
}
