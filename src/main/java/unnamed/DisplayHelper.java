package unnamed;

import android.app.Activity;
import android.os.Build;

/** Whether the player shows in a split or free-form window; read again each time its art is laid out. */
public class DisplayHelper {
    public static boolean active;

    public static void refresh(Activity activity, Object unused) {
        active = Build.VERSION.SDK_INT >= 24 && activity.isInMultiWindowMode();
    }

    public static boolean isActive() {
        return active;
    }
}
