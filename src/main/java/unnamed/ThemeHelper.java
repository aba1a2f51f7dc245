package unnamed;

import android.content.Context;

/**
 * Dialog themes that follow the browser theme.
 */
public class ThemeHelper {

    public static int getDialogTheme(Context context) {
        return ThemeUtils.isLightTheme() ? android.R.style.Theme_DeviceDefault_Light_Dialog
                : android.R.style.Theme_DeviceDefault_Dialog;
    }
}
