/*
 * Screen for picking the active sound-effect profile on a wheel, with an auto-switch option and a
 * Bluetooth device-switch option. The chosen index is saved under "sfx_profile_current" and
 * broadcast as sfxProfileChanged with the old and new index. A receiver then reselects the wheel,
 * and it rebuilds the labels when the audio route changes. When Bluetooth device switching is
 * active, the Bluetooth label gets the current route name added. A reset dialog removes the
 * profile, route and feature-specific keys in one commit. Static helpers give the same label to
 * other callers.
 */
package com.selneria.jetaudio.SFX;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selneria.jetaudio.Activity_Root;
import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.ui_component.WheelPicker.WheelPicker;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.FeatureFlags;
import unnamed.Logger;
import unnamed.ThemeUtils;

public class SfxProfileManager extends Activity_Root {

	/**
	 * Array index is the profile number, so order matters. Index 2 is the one isBtRouteActive
	 * treats as the Bluetooth profile.
	 */
	public static final int[] profileLabelIds = new int[] {
			R.string.sfx_profile_headphone,
			R.string.sfx_profile_speaker,
			R.string.sfx_profile_bluetooth,
			R.string.sfx_profile_remote,
			R.string.sfx_profile_usb,
	};

	public WheelPicker profileWheel;
	public CheckBox autoSwitchBox;
	public CheckBox btDeviceSwitchBox;
	public TextView currentProfileView;
	public SharedPreferences prefs;
	/**
	 * Stays null until the first refreshWheel. Once set, later refreshes pass true as the refresh
	 * argument to the wheel.
	 */
	public String[] profileNames = null;
	public BroadcastReceiver routeReceiver = null;

	/**
	 * Returns an empty string for a stored index outside 0..4. For example, with profile 2, device
	 * switch on and route 2, it returns the label plus " (" + route name + ")".
	 */
	public static String getCurrentProfileLabel(Context context) { 
		int profile = MediaActions.getIntPref(context, "sfx_profile_current", 0);
		if (profile < 0 || profile >= profileLabelIds.length) {
			return "";
		}

		String name = context.getString(profileLabelIds[profile]);
		if (isBtRouteActive(context, profile)) {
			name += " (" + MediaActions.getStringPref(context, "sfx_audio_route_current_name", "") + ")";
		}

		return name;
	}

	/**
	 * True only when all three hold: the profile is 2, device switching is on and the current
	 * route is 2.
	 */
	public static boolean isBtRouteActive(Context context, int cur_profile) {
		int cur_route = MediaActions.getIntPref(context, "sfx_audio_route_current", 0);
		boolean bt_device_switch = MediaActions.getBooleanPref(context, "sfx_profile_bt_device_switch", false);
		return cur_profile == 2 && bt_device_switch == true && cur_route == 2;
	}

	/**
	 * Auto switch is only persisted. The device-switch option changes the Bluetooth label, so the
	 * wheel is rebuilt. The current profile is then re-applied with force so the broadcast goes
	 * out even though the index did not change.
	 */
	public void onCheckBoxClicked(View v) {
		CheckBox cb = (CheckBox) v;

		switch (v.getId()) {
			case R.id.sfx_profile_auto_switch:
				prefs.edit().putBoolean("sfx_profile_auto_switch", cb.isChecked()).commit();
				break;

			case R.id.sfx_profile_bt_device_switch:
				prefs.edit().putBoolean("sfx_profile_bt_device_switch", cb.isChecked()).commit();

				refreshWheel(true);
				applyProfile(prefs.getInt("sfx_profile_current", 0), true);
				break;
		}
	}

	public void onCloseClicked(View v) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView, so the layout inflates
		// with it.
		boolean bLightTheme = getIntent().getBooleanExtra("isLightTheme", false);
		ThemeUtils.applyTheme(this, bLightTheme);

		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences(MediaActions.getSfxPrefsName(this), Context.MODE_PRIVATE);

		setContentView(R.layout.sfx_profile_manager);
		setTitle(R.string.sfx_profile_title);

		profileWheel = (WheelPicker) findViewById(R.id.sfx_profile_wheel);
		autoSwitchBox = (CheckBox) findViewById(R.id.sfx_profile_auto_switch);
		btDeviceSwitchBox = (CheckBox) findViewById(R.id.sfx_profile_bt_device_switch);
		currentProfileView = (TextView) findViewById(R.id.sfx_profile_current);

		setupProfileWheel();

		// profileNames is still null here, so this builds the labels and selects the saved
		// profile.
		refreshWheel(true);
		autoSwitchBox.setChecked(prefs.getBoolean("sfx_profile_auto_switch", false));
		btDeviceSwitchBox.setChecked(prefs.getBoolean("sfx_profile_bt_device_switch", false));

		// A profile change only needs a reselect. A route change can alter the Bluetooth label
		// text, so the labels are rebuilt.
		routeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();

				if (action.equals("com.selneria.jetaudioplut.sfxProfileChanged")) {
					refreshWheel(false);
				}

