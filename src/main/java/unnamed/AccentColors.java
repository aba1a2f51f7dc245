package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * The player's accent colour (preference "player_accent_color2", one of ColorUtils.accentColors)
 * as colours and tint lists for the player, the lock screen and the widgets.
 */
public class AccentColors {

    /** Player accent preset; -1 until read from the preferences. */
    private static int accentIndex = -1;

    /** Sets the player accent preset; -1 reads the preference again at the next use. */
    public static void applyPlayerAccentColor(int index) {
        accentIndex = index;
    }

    /** The preset stored in the preferences. */
    public static int getSavedAccentIndex(Context context) {
        return ColorUtils.readIndex(context, "player_accent_color2");
    }

    /** The preset in use (read from the preferences when not known yet). */
    public static int getProgressStyleIndex(Context context) {
        if (accentIndex < 0) {
            accentIndex = getSavedAccentIndex(context);
        }
        return accentIndex;
    }

    public static boolean isEnabled() {
        return AppSettings.supportsAccentColors();
    }

    public static boolean isGrayTheme() {
        return accentIndex == ColorUtils.GRAY;
    }

    private static int[] colorsOf(int preset) {
        return ColorUtils.accentColors[preset][ColorPalette.isLightTheme() ? 1 : 0];
    }

    /** [0] main, [1] pressed, [2] thumb colour of the player accent. */
    public static int[] getColors(Context context) {
        return colorsOf(getProgressStyleIndex(context));
    }

    /** Buttons: the pressed colour while pressed, the main colour otherwise. */
    public static ColorStateList primaryTint(Context context) {
        int[] colors = getColors(context);
        return new ColorStateList(new int[][] { { android.R.attr.state_pressed }, new int[0] },
                new int[] { colors[1], colors[0] });
    }

    public static ColorStateList progressTint(Context context) {
        return ColorStateList.valueOf(getColors(context)[0]);
    }

    public static ColorStateList thumbTint(Context context) {
        return ColorStateList.valueOf(getColors(context)[2]);
    }

    /** The main colour of a given preset. */
    public static ColorStateList getTintList(Context context, int preset) {
        return ColorStateList.valueOf(colorsOf(preset)[0]);
    }
}
