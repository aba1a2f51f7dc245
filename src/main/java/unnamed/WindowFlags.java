package unnamed;

import android.view.WindowManager;

/** Adds a WindowManager.LayoutParams flag to a window's attributes. */
public class WindowFlags {
    public static void applyFlag(WindowManager.LayoutParams params, int flag) {
        params.flags |= flag;
    }
}
