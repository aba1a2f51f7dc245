package com.selneria.jetaudio.ui_component;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Settings entry with a slider under its title, storing an int from 0 to android:max (100 if
 * not given) under its key. The value is saved when the finger leaves the slider; the
 * settings screens then rewrite the title with the new value from their preference listener.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private final int max;
    private int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        max = attrs != null ? attrs.getAttributeIntValue(ANDROID_NS, "max", 100) : 100;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View row = super.onCreateView(parent);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(row);
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setId(android.R.id.progress);
        int pad = row.getPaddingLeft();
        seekBar.setPadding(pad, 0, pad, pad / 2);
        layout.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // read again on every bind: a screen may give the entry another key (the pan setting)
        value = getPersistedInt(value);
        SeekBar seekBar = (SeekBar) view.findViewById(android.R.id.progress);
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(max);
        seekBar.setProgress(value);
        seekBar.setEnabled(isEnabled());
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
        if (!restorePersistedValue) {
            persistInt(value);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        if (progress != value && callChangeListener(progress)) {
            value = progress;
            persistInt(progress);
        } else {
            seekBar.setProgress(value);
        }
    }
}
