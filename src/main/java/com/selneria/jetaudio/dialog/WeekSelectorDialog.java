/*
 * Shows a cyclic wheel for picking a number of weeks and stores it as an int preference chosen by
 * the "playlist_id" extra. Ids -1, -10 and -11 each have their own preference key; other ids store
 * nothing but still get RESULT_OK. Stored values are wheel positions plus one. Only the -11 list
 * gets an extra final entry, which is stored as 0.
 */
package com.selneria.jetaudio.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selneria.jetaudio.Activity_Root;
import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.ui_component.WheelPicker.WheelPicker;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.ThemeUtils;

public class WeekSelectorDialog extends Activity_Root
{
    public long playlistId;
    public WheelPicker weekWheel;

    public View.OnClickListener setClickListener = new View.OnClickListener()
    {
        public void onClick(View view) {
            // Turns the position back into a stored value; for example, position 1 stores 2.
            int selected = weekWheel.getCurrentItemPosition()+1;

            // Position 12, the thirteenth entry, is stored as 0.
            if (selected==13)
                selected = 0;

            if (playlistId == -1)
                MediaActions.putIntPreference(WeekSelectorDialog.this, "numweeks", selected);
            else if (playlistId == -10) /* recently played */
                MediaActions.putIntPreference(WeekSelectorDialog.this, "numweeks_recently_played", selected);
            else if (playlistId == -11) /* most played */
                MediaActions.putIntPreference(WeekSelectorDialog.this, "numweeks_most_played", selected);

            // The id is echoed back so the caller knows which list to refresh.
            Intent intent = new Intent();
            intent.putExtra("playlist_id", playlistId);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    public void onCreate(Bundle instanceState)
    {
    	ThemeUtils.applyTheme(this);
        super.onCreate(instanceState);
        setContentView(R.layout.weekpicker);
        
        weekWheel = (WheelPicker)findViewById(R.id.weeks_wheel);
        // Stays 1 for ids without a preference key, so they start at position 0 after the
        // decrement.
        int initValue = 1;
        
        if (instanceState != null)
        {
            // The saved value is already a wheel position, so it is not decremented.
            initValue = instanceState.getInt("numweeks", 0);
            playlistId = instanceState.getLong("playlist_id", -99);
        }
        else
        {
            playlistId = getIntent().getLongExtra("playlist_id", -99);

            if (playlistId == -1)
                initValue = MediaActions.getIntPref(this, "numweeks", 2);
            else if (playlistId == -10) /* recently played */
                initValue = MediaActions.getIntPref(this, "numweeks_recently_played", 2);
            else if (playlistId == -11) /* most played */
                initValue = MediaActions.getIntPref(this, "numweeks_most_played", 0);

            // Turns the stored value into a position: a stored 2 becomes position 1, and a stored
            // 0 becomes -1.
            --initValue;
        }

        String options[] = getResources().getStringArray(R.array.weeklist);
        // Only the most-played list gets the extra final entry, so only it can select the position
        // that stores 0.
        if (playlistId == -11) /* most played */
        {
            ArrayList<String> optionsList = new ArrayList<String>(Arrays.asList(options));
            optionsList.add("\u221E"); /* infinity symbol */
            options = optionsList.toArray(new String[optionsList.size()]);
        }
        // A stored 0 (the infinity entry, "most played" only) is the last position.
        if (initValue < 0)
            initValue = options.length - 1;
        weekWheel.setData(Arrays.asList(options));
        weekWheel.setCyclic(true);   // set infinite looping
        // The position is set after setData so it refers to the loaded options.
        weekWheel.setSelectedItemPosition(initValue, false);
        
        ((Button)findViewById(R.id.set)).setOnClickListener(setClickListener);

        ((Button)findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view) {
            	setResult(RESULT_CANCELED);
                finish();
            }
        });

        setTitle(R.string.weekpicker_title);
    }
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outcicle)
    {
        super.onSaveInstanceState(outcicle);
        // Saves the raw position, matching what the restore path in onCreate expects.
        outcicle.putInt("numweeks", weekWheel.getCurrentItemPosition());
        outcicle.putLong("playlist_id", playlistId);
    }
}
