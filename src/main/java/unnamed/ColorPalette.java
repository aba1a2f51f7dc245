package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.Window;

import com.selneria.jetaudioplut.R;

/**
 * The player's palette: its theme (preference "playbackwindow_background_preferences") and the
 * colours and backgrounds that follow from it. Themes: 1 grey, 2-3 album art colours on dark,
 * 4 black, 5 accent colour, 6 white, 7-8 album art colours on light.
 */
public class ColorPalette {

    /** The theme chosen in the settings. */
    public static int selectedTheme = 4;
    /** The theme in effect (a visualization may put another one over the chosen theme). */
    public static int currentTheme = 4;
    /** Main colour of the player accent. */
    public static int accentColor = ColorUtils.accentColors[ColorUtils.accentColors.length - 1][0][0];

    private static final int[] BACKGROUNDS = {
            0xff000000, 0xff707070, 0xff303030, 0xff202020, 0xff000000, 0, 0xfff0f0f0, 0xfff0f0f0, 0xffe0e0e0 };

    /** The theme for a settings value; 0 (automatic) follows the system's night mode. */
    public static int resolveThemeIndex(Activity activity, int value) {
        if (value > 0 && value < BACKGROUNDS.length) {
            return value;
        }
        int night = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_NO ? 6 : 4;
    }

    /** Makes theme the chosen one and puts it in effect. */
    public static void applyPalette(Activity activity, int theme) {
        selectedTheme = theme;
        applyTheme(activity, theme);
    }

    public static void applyTheme(Activity activity, int theme) {
        currentTheme = theme;
    }

    /** Takes the player accent again and colours the window's system bars for the theme. */
    public static void refreshPalette(Activity activity) {
        accentColor = AccentColors.getColors(activity)[0];
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.setStatusBarColor(getStatusBarColor(AppSettings.supportsTranslucentBars()));
            window.setNavigationBarColor(getNavigationBarColor(activity.getResources().getConfiguration().orientation));
        }
        // the decor is left alone until the content makes it (setTheme may still follow)
        View decor = activity.getWindow().peekDecorView();
        if (Build.VERSION.SDK_INT >= 23 && decor != null) {
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(isLightTheme() ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static boolean isLightThemeIndex(int theme) {
        return theme >= 6;
    }

    public static boolean isLightTheme() {
        return isLightThemeIndex(currentTheme);
    }

    public static boolean isDarkMode() {
        return !isLightTheme();
    }

    /** Themes whose colours come from the album art. */
    public static boolean isEnabled() {
        return currentTheme == 2 || currentTheme == 3 || currentTheme == 7 || currentTheme == 8;
    }

    public static int getBackgroundColor() {
        return currentTheme == 5 ? accentColor : BACKGROUNDS[Math.max(0, Math.min(currentTheme, BACKGROUNDS.length - 1))];
    }

    public static int getBackgroundResource() {
        return isLightTheme() ? R.color.player_background_light : R.color.player_background;
    }

    public static int getAlbumArtBackgroundResource() {
        return R.drawable.shape_round_rect_albumart_background;
    }

    public static int getDividerColor() {
        return isLightTheme() ? 0x20000000 : 0x20ffffff;
    }

    /** The theme colour, or a see-through shade of it over a full-screen picture. */
    public static int getStatusBarColor(boolean translucent) {
        return translucent ? ColorUtils2.withAlpha(getBackgroundColor(), 0x60) : getBackgroundColor();
    }

    /** See-through in portrait, where the content runs behind the bar; the theme colour in landscape. */
    public static int getNavigationBarColor(int orientation) {
        return getStatusBarColor(orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /** For a layout with no room below it for the bar: always the theme colour. */
    public static int getNavigationBarColorPadded(int orientation) {
        return getBackgroundColor();
    }
}
