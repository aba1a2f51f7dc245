/*
 * Settings screen for the XTAL effect, with an on/off toggle, a depth seek bar from 0 to 100 and a
 * mode spinner with four entries. Depth, mode and on/off are stored in the inherited prefs through
 * one shared editor. Each depth or mode change, and each switch to on, is broadcast as an
 * XTALCHANGE intent carrying both Depth and Mode. onCreate loads depth (default 50) and mode
 * (default 0) before the setup methods that display them. A receiver keeps the toggle in step with
 * on/off changes sent from elsewhere. Purchase state comes from PermissionUtils, and the purchase
 * button is hidden once bought.
 */
package com.selneria.jetaudio.SFX;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudioplut.R;

import unnamed.FeatureFlags;
import unnamed.Logger;
import unnamed.PermissionUtils;

public class JpXTALSettingWnd extends JpSfxSettingWnd_Base implements SeekBar.OnSeekBarChangeListener,
		AdapterView.OnItemSelectedListener {
	public TextView depthValueView;
	public Spinner modeSpinner;
	public ImageButton onOffToggle;
	/**
	 * Typed as ProgressBar but assigned a SeekBar, so listener and thumb calls cast it back.
	 */
	public ProgressBar depthSeekBar;
	/**
	 * Created once in onCreate from prefs and reused by every handler, which commits its own
	 * writes.
	 */
	public SharedPreferences.Editor prefsEditor;
	/**
	 * Kept in 0..100 by the seek bar maximum. The seek bar only updates it when a drag ends or the
	 * value label is tapped.
	 */
	public int depth;
	/**
	 * Spinner position, 0 to 3, sent unchanged in the broadcast.
	 */
	public int mode;
	
	
	/**
	 * A missing "Flag" extra reads as false and shows the effect as off. Only the views change
	 * here; nothing is written to prefs.
	 */
	public BroadcastReceiver xtalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			boolean onoff = intent.getBooleanExtra("Flag", false);
			onOffToggle.setSelected(onoff);
			applyEnabledState(onoff);
		}
	};

	@Override
	public boolean isPurchased() {
		return PermissionUtils.hasPurchase();
	}

	@Override
	public void showPurchased() {
		// Runs the base styling, then hides the button, so a purchased screen shows no button.
		super.showPurchased();
		purchaseButton.setVisibility(View.GONE);
	}

	@Override
	public String getPurchaseKey() {
		return PermissionUtils.purchaseKey;
	}

	@Override
	public String getPluginName() {
		return getString(R.string.sfx_xtal_name);
	}

	@Override
	public String getPluginShortName() {
		return getString(R.string.sfx_xtal_name);
	}

	@Override
	public String getInfoUrl() {
		return "";
	}

	/**
	 * Called from onPause and onConfigurationChanged to put the current depth into the shared
	 * editor.
	 */
	public final void saveDepth() {
		resetDepthEffect();
		prefsEditor.putInt(MediaActions.depthKey(this), depth);
	}

	/**
	 * Sends depth and mode together so every update carries both values. The on/off state is not
	 * part of this intent.
	 */
	public final void broadcastSettings() {
		Intent intent = new Intent("com.selneria.jetaudioplut.soundSettingsUpdate");
		intent.putExtra("command", "XTALCHANGE");
		intent.putExtra("Depth", depth);
		intent.putExtra("Mode", mode);
		Logger.sendBroadcast(this, intent);
	}

	/**
	 * Must run after depth is loaded, because the label and progress show it. It also runs
	 * updateThumb, which needs depthSeekBar assigned above.
	 */
	public final void setupDepthSeekBar() {

		depthValueView = (TextView) findViewById(R.id.xtal_depth_value);
		depthValueView.setOnClickListener(this);
		
		depthSeekBar = (SeekBar) findViewById(R.id.xtal_depth_seekbar);
		((SeekBar) depthSeekBar).setOnSeekBarChangeListener(this);
		depthSeekBar.setMax(100);
		boolean on = prefs.getBoolean(MediaActions.onOffKey(this), false);
		updateThumb(on);
		depthValueView.setText(Integer.toString(depth));
		depthSeekBar.setProgress(depth);
	}

	public final void setupModeSpinner() {

		modeSpinner = (Spinner) findViewById(R.id.xtal_mode_spinner);
		// List order defines the stored mode value: position 0 is "Crystalizer", 3 is "Crystalizer
		// HX+".
		String[] items = {"Crystalizer", "Crystalizer+", "Crystalizer HX",
				"Crystalizer HX+"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.xtal_mode_sp, items) {
		};
		adapter.setDropDownViewResource(R.layout.sfx_spinner_dropdown_item);
		modeSpinner.setAdapter(adapter);
		modeSpinner.setOnItemSelectedListener(this);
		modeSpinner.setSelection(mode);
		
	}
	public final void setupPlaceholder(){
		
	}
	/**
	 * Must run after setupDepthSeekBar, because applyEnabledState uses depthSeekBar and
	 * depthValueView.
	 */
	public final void setupOnOffToggle() {
		boolean on = prefs.getBoolean(MediaActions.onOffKey(this), false);
		onOffToggle = (ImageButton) findViewById(R.id.sfx_onoff_toggle_buton);
		onOffToggle.setImageResource(R.drawable.xtal_onoff_toggle_selector);
		onOffToggle.setOnClickListener(this);
		onOffToggle.setSelected(on);
		applyEnabledState(on);
	}

	public final void setupCloseButton() {
		// The close button is optional in the layout; without it nothing is wired.
		View btn = (ImageButton) findViewById(R.id.close);
		if (btn == null) {
			return;
		}

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Swaps the thumb drawable for the on/off look.
	 */
	public final void updateThumb(boolean on) {
		Drawable thumb;
		if (on) {
			thumb = this.getResources().getDrawable(R.drawable.eq_seekbar_horz_thumb2_pressed);
		} else {
			thumb = this.getResources().getDrawable(R.drawable.eq_seekbar_horz_thumb2_normal);
		}

		((SeekBar) depthSeekBar).setThumb(thumb);
		((SeekBar) depthSeekBar).setThumbOffset(depthSeekBar.getPaddingLeft());
		// ProgressBar ignores setting the same progress again. Moving to a different value first
		// makes the next call a real change that places the new thumb. For example, depth 50 goes
		// 0 then 50, and depth 0 goes 1 then 0.
		depthSeekBar.setProgress(depth > 0 ? 0 : 1);
		depthSeekBar.setProgress(depth);
	}
	@Override
	public void showSfxProfileToast(int route, int profile) {
		super.showSfxProfileToast(route, profile); 
		
		depth = prefs.getInt(MediaActions.depthKey(this), 50);
		mode = prefs.getInt(MediaActions.modeKey(this), 0);
		modeSpinner.setSelection(mode);
		depthSeekBar.setProgress(depth);

		boolean on = prefs.getBoolean(MediaActions.onOffKey(this), false);
		onOffToggle.setSelected(on);
		applyEnabledState(on);
	}
	
	/**
	 * Lighter label text (0xffc0c0c0) when on and dimmer text (0xff808080) when off, besides the
	 * thumb change.
	 */
	public final void applyEnabledState(boolean on) {
		updateThumb(on);

		if (on) {
			depthValueView.setTextColor(0xffc0c0c0);
		}
		else {
			depthValueView.setTextColor(0xff808080);
		}
	}

	public final void resetDepthEffect() {
	}

	@Override
	public void onClick(View v) {
		boolean on = v.isSelected();

		switch (v.getId()) {
			case R.id.sfx_onoff_toggle_buton:
				// Flips the toggle's own state, whatever view was passed. The state is saved in
				// prefs and through MediaActions under "XTAL_Flag".
				on = !onOffToggle.isSelected();
				onOffToggle.setSelected(on);
				prefsEditor.putBoolean(MediaActions.onOffKey(this), on);
				prefsEditor.commit();
				MediaActions.putBoolSetting(this,"XTAL_Flag",on);
				// Settings are broadcast only when switching on. Switching off sends no XTALCHANGE
				// intent from here.
				if (on) {
					resetDepthEffect();
					broadcastSettings();
				}

				applyEnabledState(on);
				break;

			case R.id.xtal_depth_value:
			
				// Tapping the value label resets depth to 50. It commits and broadcasts just like
				// a finished drag.
				int val = 50;
				depth = val;
				depthValueView.setText(Integer.toString(depth));
				depthSeekBar.setProgress(depth);

				prefsEditor.putInt(MediaActions.depthKey(this), depth);
				prefsEditor.commit();
				broadcastSettings();
				
				break;

			case R.id.btnPurchase:
				// Passes true so plus-only builds show the purchase confirmation when a key
				// exists.
				onPurchaseClicked(true);
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		saveDepth();

	}

	/**
	 * Order matters here. The layout comes first so views exist. The editor is made before any
	 * handler can fire. Depth and mode are loaded before the spinner and seek bar show them. The
	 * toggle is set up after the seek bar. Ad views are set up only in portrait.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.xtal_setting);

		prefsEditor = prefs.edit();

		ImageView logo = (ImageView) findViewById(R.id.sfx_logo);
		if (logo != null) {
			logo.setImageResource(R.drawable.xtal_logo);
			logo.setOnClickListener(this);
		}

		setupPurchaseButton();
		// Forces the purchased look after the normal purchase setup, overriding whatever state
		// that setup chose.
		if (FeatureFlags.isPurchaseUiForced()) {
			showPurchased();
		}

		depth = prefs.getInt(MediaActions.depthKey(this), 50);
		mode = prefs.getInt(MediaActions.modeKey(this), 0);


		setupCloseButton();
		setupModeSpinner();
		setupPlaceholder();
		setupDepthSeekBar();
		setupOnOffToggle();

		Logger.registerReceiver(this, xtalReceiver,
				new IntentFilter("com.selneria.jetaudioplut.xtalInAppChanged"));

		if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
			initAdViews();
		}

		applyWindowSettings();
		applyBarColors();
	}

	@Override
	public void onDestroy() {
		// Unregistered before the parent teardown, matching the registration in onCreate.
		Logger.unregisterReceiver(this, xtalReceiver);

		super.onDestroy();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if (parent.getId() == R.id.xtal_mode_spinner) {
			mode = pos;
			prefsEditor.putInt(MediaActions.modeKey(this), mode);
			prefsEditor.commit();

			broadcastSettings();
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onPause() {
		// Depth is put into the editor before the parent's pause handling.
		saveDepth();

		super.onPause();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		depthValueView.setText(Integer.toString(seekBar.getProgress()));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Reads the final position on release and commits and broadcasts it once.
		depth = seekBar.getProgress();
		depthValueView.setText(Integer.toString(depth));
		prefsEditor.putInt(MediaActions.depthKey(this), depth);
		prefsEditor.commit();
		broadcastSettings();
	}
}
