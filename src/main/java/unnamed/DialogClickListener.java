/*
 * Dialog click listener that keeps a DialogHost reference; its onClick callback takes no action
 * for any button.
 */
package unnamed;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final DialogHost owner;

    public DialogClickListener(DialogHost owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
