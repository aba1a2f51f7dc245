package unnamed;

import android.content.res.Resources;
import android.os.Build;

/**
 * What the platform offers (by Android version) and the app's fixed style choices.
 */
public class AppSettings {

    // --- Android versions ---

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public static boolean isAtLeastS() {
        return Build.VERSION.SDK_INT >= 31;
    }

    // --- platform capabilities ---

    public static boolean supportsTranslucentBars() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /** Window status and navigation bar colours. */
    public static boolean supportsSystemBarColors() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean isMaterialTheme() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean isClassicTheme() {
        return !isMaterialTheme();
    }

    /** Follows the system's dark theme setting (Android 10). */
    public static boolean isNewThemeApi() {
        return Build.VERSION.SDK_INT >= 29;
    }

    public static boolean supportsCompoundDrawableTint() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean supportsViewAlpha() {
        return Build.VERSION.SDK_INT >= 11;
    }

    public static boolean supportsColorFilter() {
        return true;
    }

    public static boolean isBlurSupported() {
        return Build.VERSION.SDK_INT >= 17;
    }

    public static boolean supportsPartialUpdate() {
        return Build.VERSION.SDK_INT >= 11;
    }

    public static boolean supportsNotificationChannels() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public static boolean supportsForegroundService() {
        return Build.VERSION.SDK_INT >= 26;
    }

    /** Notification sub text (Android 7); before it the progress went into the content info. */
    public static boolean supportsContentInfo() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean supportsShowWhenLocked() {
        return Build.VERSION.SDK_INT >= 27;
    }

    public static boolean supportsKeyguardDismiss() {
        return Build.VERSION.SDK_INT >= 26;
    }

    /** From Android 10, apps may not start activities from the background, which some lock screen modes did. */
    public static boolean restrictsLockscreenModes() {
        return Build.VERSION.SDK_INT >= 29;
    }

    public static boolean isNormalizerAvailable() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean isSafAvailable() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean usesDocumentTree() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /** Files on removable storage are written through a copy (Android 4.4 and later). */
    public static boolean needsExternalCopy() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean supportsCacheQuota() {
        return Build.VERSION.SDK_INT >= 26;
    }

    /** MediaStore albums have an artist_id column from Android 10. */
    public static boolean supportsArtistIdColumn() {
        return Build.VERSION.SDK_INT >= 29;
    }

    /** Android Auto browsing (MediaBrowserService). */
    public static boolean isAutoSupported() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /** Sound-effect profiles switch with the audio output (AudioDeviceCallback). */
    public static boolean isAutoSwitchSupported() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean isTabletLayout() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // --- the app's style ---

    public static boolean isModernStyle() {
        return true;
    }

    public static boolean isNewLayout() {
        return true;
    }

    public static boolean useNewTabStyle() {
        return true;
    }

    public static boolean usesDarkTheme() {
        return true;
    }

    public static boolean supportsAdvancedThemes() {
        return true;
    }

    public static boolean isThemeSelectable() {
        return true;
    }

    /** Check marks, icons and buttons take the accent colour. */
    public static boolean supportsAccentColors() {
        return true;
    }

    public static boolean supportsBackgroundPicture() {
        return true;
    }

    public static boolean supportsBackgroundTransition() {
        return true;
    }

    public static boolean supportsLockscreenPicture() {
        return true;
    }

    public static boolean useSystemLockscreen() {
        return false;
    }

    public static boolean supportsHideProgress() {
        return true;
    }

    public static boolean isMusicRootEnabled() {
        return true;
    }

    public static boolean isLibraryReady() {
        return true;
    }

    public static boolean isLimitedMode() {
        return false;
    }

    public static boolean useAuthService() {
        return true;
    }
}
