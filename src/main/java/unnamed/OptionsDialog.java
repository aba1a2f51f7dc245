/*
 * Builds the percentage choices from which, preselects the stored value, and on OK writes the
 * chosen percentage back under the same key as a decimal string.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.NumberPicker;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudioplut.R;

/**
 * Picks the speed of the player's slow (which 0, "speed_slow_option", 50..95 %) or fast (which 1,
 * "speed_fast_option", 105..200 %) button, in steps of 5; OK saves it. The player reloads its speed
 * buttons when the dialog closes.
 */
public class OptionsDialog extends AlertDialog implements DialogInterface.OnClickListener {
    public String prefKey;
    public int first;
    public NumberPicker picker;

    public OptionsDialog(Context context, int which) {
        super(context);
        SharedPreferences prefs = MediaActions.getPreferences(context);
        prefKey = which == 0 ? "speed_slow_option" : "speed_fast_option";
        first = which == 0 ? 50 : 105;
        // Ten labels for slow (50..95) and twenty for fast (105..200); label i reads first + i *
        // 5, so fast index 3 is "120%".
        String[] labels = new String[which == 0 ? 10 : 20];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = (first + i * 5) + "%";
        }
        picker = new NumberPicker(context);
        picker.setDisplayedValues(labels);
        picker.setMinValue(0);
        picker.setMaxValue(labels.length - 1);
        int current = Integer.valueOf(prefs.getString(prefKey, which == 0 ? "80" : "120"));
        // The stored percentage becomes an index, rounded down by integer division and clamped:
        // slow 82 gives (82 - 50) / 5 = 6, which is 80%; a stored 210 on fast gives 21, clamped to
        // 19.
        picker.setValue(Math.max(0, Math.min(labels.length - 1, (current - first) / 5)));
        setTitle(which == 0 ? R.string.speed_slow_option_title : R.string.speed_fast_option_title);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    public void onClick(DialogInterface dialog, int button) {
        // The index maps back with the same first and step, so fast index 3 stores "120"; commit
        // writes synchronously.
        MediaActions.getPreferences(getContext()).edit()
                .putString(prefKey, Integer.toString(first + picker.getValue() * 5)).commit();
    }
}
