package unnamed;

import android.app.Activity;

import com.selneria.jetaudioplut.R;

/** Licences of the libraries the program carries. */
public class LegalDialog extends AboutDialog {

    public LegalDialog(Activity activity) {
        super(activity, R.string.legal_title, R.string.legal_info, false);
    }
}
