package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * The framework progress dialog with show/dismiss calls that are safe when the owning Activity is
 * finishing or the dialog is not showing, and a second text for the item being worked on.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public interface OnCompleteListener {
        void onComplete();
    }

    public ProgressDialog(Context context) {
        super(context);
    }

    private boolean isOwnerGone() {
        Context context = getContext();
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity && ((Activity) context).isFinishing();
    }

    public void showDialog() {
        try {
            if (!isOwnerGone()) show();
        } catch (Exception ignored) {
        }
    }

    public void dismissDialog() {
        try {
            if (isShowing()) dismiss();
        } catch (Exception ignored) {
        }
    }

    /** Shows the name of the item being worked on. */
    public void setDetailText(String text) {
        setMessage(text);
    }

    /** The work is complete: closes the dialog, then runs the listener. */
    public void setOnCompleteListener(OnCompleteListener listener) {
        dismissDialog();
        listener.onComplete();
    }
}
