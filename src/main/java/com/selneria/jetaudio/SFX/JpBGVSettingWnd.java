/*
 * Builds the settings screen for a sound effect that has three outputs (0 headphone, 1 speaker, 2
 * bluetooth), each with a spinner of profiles read from an asset folder and a toggle that picks
 * the active output. Power, hear, wide and HP toggles, plus HP and wide spinners, complete the
 * controls. Every change is written to the shared prefs through prefsEditor and pushed to the
 * running effect through MediaActions.setSfxIntParam and setSfxStringParam. The active output
 * index stored under getBgvOutputKey is the state most methods read first. onCreate must find the
 * toggles and spinners before setControlsEnabled runs. A broadcast receiver, showSfxProfileToast
 * and onResume bring the screen back in line with prefs.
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
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudioplut.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppSettings;
import unnamed.FeatureFlags;
import unnamed.Logger;
import unnamed.PermissionUtils;

/**
 * The activity is the click and item-selected listener for almost every control; onClick and
 * onItemSelected dispatch on the view id.
 */
public class JpBGVSettingWnd extends JpSfxSettingWnd_Base implements AdapterView.OnItemSelectedListener
{
	/**
	 * One profile spinner per output, found in initProfileSpinners; stepProfile,
	 * loadProfileSelections and onItemSelected move them by position.
	 */
	public Spinner bluetoothSpinner;
	public Spinner headphoneSpinner;
	public Spinner speakerSpinner;
	
	/**
	 * Adapters for the three profile spinners; each one's selectedIndex decides which dropdown row
	 * is highlighted.
	 */
	public ProfileAdapter bluetoothProfiles;
	public ProfileAdapter headphoneProfiles;
	public ProfileAdapter speakerProfiles;
	/**
	 * Created once in onCreate from prefs; every put below is followed by commit, which writes
	 * synchronously.
	 */
	public SharedPreferences.Editor prefsEditor;
	
	/**
	 * applyProfile sets a toggle's selected state only for the active output while power is on,
	 * and onItemSelected treats that selected state as "this output is live".
	 */
	public ImageButton bluetoothToggle;
	public ImageButton headphoneToggle;
	public ImageButton speakerToggle;
	/**
	 * hearButton, wideButton, hpButton, plusButton, minusButton, hpSpinner and wideSpinner may be
	 * missing from the layout, so every use is null-checked; the three output toggles are not.
	 */
	public ImageButton hearButton;
	public ImageButton wideButton;
	public ImageButton hpButton;
	public Button plusButton;
	public Button minusButton;
	public Spinner hpSpinner;
	public Spinner wideSpinner;
	public ImageButton onOffButton;
	