				if (action.equals("com.selneria.jetaudioplut.audioRouteChanged")) {
					refreshWheel(true);
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selneria.jetaudioplut.sfxProfileChanged");
		filter.addAction("com.selneria.jetaudioplut.audioRouteChanged");
		Logger.registerReceiver(SfxProfileManager.this, routeReceiver, filter);

		// When auto switch is unsupported, its row is hidden and the saved flag is forced to
		// false, so a value saved earlier cannot stay on.
		if (AppSettings.isAutoSwitchSupported() == false) {
			findViewById(R.id.sfx_profile_auto_layout).setVisibility(View.GONE);

			prefs.edit().putBoolean("sfx_profile_auto_switch", false).commit();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregisters the receiver created in onCreate.
		Logger.unregisterReceiver(this, routeReceiver);
	}

	/**
	 * Cancel does nothing. OK removes the keys below from prefs, resets MediaActions state
	 * alongside them and commits once before refreshing the effect state.
	 */
	public void onResetClicked(View v) {
		final SfxProfileManager activity = this;

		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(this.getString(R.string.eq_reset));
		build.setMessage(this.getString(R.string.sfx_profile_reset_confirm));

		build.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SharedPreferences.Editor editor = prefs.edit();

				editor.remove(MediaActions.profileKey(activity));
				editor.remove(MediaActions.routeKey(activity));
				editor.remove(MediaActions.routeNameKey(activity));
				MediaActions.resetRouteState(activity);

				editor.remove(MediaActions.profileEnabledKey(activity));
				editor.remove(MediaActions.profileNameKey(activity));
				MediaActions.resetProfileState(activity);

				// Each group is removed only when its feature flag is on. Keys of disabled
				// features stay in prefs.
				if (FeatureFlags.hasSfxProfiles()) {
					editor.remove(MediaActions.eqPresetKey(activity));
					editor.remove(MediaActions.eqGainKey(activity));
					editor.remove(MediaActions.eqEnabledKey(activity));
					editor.remove(MediaActions.eqBassKey(activity));
					editor.remove(MediaActions.eqTrebleKey(activity));
					editor.remove(MediaActions.eqBalanceKey(activity));
					editor.remove(MediaActions.eqLoudnessKey(activity));
					// Frequency and gain keys for bands 0, 1 and 2 are removed one by one.
					editor.remove(MediaActions.eqBandFreqKey(activity, 0));
					editor.remove(MediaActions.eqBandGainKey(activity, 0));
					editor.remove(MediaActions.eqBandFreqKey(activity, 1));
					editor.remove(MediaActions.eqBandGainKey(activity, 1));
					editor.remove(MediaActions.eqBandFreqKey(activity, 2));
					editor.remove(MediaActions.eqBandGainKey(activity, 2));
				}

				if (FeatureFlags.hasSfxDeviceSwitch()) {
					editor.remove(MediaActions.sfxDeviceKey(activity));
					editor.remove(MediaActions.sfxDeviceNameKey(activity));
					MediaActions.resetSfxDevice(activity);
				}

				if (FeatureFlags.hasXtalSettings()) {
					editor.remove(MediaActions.onOffKey(activity));
					editor.remove(MediaActions.depthKey(activity));
					editor.remove(MediaActions.modeKey(activity));
				}

				editor.commit();

				MediaActions.refreshSfxState(activity);
			}
		});

		build.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		build.show();
	}

	/**
	 * Each wheel selection applies the profile without force, so landing on the current index does
	 * nothing.
	 */
	public final void setupProfileWheel() {
		if (profileWheel != null) {
			profileWheel.setOnItemSelectedListener(

					new WheelPicker.OnItemSelectedListener() {
						@Override
						public void onItemSelected(WheelPicker picker, Object data, int position) {
							Logger.log("SFX_PROFILE: wheel changed: " + position);
							applyProfile(position, false);
						}
					});
		}
	}

	/**
	 * Compares with the stored index. It writes and broadcasts only on a change, or when forced.
	 * The receiver registered in onCreate listens for this same action.
	 */
	public final void applyProfile(int cur_profile, boolean force) {
		int prev_profile = prefs.getInt("sfx_profile_current", 0);
		if (prev_profile == cur_profile && force == false) {
			return;
		}

		Logger.log("SFX_PROFILE: profile changed to " + cur_profile);

		// save current profile
		prefs.edit().putInt("sfx_profile_current", cur_profile).commit();

		Intent intent = new Intent("com.selneria.jetaudioplut.sfxProfileChanged");
		intent.putExtra("old_profile", prev_profile);
		intent.putExtra("cur_profile", cur_profile);
		Logger.sendBroadcast(SfxProfileManager.this, intent);

		MediaActions.refreshSfxState(this);
	}

	/**
	 * Rebuilds the labels only on the first call or when forced, otherwise it just reselects the
	 * wheel. Out-of-range stored values fall back to 0. For example, a stored route of 7 shows the
	 * first label in the current-device line.
	 */
	public final void refreshWheel(boolean force) {
		int cur_profile = prefs.getInt("sfx_profile_current", 0);
		if (cur_profile < 0 || cur_profile >= profileLabelIds.length) {
			cur_profile = 0;
		}

		int cur_route = prefs.getInt("sfx_audio_route_current", 0);
		// The bound 5 matches profileLabelIds.length, so profileNames[cur_route] below stays in
		// range.
		if (cur_route < 0 || cur_route >= 5) {
			cur_route = 0;
		}

		boolean refresh = false;

		if (profileNames != null) {
			refresh = true;
		}

		if (profileNames == null || force == true) {
			ArrayList<String> labels = new ArrayList<String>();

			for (int i = 0; i < profileLabelIds.length; ++i) {
				String name = getString(profileLabelIds[i]);

				if (isBtRouteActive(this, i)) {
					name += " (" + prefs.getString("sfx_audio_route_current_name", "") + ")";
				}

				labels.add(name);
			}

			profileNames = labels.toArray(new String[0]);

			if (profileWheel != null) {
				profileWheel.setData(labels);
			}
		}

		if (profileWheel != null) {
			profileWheel.setSelectedItemPosition(cur_profile, refresh);
		}

		if (currentProfileView != null) {
			// The current-device line reuses the profile labels indexed by route, so route 2 shows
			// the Bluetooth label with its route name when device switching is active.
			String route = String.format(getString(R.string.sfx_profile_current_device), profileNames[cur_route]);
			currentProfileView.setText(route);
		}
	}
}
