package unnamed;

import android.app.Activity;

import com.selneria.jetaudioplut.R;

/** Credits: the people and projects the program owes thanks to. */
public class ThanksToDialog extends AboutDialog {

    public ThanksToDialog(Activity activity) {
        super(activity, R.string.thanks_to_title, R.string.thanks_to_info, false);
    }
}
