/*
 * Wraps Dialog with a themed constructor and a final pass-through to requestWindowFeature.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;

public class BaseDialog extends Dialog {
    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Window features must be requested before the content view is set.
     */
    public final boolean applyWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }
}
