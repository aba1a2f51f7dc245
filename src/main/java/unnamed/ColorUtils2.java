package unnamed;

import android.graphics.Color;

/**
 * Colour arithmetic on ARGB ints: alpha, compositing and HSV/HSL adjustments.
 */
public class ColorUtils2 {

    /** The colour with its alpha replaced (0-255). */
    public static int withAlpha(int color, int alpha) {
        return (color & 0x00ffffff) | (Math.max(0, Math.min(255, alpha)) << 24);
    }

    /** The colour with delta added to its alpha, kept within 0-255. */
    public static int offsetAlpha(int color, int delta) {
        return withAlpha(color, Color.alpha(color) + delta);
    }

    /** overlay drawn over base (source-over); the result is opaque when base is. */
    public static int blend(int base, int overlay) {
        float a = Color.alpha(overlay) / 255f;
        int r = Math.round(Color.red(overlay) * a + Color.red(base) * (1 - a));
        int g = Math.round(Color.green(overlay) * a + Color.green(base) * (1 - a));
        int b = Math.round(Color.blue(overlay) * a + Color.blue(base) * (1 - a));
        int alpha = Math.round(255 * (a + Color.alpha(base) / 255f * (1 - a)));
        return Color.argb(alpha, r, g, b);
    }

    /** The colour with its HSV saturation set to saturation (0-1). */
    public static int adjustSaturation(int color, float saturation) {
        return setHsv(color, 1, saturation);
    }

    /** The colour with its HSV value (brightness) set to value (0-1). */
    public static int adjustBrightness(int color, float value) {
        return setHsv(color, 2, value);
    }

    /** The colour with its brightness lowered to at most max. */
    public static int clampBrightness(int color, float max) {
        float[] hsv = toHsv(color);
        return setHsv(color, 2, Math.min(hsv[2], max));
    }

    /** The colour with delta added to its brightness. */
    public static int shiftBrightness(int color, float delta) {
        float[] hsv = toHsv(color);
        return setHsv(color, 2, hsv[2] + delta);
    }

    /** The colour with its HSL lightness set to lightness (0-1), hue and HSL saturation kept. */
    public static int adjustLightness(int color, float lightness) {
        float[] hsv = toHsv(color);
        float l = hsv[2] * (1 - hsv[1] / 2);
        float m = Math.min(l, 1 - l);
        float sl = m == 0 ? 0 : (hsv[2] - l) / m;
        l = Math.max(0, Math.min(1, lightness));
        float v = l + sl * Math.min(l, 1 - l);
        hsv[1] = v == 0 ? 0 : 2 * (1 - l / v);
        hsv[2] = v;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** Whether the colour is light (perceived luminance above one half). */
    public static boolean isLightColor(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 > 0.5;
    }

    private static float[] toHsv(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv;
    }

    private static int setHsv(int color, int index, float value) {
        float[] hsv = toHsv(color);
        hsv[index] = Math.max(0, Math.min(1, value));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