	/**
	 * Reacts to the broadcast registered in onCreate by mirroring its boolean "Flag" extra (false
	 * when absent) on the power button and in the enabled state of the controls.
	 */
	public BroadcastReceiver flagReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean flag = intent.getBooleanExtra("Flag", false);
			onOffButton.setSelected(flag);
			setControlsEnabled(flag);
		}
	};
		
	@Override
	public String getPluginName()
	{
		return getString(R.string.sfx_bgv_name);
	}

	@Override
	public String getPluginShortName()
	{
		return getString(R.string.sfx_bgv_name_short);
	}

	@Override
	public String getPurchaseKey()
	{
		return PermissionUtils.productId;
	}
	
	@Override
	public String getInfoUrl()
	{
		return "http://www.bongioviacoustics.com";
	}
		
	@Override
	public boolean isPurchased()
	{
		return PermissionUtils.isPurchased();
	}
		
	/** 
	 * 
	 * @param delta 1=移動對象道下一個, -1=移動對象道上一個 (超出範圍時繞回另一端)
	 */
	public final void stepProfile(int delta)
	{
		switch (prefs.getInt(MediaActions.getBgvOutputKey(this), 0))
		{
		case 0:
			int i = headphoneSpinner.getSelectedItemPosition() + delta;
			if (i >= headphoneSpinner.getCount())
				i = 0;
			else if (i < 0)
				i = headphoneSpinner.getCount() - 1;
			// The spinner reports a changed position to onItemSelected, which stores the preset
			// and pushes it when the output is live; setSelectedIndex here only updates the
			// highlight at once.
			headphoneSpinner.setSelection(i);
			headphoneProfiles.setSelectedIndex(i);
			break;

		case 1:
			i = speakerSpinner.getSelectedItemPosition() + delta;
			if (i >= speakerSpinner.getCount())
				i = 0;
			else if (i < 0)
				i = speakerSpinner.getCount() - 1;
			speakerSpinner.setSelection(i);
			speakerProfiles.setSelectedIndex(i);
			break;
			
		case 2:
			i = bluetoothSpinner.getSelectedItemPosition() + delta;
			if (i >= bluetoothSpinner.getCount())
				i = 0;
			else if (i < 0)
				i = bluetoothSpinner.getCount() - 1;
			bluetoothSpinner.setSelection(i);
			bluetoothProfiles.setSelectedIndex(i);
			break;
		}
	}
	
	/** 
	 * 套用 BGV 的設定..
	 * @param idx 0=headphone, 1=spker, 2=bluetooth
	 * @param doSave true=要存到 prefs
	 */
	public final void applyProfile(int idx, boolean doSave) {
		int kUI[] = { 
				R.id.headphone_option_toggle_button, R.id.speaker_option_toggle_button,
				R.id.bluetooth_option_toggle_buton 
			};		
		int kSpinner[] = { 
				R.id.headphone_option_spinner, R.id.speaker_option_spinner, 
				R.id.bluetooth_option_spinner 
			};

		boolean enabledAll[] = { false, false, false };
		boolean enabledSelected[] = { false, false, false };

		// kPresets are pref key suffixes joined to MediaActions.getPrefPrefix; kPresets2 are the
		// folder labels put in front of the name sent to the effect.
		String kPresets[] = { "BGV_headphone_preset", "BGV_speaker_preset", "BGV_bluetooth_preset" };
		String kPresets2[] = { "Headphones", "Speakers", "Bluetooth" };
		// enabledAll also needs power on, so with power off every toggle is cleared and every
		// profile spinner is dimmed; enabledSelected ignores power and only drives saving.
		if ((prefs.getBoolean(MediaActions.getBgvOnKey(this), false) == true) &&
			(idx >= 0) && (idx <= 2)) 
		{	// BGV 已經開啟, 且 profile(0~2) 指定合法
			enabledAll[idx] = true;
		}
		
		if ((idx >= 0) && (idx <= 2)) {
			enabledSelected[idx] = true;
		}
		
		for (int i = 0; i < enabledAll.length; i++) {
			ImageButton b = (ImageButton)findViewById(kUI[i]);
			b.setSelected(enabledAll[i]);
			
			View view = findViewById(kSpinner[i]);
			setViewFaded(view, enabledAll[i]);	//spinner
		}
		
		// HP flag and mode are kept per output, so switching outputs restores that output's own HP
		// state.
		boolean flag = prefs.getBoolean(MediaActions.getBgvHpFlagKey(this, idx), false);
		if (hpButton != null)
			hpButton.setSelected(flag);
		
		int mode = prefs.getInt(MediaActions.getBgvHpModeKey(this, idx), 0);
		if (hpSpinner != null)
			hpSpinner.setSelection(mode, true);
		
		// 從 按鈕 列, 才存檔
		if (doSave) {
			for (int i = 0; i < enabledSelected.length; i++) {
				if (enabledSelected[i]) {
					String sfxPluginName = MediaActions.getPrefPrefix(this);
					String profile = prefs.getString(sfxPluginName + kPresets[i], "");
					// For idx 1 with stored name "[Toledo Speakers]" this gives "Speakers/[Toledo
					// Speakers]".
					profile = kPresets2[i] + "/" + profile;
					saveProfileName(profile);
				}
			}

			saveFlag("BGV_HP_Flag", flag);
			saveInt("BGV_HP_Mode", mode);
			
			// Stored last so later reads of getBgvOutputKey (stepProfile, onClick,
			// updateHpSpinnerState) use the newly chosen output.
			prefsEditor.putInt(MediaActions.getBgvOutputKey(this), idx);
			prefsEditor.commit();
		}
	}
	
	/**
	 * Holds the profile names and descriptions of one asset folder; the constructor scans the
	 * names first and then reads the descriptions, both keyed by file name without extension.
	 */
	public class ProfileList
	{
		public Map<String, String> extras = new HashMap<String, String>();
		
		public ArrayList<String> profileNames = new ArrayList<String>();
		
		public Map<String, String> descriptions = new HashMap<String, String>();
		
		public String profileDir;
		
		public ProfileList(String dir)
		{
			profileDir = dir;
			scanProfiles(profileDir);
			loadDescriptions(profileDir);
		}
		
		public Map<String, String> getDescriptions()
		{
			return descriptions;
		}

		public String[] getProfileNames()
		{
			return profileNames.toArray(new String[profileNames.size()]);
		}

		/**
		 * Reads "description.txt" from the folder as UTF-8. Each line loses its tabs and splits at
		 * its last colon: "Rock.bgva : Loud" becomes key "Rock" and value "Loud". A line with no
		 * colon, or one only at index 0, becomes a key with an empty description.
		 */
		public final void  loadDescriptions(String directory)
		{
			BufferedReader rd = null;
			try {
				rd = new BufferedReader(new InputStreamReader(
						getAssets().open(directory + "/description.txt"), "UTF-8"));
				
				String line = rd.readLine();
				while (line != null)
				{
					String name;
					String description;
					String s = line.replaceAll("\t", "");
					int k = s.lastIndexOf(":");
					if (k > 0) {
						name = s.substring(0, k);
						name = name.trim();
						description = s.substring(k + 1);
						description = description.trim();
					}
					else {
						name = s;
						description = "";
					}
					// Strips the extension only for names ending in those two suffixes, so keys
					// match the names scanScanned by scanProfiles; a repeated key keeps the last
					// line's description.
					if (name.endsWith("bgva") || name.endsWith("bgvx")) {
						int i = name.lastIndexOf(".");
						if (i != -1) {
							name = name.substring(0, i);
						}
					}
					descriptions.put(name, description);
					line = rd.readLine();
				}
				rd.close();
			} catch (IOException e) {
			}
		}
		
		/**
		 * Lists the asset folder, sorts it case-insensitively, and keeps entries ending in those
		 * suffixes with everything after the last dot removed: "b.bgvx" and "A.bgva" give "A",
		 * "b".
		 */
		public void scanProfiles(String dir)
		{
			try {
				String[] files = getAssets().list(dir);
				// A null listing leaves profileNames empty, so the spinner shows no items.
				if (files == null)
					return;
				
				Arrays.sort(files, new ProfileNameComparator());
								
				for (String file : files) {
					if (file.endsWith("bgva") || file.endsWith("bgvx")) {
						String name = file;
						int i = name.lastIndexOf(".");
						if (i != -1) {
							name = file.substring(0, i);
						}
						
						profileNames.add(name);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public class ProfileNameComparator implements Comparator<String> {
			@Override
			public int compare(String arg0, String arg1) {
				return arg0.compareToIgnoreCase(arg1);
			}
		}
	}
	
	/**
	 * Spinner adapter that shows each profile name and, where the row layout has a descriptions
	 * view, the text from the shared description map.
	 */
	public class ProfileAdapter extends ArrayAdapter<String>
	{
	    public ArrayList<String> items = new ArrayList<String>();
	    public Map<String, String> descriptions = null;
	    /**
	     * -1 means no dropdown row is highlighted until a selection is made.
	     */
	    public int selectedIndex = -1;

	    public ProfileAdapter(Context context, int resource, String[] profiles, Map<String, String> descriptions) {
	        super(context, resource, profiles);
	        // Keeps its own copy of the names so getItemName and indexOfName can look them up by
	        // position or name.
	        this.items.addAll(Arrays.asList(profiles.clone()));
	        this.descriptions = descriptions;
	    }
	    
	    /**
	     * Any position outside the list returns an empty string instead of throwing.
	     */
	    public String getItemName(int position)
	    {
	    	try
	    	{
	        	return items.get(position);
	    	}
	    	catch (Exception ex)
	    	{
	    		return "";
	    	}
	    }
	    
	    /**
	     * A name not in the list maps to 0, so a missing or renamed stored preset falls back to
	     * the first profile.
	     */
	    public int indexOfName(String name)
	    {
	    	int i = items.indexOf(name);
	    	if (i >= 0)
	    		return i;
	    	else
	    		return 0;
	    }
	    
	    public void setSelectedIndex(int idx)
	    {
	    	selectedIndex = idx;
	    }
	    
	    @Override
	    public View getDropDownView(int position, View convertView,
	            ViewGroup parent) {
	        return inflateItem(R.layout.bgv_profile_sp_dropdown, position, convertView, parent);
	    }

	    /**
	     * Inflates a new row on every call rather than reusing convertView; only the dropdown
	     * layout gets the highlight background for selectedIndex.
	     */
	    public final View inflateItem(int layoutId, int position, View convertView,
	            ViewGroup parent) {
	        View layout = getLayoutInflater().inflate(layoutId, parent, false);

	        String name = items.get(position);

	        TextView tv = (TextView)layout.findViewById(R.id.name);
	        if (layoutId == R.layout.bgv_profile_sp_dropdown && selectedIndex == position)
	        	layout.setBackgroundResource(R.drawable.drawer_list_current_bg_selector);
	        tv.setText(name);

	        tv = (TextView)layout.findViewById(R.id.descriptions);
	        if (tv != null) {
		        try {
		        	tv.setText(descriptions.get(name));
		        } catch (ArrayIndexOutOfBoundsException e) {
		        	tv.setText("");
		        }
	        }

	        return layout;
	    }

	    @Override
	    public View getView(int position, View convertView,
	            ViewGroup parent) {
	        return inflateItem(R.layout.bgv_profile_sp, position, convertView,
	                parent);
	    }
	}
	
	/**
	 * Selects each spinner's stored preset, using the given default name when none is stored, and
	 * passes the index from indexOfName to both spinner and adapter. It needs the adapters from
	 * initProfileSpinners.
	 */
	public final void loadProfileSelections()
	{
		int i;
		String s;
		
		// Bluetooth
		s = prefs.getString(MediaActions.getBgvBluetoothPresetKey(this), "[Las Vegas General]");
		i = bluetoothProfiles.indexOfName(s);
		bluetoothSpinner.setSelection(i);
		bluetoothProfiles.setSelectedIndex(i);
		
		// Headphone
		s = prefs.getString(MediaActions.getBgvHeadphonePresetKey(this), "[Phoenix Headphones]");
		i = headphoneProfiles.indexOfName(s);
		headphoneSpinner.setSelection(i);
		headphoneProfiles.setSelectedIndex(i);
		
		// Speaker
		s = prefs.getString(MediaActions.getBgvSpeakerPresetKey(this), "[Toledo Speakers]");
		i = speakerProfiles.indexOfName(s);
		speakerSpinner.setSelection(i);
		speakerProfiles.setSelectedIndex(i);
	}
	
	/**
	 * Each output reads its own asset folder; all three spinners share this activity as listener,
	 * and loadProfileSelections then restores the stored choices.
	 */
	public final void initProfileSpinners()
	{
		bluetoothSpinner = (Spinner) findViewById(R.id.bluetooth_option_spinner);
		headphoneSpinner = (Spinner) findViewById(R.id.headphone_option_spinner);
		speakerSpinner = (Spinner) findViewById(R.id.speaker_option_spinner);
		
		ProfileList list;
		
		list = new ProfileList("BGV_Profiles/Bluetooth");
		bluetoothProfiles = new ProfileAdapter(this, R.layout.bgv_profile_sp, list.getProfileNames(), list.getDescriptions());
		bluetoothSpinner.setAdapter(bluetoothProfiles);
		bluetoothSpinner.setOnItemSelectedListener(this);
		
		list = new ProfileList("BGV_Profiles/Headphones");
		headphoneProfiles = new ProfileAdapter(this, R.layout.bgv_profile_sp, list.getProfileNames(), list.getDescriptions());
		headphoneSpinner.setAdapter(headphoneProfiles);
		headphoneSpinner.setOnItemSelectedListener(this);
		
		list = new ProfileList("BGV_Profiles/Speakers");
		speakerProfiles = new ProfileAdapter(this, R.layout.bgv_profile_sp, list.getProfileNames(), list.getDescriptions());
		speakerSpinner.setAdapter(speakerProfiles);
		speakerSpinner.setOnItemSelectedListener(this);

		loadProfileSelections();
	}
	
	/**
	 * bluetooth, headphones, speakers 的三個 toggle button 與 監聽器
	 */
	public final void initOptionToggles()
	{
		bluetoothToggle = (ImageButton) findViewById(R.id.bluetooth_option_toggle_buton);
		bluetoothToggle.setOnClickListener(this);
		
		headphoneToggle = (ImageButton) findViewById(R.id.headphone_option_toggle_button);
		headphoneToggle.setOnClickListener(this);
		
		speakerToggle = (ImageButton) findViewById(R.id.speaker_option_toggle_button);
		speakerToggle.setOnClickListener(this);
	}
	
	/**
	 * BGV 的 on/off 按鈕, Hear toggle 按鈕, spinner 與 監聽器
	 * @param sfxState 是否已經打開 (從 prefs 讀到的)
	 */
	public final void initMainControls(boolean sfxState)
	{
		onOffButton = (ImageButton) findViewById(R.id.bgv_onoff_toggle_buton);
		onOffButton.setOnClickListener(this);
		onOffButton.setSelected(sfxState);
		
		plusButton = (Button)findViewById(R.id.plusoneclick);
		if (plusButton != null)
			plusButton.setOnClickListener(this);
		
		minusButton = (Button)findViewById(R.id.minusoneclick);
		if (minusButton != null)
			minusButton.setOnClickListener(this);

		boolean state = prefs.getBoolean(MediaActions.getBgvHearKey(this), false);
		hearButton = (ImageButton)findViewById(R.id.bgv_hear_toggle_button);
		if (hearButton != null)
		{
			hearButton.setOnClickListener(this);
			hearButton.setSelected(state);
		}

		state = prefs.getBoolean(MediaActions.getBgvWideKey(this), false);
		wideButton = (ImageButton)findViewById(R.id.bgv_wide_toggle_button);
		if (wideButton != null)
		{
			wideButton.setOnClickListener(this);
			wideButton.setSelected(state);
		}
		hpButton = (ImageButton) findViewById(R.id.bgv_hp_toggle_button);
		if (hpButton != null) {
			hpButton.setOnClickListener(this);
		}
		
		// Read before the anonymous adapter so each collapsed HP spinner item can be given this
		// text size in getView.
		int textSize = getResources().getInteger(R.integer.bgv_spinner_text_size2);		
		hpSpinner = (Spinner) findViewById(R.id.bgv_hp_spinner);
		if (hpSpinner != null) {
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					R.layout.eq_preset_sp, getResources().getStringArray(
							R.array.bgv_hp_modes)) {
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					TextView text = (TextView) view;
					text.setTextSize(textSize);
					return view;
				}
			};
			dataAdapter.setDropDownViewResource(R.layout.sfx_spinner_dropdown_item);
			hpSpinner.setAdapter(dataAdapter);
			hpSpinner.setOnItemSelectedListener(this);
		}
		
		// 上面的 Stereo Wideness 的 Spinner
		wideSpinner = (Spinner)findViewById(R.id.bgv_wide_spinner);
		// Only the listener is attached here; the wide spinner gets no adapter in this method.
		if (wideSpinner != null)
			wideSpinner.setOnItemSelectedListener(this);

		findViewById(R.id.bgv_hp_layout).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Help 與 close 按鈕
	 */
	public final void initHelpAndCloseButtons()
	{
		Button helpButton = (Button) findViewById(R.id.help);
		if (helpButton != null) {
			helpButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					String s = getString(R.string.sfx_bgv_description);
					new AlertDialog.Builder(JpBGVSettingWnd.this)
							.setTitle(
									getString(R.string.sfx_bgv_name_short))
							.setMessage(s)
							.setNegativeButton(R.string.close, null).show();
				}

			});
		}

		ImageButton closeButton = (ImageButton) findViewById(R.id.close);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	
	/**
	 * The effect takes flags as ints: true becomes 1, false becomes 0.
	 */
	public final void saveFlag(String name, boolean value)
	{
		MediaActions.setSfxIntParam(this, name, value ? 1 : 0);
	}
	
	/**
	 * After the base class handles a profile change, reloads power, hear and wide from prefs, then
	 * reapplies enabled state and spinner selections so the screen matches the new profile.
	 */
	@Override
	public void showSfxProfileToast(int classId, int profileId){
		super.showSfxProfileToast(classId, profileId);
		boolean flag = prefs.getBoolean(MediaActions.getBgvOnKey(JpBGVSettingWnd.this), false);
		onOffButton.setSelected(flag);
		boolean h = prefs.getBoolean(MediaActions.getBgvHearKey(JpBGVSettingWnd.this), false);
		if (hearButton != null)
			hearButton.setSelected(h);

		boolean w = prefs.getBoolean(MediaActions.getBgvWideKey(this), false);
		if (wideButton != null)
			wideButton.setSelected(w);
		setControlsEnabled(flag);
		loadProfileSelections();
	}
	
	public final void saveInt(String name, int value)
	{
		MediaActions.setSfxIntParam(this, name, value);
	}
	
	/**
	 * Every profile goes under the single "BGV_Profile" parameter as "folder/name".
	 */
	public final void saveProfileName(String name)
	{
		MediaActions.setSfxStringParam(this, "BGV_Profile", name);
	}
	
	/**
	 * Order matters: prefsEditor must exist before any handler commits, and the toggles, spinners
	 * and main controls must be found before setControlsEnabled dereferences them and calls
	 * applyProfile.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bgv_setting);

		prefsEditor = prefs.edit();
		
		ImageView logo = (ImageView) findViewById(R.id.sfx_logo);
		if (logo != null) {
			logo.setOnClickListener(this);
		}
		setupPurchaseButton();

		boolean flag = prefs.getBoolean(MediaActions.getBgvOnKey(this), false);
		
		initOptionToggles();
		initProfileSpinners();
		initMainControls(flag);
		// Also dims controls and lights the active output's toggle without saving anything.
		setControlsEnabled(flag);
		initHelpAndCloseButtons();
		
		Logger.registerReceiver(this, flagReceiver, new IntentFilter(
				"com.selneria.jetaudioplut.bgvInAppChanged"));

		// Ad views are set up only in portrait orientation.
		if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
			initAdViews();
		}
		applyWindowSettings();
		applyBarColors();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs the registration made in onCreate.
		Logger.unregisterReceiver(this, flagReceiver);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onClick(View v)
	{
		// 目前使用中的那個 profile
		int curProfile = prefs.getInt(MediaActions.getBgvOutputKey(JpBGVSettingWnd.this), 0);
		
		switch (v.getId())
		{
		case R.id.sfx_logo:
			Uri uri = Uri.parse(getInfoUrl());
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			break;
			
		case R.id.btnPurchase:
			onPurchaseClicked(true);
			break;
			
		case R.id.bluetooth_option_toggle_buton:
			applyProfile(2, true);
			break;
			
		case R.id.headphone_option_toggle_button:
			applyProfile(0, true);
			break;
			
		case R.id.speaker_option_toggle_button:
			applyProfile(1, true);
			break;
			
		case R.id.plusoneclick:
			stepProfile(1);
			break;
			
		case R.id.minusoneclick:
			stepProfile(-1);
			break;
			
		case R.id.bgv_hear_toggle_button:
		{
			boolean alive = !hearButton.isSelected();
			hearButton.setSelected(alive);
			prefsEditor.putBoolean(MediaActions.getBgvHearKey(this), alive);
			prefsEditor.commit();
			// Prefs are committed before the effect is told, so a rebuild of the screen reads the
			// new value.
			saveFlag("BGV_HEAR_Flag", alive);
			break;
		}
		
		case R.id.bgv_onoff_toggle_buton:
		{
			boolean alive = !onOffButton.isSelected();
			onOffButton.setSelected(alive);
			prefsEditor.putBoolean(MediaActions.getBgvOnKey(this), alive);
			prefsEditor.commit();
			// When turning on, the current output's profile and HP settings are pushed first,
			// before the BGV_Flag that switches the effect on.
			if (alive)
				applyProfile(curProfile, true);		// 如果是打開時, 先寫入目前的模式 對應的 profile 與 HP
			
			saveFlag("BGV_Flag", alive);
			setControlsEnabled(alive);
			break;
		}

		case R.id.bgv_hp_toggle_button:
		{
			boolean alive = !hpButton.isSelected();
			hpButton.setSelected(alive);
			// The HP flag is saved under the current output's key, while the wide flag below is a
			// single global key.
			prefsEditor.putBoolean(MediaActions.getBgvHpFlagKey(this, curProfile), alive);
			prefsEditor.commit();
			
			// Refreshes spinner dimming from the values just committed; it reads prefs, not the
			// buttons.
			updateHpSpinnerState(curProfile);
			saveFlag("BGV_HP_Flag", alive);
			break;
		}
		
		case R.id.bgv_wide_toggle_button:
		{	
			boolean alive = !wideButton.isSelected();
			wideButton.setSelected(alive);
			prefsEditor.putBoolean(MediaActions.getBgvWideKey(JpBGVSettingWnd.this), alive);
			prefsEditor.commit();
			
			updateHpSpinnerState(curProfile);
			
			saveFlag("BGV_WIDE_Flag", alive);
			break;
		}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id)
	{
		// The single commit after the switch covers the writes of every case.
		switch (parent.getId())
		{
		case R.id.headphone_option_spinner:
			// The preset name is always stored for next time; it is only sent to the effect when
			// that output's toggle is lit, which applyProfile allows only while power is on.
			prefsEditor.putString(MediaActions.getBgvHeadphonePresetKey(JpBGVSettingWnd.this), headphoneProfiles.getItemName(position));
			headphoneProfiles.setSelectedIndex(position);
			
			if (headphoneToggle.isSelected()) {
				// The confirming toast appears only in debug builds.
				if (FeatureFlags.isDebug()) {
					Toast.makeText(JpBGVSettingWnd.this,
							headphoneProfiles.getItemName(position) + " is set", Toast.LENGTH_SHORT)
							.show();
				}
				saveProfileName("Headphones/" + headphoneProfiles.getItemName(position));
			}
			break;
			
		case R.id.speaker_option_spinner:
			prefsEditor.putString(MediaActions.getBgvSpeakerPresetKey(JpBGVSettingWnd.this), speakerProfiles.getItemName(position));
			speakerProfiles.setSelectedIndex(position);
			
			if (speakerToggle.isSelected()) {
				if (FeatureFlags.isDebug()) {
					Toast.makeText(JpBGVSettingWnd.this,
							speakerProfiles.getItemName(position) + " is set", Toast.LENGTH_SHORT)
							.show();
				}
				saveProfileName("Speakers/" + speakerProfiles.getItemName(position));
			}
			break;
			
		case R.id.bluetooth_option_spinner:
			prefsEditor.putString(MediaActions.getBgvBluetoothPresetKey(this),
					bluetoothProfiles.getItemName(position));
			bluetoothProfiles.setSelectedIndex(position);

			if (bluetoothToggle.isSelected()) {
				if (FeatureFlags.isDebug()) {
					Toast.makeText(JpBGVSettingWnd.this,
							bluetoothProfiles.getItemName(position) + " is set", Toast.LENGTH_SHORT)
							.show();
				}
				saveProfileName("Bluetooth/" + bluetoothProfiles.getItemName(position));
			}
			break;
			
		case R.id.bgv_hp_spinner:
			int curProfile = prefs.getInt(MediaActions.getBgvOutputKey(this), 0);
			// The mode is stored per output and pushed to the effect at once, whether or not HP is
			// on.
			prefsEditor.putInt(MediaActions.getBgvHpModeKey(this, curProfile), position);
			saveInt("BGV_HP_Mode", position);
			break;

		case R.id.bgv_wide_spinner:
			prefsEditor.putInt("BGV_WIDE_Mode", position);
			// Spinner position maps to an even effect value: position 0 gives 2, position 3 gives
			// 8.
			saveInt("BGV_WIDE_Value", (position * 2) + 2);
			break;
		}
		prefsEditor.commit();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0)
	{
	}
	
	/**
	 * Runs on every resume but does anything only while the stored counter is below 1. It builds a
	 * hint (only if the formatted warning text contains "CPU usage") and, when not purchased, a
	 * trial message with 30. The dialog appears only if the message is not empty.
	 */
	public final void showWarningIfNeeded() {
		int iWarnCounter = prefs.getInt("Bgv_WarningMsgCounter", 0);
		
		if (iWarnCounter < 1) {
			String inappMsg;
			String killExe = String.format(
					getString(R.string.cpu_usage_warning),
					getString(R.string.sfx_bgv_name));
			if (PermissionUtils.isPurchased()) {
				inappMsg = "";
			} else {
				inappMsg = String.format(
						getString(R.string.inapp_msg_try_free), 30,
						getString(R.string.sfx_bgv_name));
			}
			
			String msg = "";
			if (killExe.contains("CPU usage"))
				msg += "Push the B button to enhance your audio.";
			
			if (!TextUtils.isEmpty(inappMsg)) {
				if (!TextUtils.isEmpty(msg)) {
					msg += "\n\n";
					msg += inappMsg;
				} else {
					msg = inappMsg;
				}
			}
			if (!TextUtils.isEmpty(msg)) {
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.sfx_bgv_name_short))
						.setMessage(msg)
						.setNegativeButton(getString(R.string.close), null)
						.show();
			}
			// The counter is raised even when no dialog was shown, so the check passes only once.
			prefsEditor.putInt("Bgv_WarningMsgCounter", iWarnCounter + 1);
			prefsEditor.commit();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		showWarningIfNeeded();
	}

	
	
	/**
	 * 根據 Power按鈕 的開/關來 enable/disable 各按鈕,
	 * 並依目前的 profile 更新 spinner 的淡化狀態
	 */
	public final void setControlsEnabled(boolean enabled) {
		bluetoothToggle.setEnabled(enabled);
		headphoneToggle.setEnabled(enabled);
		speakerToggle.setEnabled(enabled);

		if (plusButton != null)
			plusButton.setEnabled(enabled);

		if (minusButton != null)
			minusButton.setEnabled(enabled);

		if (hpButton != null)
			hpButton.setEnabled(enabled);

		if (wideButton != null)
			wideButton.setEnabled(enabled);

		int curProfile = prefs.getInt(MediaActions.getBgvOutputKey(this), 0);		
		updateHpSpinnerState(curProfile);

		// Passes doSave false, so only the toggles and spinners are redrawn and nothing is sent to
		// the effect.
		applyProfile(curProfile, false);
	}

	/**
	 * 依 BGV 與 HP / Stereo Wide 的開關, 更新 HP spinner 與 Stereo Wide spinner 的淡化狀態
	 */
	public final void updateHpSpinnerState(int curProfile)
	{
		boolean mainOn = prefs.getBoolean(MediaActions.getBgvOnKey(this), false);
		
		boolean wideOn = prefs.getBoolean(MediaActions.getBgvWideKey(this), false);
		
		boolean hpOn = prefs.getBoolean(MediaActions.getBgvHpFlagKey(this, curProfile), false);
		
		if (hpSpinner != null)
			setViewFaded(hpSpinner, mainOn && hpOn);

		if (wideSpinner != null)
			setViewFaded(wideSpinner, mainOn && wideOn);
	}
	
	/** 把 view 設為全亮 (true) 或半透明 (false) */
	public final void setViewFaded(View view, boolean backward) {
		if (backward) {
			if (AppSettings.supportsViewAlpha()) {
				view.setAlpha(1.0f);
			} else {
				AlphaAnimation anim = new AlphaAnimation(1f, 1f);
				anim.setDuration(0);
				anim.setFillAfter(true);
				view.startAnimation(anim);
			}
		} else {
			if (AppSettings.supportsViewAlpha()) {
				view.setAlpha(0.5f);
			} else {
				AlphaAnimation anim = new AlphaAnimation(0.5f, 0.5f);
				anim.setDuration(0);
				anim.setFillAfter(true);
				view.startAnimation(anim);
			}
		}
	}
}
