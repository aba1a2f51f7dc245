package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

/**
 * The accent colour presets and the browser's accent colour (preference "browser_accent_color2"),
 * plus two colour steps used by the album art backgrounds.
 */
public class ColorUtils {

    /** Main colour of each preset; the last one stands for "album art colour". */
    private static final int[] PRESETS = {
            0xfff44336, 0xffe91e63, 0xff9c27b0, 0xff3f51b5, 0xff9e9e9e, 0xff2196f3,
            0xff03a9f4, 0xff00bcd4, 0xff009688, 0xff4caf50, 0xff8bc34a, 0xffcddc39,
            0xffffc107, 0xffff9800, 0xffff5722, 0xff795548, 0xff607d8b };

    /** Index of the grey preset. */
    static final int GRAY = 4;

    /**
     * accentColors[preset][0] on dark themes, [preset][1] on light themes; each holds the main,
     * the pressed and the thumb colour.
     */
    public static final int[][][] accentColors = new int[PRESETS.length][][];

    static {
        for (int i = 0; i < PRESETS.length; i++) {
            int c = PRESETS[i];
            int onLight = shade(c, -0.15f);
            accentColors[i] = new int[][] {
                    { c, shade(c, -0.3f), shade(c, 0.3f) },
                    { onLight, shade(c, -0.45f), onLight } };
        }
    }

    /** Browser accent preset; -1 until read from the preferences. */
    private static int accentIndex = -1;

    /** Sets the browser accent preset; -1 reads the preference again at the next use. */
    public static void applyAccentColor(int index) {
        accentIndex = index;
    }

    static int readIndex(Context context, String key) {
        int last = accentColors.length - 1;
        if (context == null) {
            return last;
        }
        try {
            String value = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(key, Integer.toString(last));
            return Math.max(0, Math.min(last, Integer.parseInt(value)));
        } catch (NumberFormatException e) {
            return last;
        }
    }

    /** The browser accent colours for the current theme ([0] main, [1] pressed, [2] thumb). */
    public static int[] getAccentColors(Context context) {
        if (accentIndex < 0 && context != null) {
            accentIndex = readIndex(context, "browser_accent_color2");
        }
        int index = accentIndex < 0 ? accentColors.length - 1 : accentIndex;
        return accentColors[index][ThemeUtils.isLightTheme() ? 1 : 0];
    }

    /** The colour with its brightness scaled by factor. */
    public static int dim(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.max(0, Math.min(1, hsv[2] * factor));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** The colour moved towards white (amount > 0) or black (amount < 0) by |amount|. */
    public static int shade(int color, float amount) {
        int target = amount < 0 ? 0 : 255;
        float a = Math.abs(amount);
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) + (target - Color.red(color)) * a),
                Math.round(Color.green(color) + (target - Color.green(color)) * a),
                Math.round(Color.blue(color) + (target - Color.blue(color)) * a));
    }
}
