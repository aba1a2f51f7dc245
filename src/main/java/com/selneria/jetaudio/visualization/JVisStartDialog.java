/*
 * Settings dialog for starting the visualizer: the user picks a preset on a wheel, a screen-off
 * mode, an auto-change option and fullscreen, with values loaded from the inherited prefs. It
 * plugs into the SFX settings window base by supplying plugin names, a purchase key and purchase
 * state. The purchase layout is hidden when the full-version flag or the purchase check holds.
 * onCreate applies the theme, reads the text color, inflates the layout and calls setupViews.
 * onClick saves everything on Start and ends with RESULT_OK, RESULT_FIRST_USER + 1 on Stop, or the
 * default canceled result on Cancel.
 */
package com.selneria.jetaudio.visualization;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.SFX.JpSfxSettingWnd_Base;
import com.selneria.jetaudio.ui_component.WheelPicker.WheelPicker;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;

import unnamed.FeatureFlags;
import unnamed.PermissionUtils;
import unnamed.StyleableIds;
import unnamed.ThemeUtils;
import unnamed.VisualizerPresets;

public class JVisStartDialog
       extends JpSfxSettingWnd_Base
       implements AdapterView.OnItemSelectedListener
{	
	public WheelPicker modesWheel;
	public CheckBox fullscreenCheckBox;
	public Button cancelButton;
	public Button startButton;
	public Button stopButton;
	public Spinner screenModeSpinner;
	public Spinner autoChangeSpinner;
	public SharedPreferences.Editor prefsEditor;
	
	public int textColor;
	
	/**
	 * Read and then cleared to null in every onCreate, so a non-null value affects only the next
	 * creation: it triggers an SFX state refresh and sets the title from a resource.
	 */
	public static Activity sourceActivity;
	
	@Override
	public String getPluginName()
	{
		return getString(R.string.visualization);
	}
    
	@Override
    public String getPluginShortName()
    {
        return getString(R.string.visualization);
    }
	

	@Override
	public String getPurchaseKey()
	{
		return PermissionUtils.visualizationProductId;
	}
    
    @Override
    public String getInfoUrl()
    {
    	return "";
    }
	
    @Override
    public boolean isPurchased()
    {
        return PermissionUtils.isVisualizationPurchased();
    }
    
    @Override
    public void showPurchaseAvailable()
    {
        super.showPurchaseAvailable();
        try
        {
            // The not-purchased message is filled in only in portrait; in landscape only the base
            // class handling applies.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
            	purchaseMessageView.setVisibility(View.VISIBLE);

                String message = String.format(getResources().getString(R.string.inapp_msg_not_purchased),getResources().getString(R.string.visualization));
                purchaseMessageView.setText(message);
            }
        }
        catch (Exception e)
        {
        }
    }
    
	@Override
    public void showPurchased()
    {
        super.showPurchased();
        try
        {
            findViewById(R.id.purchase_layout).setVisibility(View.GONE);
        }
        catch (Exception e)
        {
        }
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState)
	{		
		// The theme is applied before super.onCreate and setContentView so that inflated views use
		// it; a missing extra counts as false.
		ThemeUtils.applyTheme(this, getIntent().getBooleanExtra("isLightTheme", false));
		
		super.onCreate(savedInstanceState);

        try
        {
        	TypedArray typedArray = this.getTheme().obtainStyledAttributes(StyleableIds.themeAttributes);
            
            // Reads the color at index 17 of StyleableIds.themeAttributes, falling back to
            // 0xff808080. If obtaining the attributes throws, textColor stays 0. recycle releases
            // the TypedArray.
            textColor = typedArray.getColor(17, 0xff808080);
            
            typedArray.recycle();
        }
        catch (Exception e){}
	
        if(sourceActivity != null)
        {
		    //pre-load sfx state
		    MediaActions.refreshSfxState(this);		
        }
		
	    setContentView(R.layout.vis_start);
	    
	    if(sourceActivity != null)
	    {
	        setTitleFromResource(R.string.visualization);
	    }
	    sourceActivity = null;

	    // prefs comes from the base class; the editor is kept so onClick can write all four
	    // settings and commit them together.
	    prefsEditor = prefs.edit();
	    
	    setupPurchaseButton();
	    if (FeatureFlags.isFullVersion()) {
            showPurchased();
        }
	    
	    setTitle(R.string.visualization);
		
		setupViews();

		// Stop is enabled only when the caller passes vis_flag as true.
		if(getIntent().getBooleanExtra("vis_flag", false) == false)
		{
			stopButton.setEnabled(false);
		}
		
		if(PermissionUtils.isVisualizationPurchased())
        {
        	findViewById(R.id.purchase_layout).setVisibility(View.GONE);
        }
    }
	
	/**
	 * Each of the four blocks has its own try, so a missing view or a non-numeric saved pref in
	 * one block still lets the others set up.
	 */
	public final void setupViews()
	{
	    try
	    {
	        modesWheel = (WheelPicker) findViewById(R.id.vis_modes_wheel);
	        
	        ArrayList<String> list = new ArrayList<String>();
	        
            // Titles are added in preset index order, so a wheel position equals a preset index;
            // that is how the saved mode is restored and how Start stores it.
            for(int i = 0; i < VisualizerPresets.getPresetCount(); i++)
            {
                list.add(VisualizerPresets.getTitle(i));
            }
            
            modesWheel.setData(list);
            
            // The listener does nothing; the selection is only read when Start is pressed.
            modesWheel.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position)
            {
            }
            });
        
	        
	        int mode = VisualizerPresets.getSavedMode(this);	        	        

	        modesWheel.setSelectedItemPosition(mode, false);
	        	       
	        cancelButton = (Button)findViewById(R.id.cancel);
	        cancelButton.setOnClickListener(this);

	        startButton = (Button)findViewById(R.id.start);
	        startButton.setOnClickListener(this);
	        
		    stopButton = (Button)findViewById(R.id.stop);
		    stopButton.setOnClickListener(this);
	        
	    }
	    catch(Exception e){}
	    
		try
		{
		    screenModeSpinner = (Spinner)findViewById(R.id.vis_screen_mode_spinner);
	        
			// getView styles the closed spinner's text at size 16 in the theme text color, and
			// getDropDownView left-aligns the rows. Both casts rely on each row view being a
			// TextView.
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.timer_preset_sp, MediaActions.getScreenModeEntries(this))
			{
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) 
				{
					View v = super.getDropDownView(position, convertView, parent);
					
					((TextView)v).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					
					return v;
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) 
				{
					View v = super.getView(position, convertView, parent);
					
					((TextView)v).setTextSize(16.0f);
					((TextView)v).setTextColor(textColor);
					
					return v;
				}				
				
			};
			adapter.setDropDownViewResource(R.layout.sfx_spinner_dropdown_item);
			screenModeSpinner.setAdapter(adapter);	
			
			// The mode is saved as a string and used directly as a position, so "2" selects the
			// third entry. A non-numeric value throws, the catch skips the rest of the block, and
			// the spinner then has no selection listener.
			int screenMode = Integer.valueOf(prefs.getString("display_autooff_mode", "0"));
            screenModeSpinner.setSelection(screenMode);
            screenModeSpinner.setOnItemSelectedListener(this);
		}
		catch(Exception e){}
		
		try
		{
		    autoChangeSpinner = (Spinner)findViewById(R.id.vis_auto_change_mode_spinner);
	        
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.timer_preset_sp, MediaActions.getAutoChangeEntries(this))
			{
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) 
				{
					View v = super.getDropDownView(position, convertView, parent);
					
					((TextView)v).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					
					return v;
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) 
				{
					View v = super.getView(position, convertView, parent);
					
					((TextView)v).setTextSize(16.0f);
					((TextView)v).setTextColor(textColor);
					
					return v;
				}
				
				
			};
			adapter.setDropDownViewResource(R.layout.sfx_spinner_dropdown_item);
			autoChangeSpinner.setAdapter(adapter);	
			
			int option = Integer.valueOf(prefs.getString("player_visualization_auto_change", "0"));
			autoChangeSpinner.setSelection(option);
			autoChangeSpinner.setOnItemSelectedListener(this);			
		}
		catch(Exception e){}	
		
		try
		{
		    fullscreenCheckBox = (CheckBox)findViewById(R.id.vis_fullscreen_checkbox);
			
			// The array needs at least three entries; otherwise the catch skips setting the
			// checkbox state, whose default is true.
			String[] albumartModes = getResources().getStringArray(R.array.albumart_mode_for_lockscreen_entries);
            
			fullscreenCheckBox.setText(albumartModes[2]); // fullscreen
			fullscreenCheckBox.setChecked(
					prefs.getBoolean("player_visualization_fullscreen", true)
					);
		}
		catch(Exception e){}
	}
	
	/**
	 * Spinner changes are ignored here; their positions are read only when Start is pressed.
	 */
	@Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
			
	}
	
	@Override
    public void onNothingSelected(AdapterView<?> parent)
	{
			
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.btnPurchase:
		    onPurchaseClicked(true);
		    break;
		case R.id.start:
		    // The wheel position is stored as an int, but the spinner positions are stored as
		    // strings, matching how setupViews reads each back.
		    int mode = modesWheel.getCurrentItemPosition();		    
			prefsEditor.putInt("playbackwindow_visualization_mode", mode);
			
			int changeModeOption = autoChangeSpinner.getSelectedItemPosition();
			prefsEditor.putString("player_visualization_auto_change", Integer.toString(changeModeOption));
			
			int screenModeOption = screenModeSpinner.getSelectedItemPosition();
            prefsEditor.putString("display_autooff_mode", Integer.toString(screenModeOption));
            
            prefsEditor.putBoolean("player_visualization_fullscreen", fullscreenCheckBox.isChecked());
            
            // The new screen mode is broadcast before the commit, and the commit writes the values
            // synchronously.
            MediaActions.sendIntBroadcast(this, "DisplayAutoOffModeChange", "DisplayAutoOffMode", screenModeOption);
            
            prefsEditor.commit();
            
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.cancel:
			finish();
			break;
		case R.id.stop:
		{
			// A custom result code, distinct from RESULT_OK and the canceled default, that signals
			// Stop without saving any settings.
			setResult(RESULT_FIRST_USER + 1);
			finish();
			break;
		}
		}
	}

}
