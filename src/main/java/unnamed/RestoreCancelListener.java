/*
 * The cancel button handler of the restore progress dialog: it sets the owning RestoreTask's
 * cancelled flag, which the parsing loop checks, and disables the button.
 */
package unnamed;

import android.content.DialogInterface;

public class RestoreCancelListener implements DialogInterface.OnClickListener {

    public final RestoreTask owner;

    public RestoreCancelListener(RestoreTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {
        owner.cancelled = true;

        owner.progressDialog.getButton( DialogInterface.BUTTON_NEGATIVE ).setEnabled(false);
    }
}
