/*
 * Callback told whether a drawable load succeeded or failed, with a Drawable in each case.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public interface DrawableCallback {
    public void onDrawableLoaded(Drawable drawable);
    public void onDrawableFailed(Drawable drawable);
}
