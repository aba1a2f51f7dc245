package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

import com.selneria.jetaudioplut.R;

/**
 * The browser theme (preference "layout_theme_preferences": 0 dark, 1 light, 2 white, 3 black)
 * and the colours, backgrounds and icons of list rows that follow from it and from the accent.
 * Preferences are the app's settings file (the default one, which the settings screens write).
 */
public class ThemeUtils {

    private static final int[] BACKGROUNDS = { 0xff202020, 0xffe0e0e0, 0xfffafafa, 0xff000000 };

    private static int themeIndex = 0;
    private static boolean lightTheme = false;
    private static Context appContext;
    private static float density = Resources.getSystem().getDisplayMetrics().density;

    /**
     * Applies the browser theme from the preferences to the activity (its style and system bar
     * colours) and makes it the theme every list asks about.
     */
    public static void applyTheme(Activity activity) {
        appContext = activity.getApplicationContext();
        density = activity.getResources().getDisplayMetrics().density;
        try {
            themeIndex = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString("layout_theme_preferences", "0"));
        } catch (NumberFormatException e) {
            themeIndex = 0;
        }
        themeIndex = Math.max(0, Math.min(themeIndex, BACKGROUNDS.length - 1));
        lightTheme = themeIndex == 1 || themeIndex == 2;
        applyTheme(activity, lightTheme);
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.setStatusBarColor(getBackgroundColor());
            window.setNavigationBarColor(getBackgroundColor());
        }
        // the decor is left alone until the content makes it (setTheme may still follow)
        View decor = activity.getWindow().peekDecorView();
        if (Build.VERSION.SDK_INT >= 23 && decor != null) {
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(isLightTheme() ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /** Gives the activity the light or the dark style (screens opened with the caller's theme). */
    public static void applyTheme(Activity activity, boolean light) {
        activity.setTheme(light ? R.style.jetAudioTheme_Light_Title : R.style.jetAudioTheme_Title);
    }

    /** The browser theme is light. */
    public static boolean isLightTheme() {
        return lightTheme;
    }

    /** The activity's own theme is light (its primary text colour is dark). */
    public static boolean isLightTheme(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int textColor = a.getColor(0, Color.WHITE);
        a.recycle();
        return !ColorUtils2.isLightColor(textColor);
    }

    public static boolean isDarkTheme() {
        return !isLightTheme();
    }

    // --- colours ---

    public static int getAccentColor() {
        return ColorUtils.getAccentColors(appContext)[0];
    }

    public static int getBackgroundColor() {
        return BACKGROUNDS[themeIndex];
    }

    /** Opacity of the list background over a background picture. */
    public static int getBackgroundAlpha() {
        return 0xc0;
    }

    /** Accent shade laid over the background behind a background picture. */
    public static int getBackgroundTintColor() {
        return ColorUtils2.withAlpha(getAccentColor(), 0x30);
    }

    /** Contrast of a background picture: darkened under dark themes. */
    public static float getBackgroundBlendMode() {
        return isLightTheme() ? 1f : 0.6f;
    }

    /** Rows are see-through, so the list background (or picture) shows. */
    public static int getListItemBackgroundColor() {
        return Color.TRANSPARENT;
    }

    public static int getSecondaryTextColor() {
        return isLightTheme() ? 0xff707070 : 0xffa0a0a0;
    }

    public static int getButtonBackgroundColor() {
        return isLightTheme() ? 0x10000000 : 0x10ffffff;
    }

    public static int getIconColor() {
        return isLightTheme() ? 0xff505050 : 0xffd0d0d0;
    }

    public static int getSecondaryIconColor() {
        return ColorUtils2.withAlpha(getIconColor(), 0x80);
    }

    public static int getProgressColor() {
        return getAccentColor();
    }

    public static int getProgressBackgroundColor() {
        return isLightTheme() ? 0x20000000 : 0x20ffffff;
    }

    /** Number of the row that is playing (on the accent badge). */
    public static int getCurrentNumberTextColor() {
        return Color.WHITE;
    }

    public static int getNumberTextColor() {
        return getSecondaryTextColor();
    }

    // --- row backgrounds (a new drawable each time: a drawable belongs to one view) ---

    private static Drawable box(int fill, int stroke, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(radiusDp * density);
        if (stroke != 0) {
            d.setStroke(Math.max(1, Math.round(2 * density)), stroke);
        }
        return d;
    }

    /** Number badge of the row that is playing. */
    public static Drawable getCurrentNumberBackground() {
        return box(getAccentColor(), 0, 4);
    }

    /** Art of the row that is playing: framed in the accent colour. */
    public static Drawable getCurrentIconBackground() {
        return box(Color.TRANSPARENT, getAccentColor(), 0);
    }

    public static Drawable getIconBackground() {
        return box(Color.TRANSPARENT, isLightTheme() ? 0x20000000 : 0x20ffffff, 0);
    }

    /** Text area under the art of the grid cell that is playing. */
    public static Drawable getCurrentBackAreaBackground() {
        return box(ColorUtils2.withAlpha(getAccentColor(), 0x60), 0, 0);
    }

    public static Drawable getBackAreaBackground() {
        return box(ColorUtils2.withAlpha(getBackgroundColor(), 0xa0), 0, 0);
    }

    // --- icons (resource ids) ---

    /** Row button of folders and browsable entries. */
    public static int getFolderMenuIcon() {
        return R.drawable.list_expander_folder;
    }

    /** Row menu button of tracks. */
    public static int getTrackMenuIcon() {
        return R.drawable.list_expander_menu;
    }

    /** Row background with the drag grip on the left, while reordering. */
    public static int getEditGripBackground() {
        return R.drawable.list_edit_grip;
    }
}
