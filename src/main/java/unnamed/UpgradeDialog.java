package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.selneria.jetaudioplut.R;

/** Upsell dialog shown in place of a feature that is in the paid edition only. */
public class UpgradeDialog extends AlertDialog {
    public UpgradeDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.feature_for_plus_only));
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);
    }
}
