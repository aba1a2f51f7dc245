/*
 * Reads the stored setting when show is called and builds the dialog's views in code. It maps
 * slider positions to stored values with value = min + progress * step. Every slider move goes
 * through save, which writes the preference and refreshes the label, and then the listener gets
 * the old and new values. Call the setters before show, because show reads max, min, step and the
 * other fields only while it builds the views. The fields are public, so direct writes skip the
 * setters' checks.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selneria.jetaudio.MediaActions;

/**
 * A slider dialog over one int setting. The stored value runs from min to min + max in steps of
 * step; it is shown minus displayOffset, followed by the unit. Each move is saved at once and told
 * to the listener; the reset button puts back the default.
 */
public class SeekBarDialog implements SeekBar.OnSeekBarChangeListener {
    public interface OnValueListener {
        void onTrackingStarted(int prev, int progress);

        void onProgressChanged(int prev, int progress);

        void onTrackingStopped(int prev, int progress);
    }

    public Context context;
    public String title;
    public String prefKey;
    public OnValueListener listener;
    public SharedPreferences prefs;
    /**
     * max is the width of the range, not its top value. The slider has max / step positions: with
     * max 100 and step 3, the highest stored value is min + 99.
     */
    public int max = 100, min = 0, step = 1, defaultValue = 0, displayOffset = 0;
    public boolean showValue;
    public String unit = "", unitSeparator = "";
    public String message;
    public String resetButtonText;
    public int value;
    public TextView valueView;
    public SeekBar seekBar;

    public SeekBarDialog(Context context, String title, String prefKey, OnValueListener listener) {
        this.context = context;
        this.title = title;
        this.prefKey = prefKey;
        this.listener = listener;
        this.prefs = MediaActions.getPreferences(context);
    }

    public SeekBarDialog setMax(int max) { this.max = max; return this; }

    public SeekBarDialog setMin(int min) { this.min = min; return this; }

    /**
     * Steps below 1 are raised to 1, so the divisions in show never divide by zero.
     */
    public SeekBarDialog setStep(int step) { this.step = Math.max(step, 1); return this; }

    public SeekBarDialog setDefaultValue(int value) { this.defaultValue = value; return this; }

    public SeekBarDialog setDisplayOffset(int offset) { this.displayOffset = offset; return this; }

    public SeekBarDialog setShowValue(boolean show) { this.showValue = show; return this; }

    public SeekBarDialog setUnit(String unit, String separator) { this.unit = unit; this.unitSeparator = separator; return this; }

    public SeekBarDialog setMessage(String message) { this.message = message; return this; }

    public SeekBarDialog setResetButtonText(String text) { this.resetButtonText = text; return this; }

    public void show() {
        // The value is read again each time the dialog opens; if the key is absent, defaultValue
        // is used.
        value = prefs.getInt(prefKey, defaultValue);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        if (message != null) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            layout.addView(messageView);
        }
        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setVisibility(showValue ? TextView.VISIBLE : TextView.GONE);
        layout.addView(valueView);
        seekBar = new SeekBar(context);
        seekBar.setMax(max / step);
        seekBar.setProgress((value - min) / step);
        // The listener is attached only after setProgress, so the initial position does not
        // trigger save. Integer division also means that with min 10, step 5 and a stored 23,
        // progress is 2 while value stays 23 until the slider moves.
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar);
        // showValue needs valueView, which exists only after the lines above have built it.
        showValue();
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setView(layout)
                .setPositiveButton(android.R.string.ok, null);
        if (resetButtonText != null) {
            builder.setNeutralButton(resetButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    int prev = value;
                    // Reset reports prev and the default value as a stopped-tracking event, the
                    // same signal the listener gets when a drag ends.
                    save(defaultValue);
                    listener.onTrackingStopped(prev, value);
                }
            });
        }
        builder.show();
    }

    public void showValue() {
        // The label shows value minus displayOffset. For example, a stored 5 with offset 10,
        // separator " " and unit "dB" reads "-5 dB".
        valueView.setText((value - displayOffset) + unitSeparator + unit);
    }

    public void save(int newValue) {
        value = newValue;
        // commit writes synchronously on the calling thread, so every slider step waits for the
        // preference write.
        prefs.edit().putInt(prefKey, value).commit();
        // save can run before show has built the label; in that case only the preference is
        // written.
        if (valueView != null) showValue();
    }

    public void onStartTrackingTouch(SeekBar bar) {
        // The start and stop callbacks report the current value as both prev and progress; only
        // onProgressChanged carries an actual change.
        listener.onTrackingStarted(value, value);
    }

    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        int prev = value;
        // fromUser is not checked, so changes made by code are saved and reported just like the
        // user's moves.
        save(min + progress * step);
        listener.onProgressChanged(prev, value);
    }

    public void onStopTrackingTouch(SeekBar bar) {
        listener.onTrackingStopped(value, value);
    }
}
