package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;

import com.selneria.jetaudioplut.R;

/**
 * The build's feature switches: which screens, menu entries and code paths this edition has, plus
 * the platform checks some of them need. Purchases and licences are answered elsewhere
 * (PermissionUtils, LicenseChecker); the switches that follow them say "not unlocked".
 */
public class FeatureFlags {

    // --- build and edition ---

    public static boolean isDebug() {
        return false;
    }

    /** Picks the OAuth client for pre-release builds; this is a release build. */
    public static boolean isStagingBuild(Activity activity) {
        return false;
    }

    public static boolean isGoogleStore() {
        return true;
    }

    public static boolean isAmazonStore() {
        return false;
    }

    public static boolean isHuaweiStore() {
        return false;
    }

    public static boolean isBillingSupported() {
        return isGoogleStore();
    }

    /** The unlocked (licensed) edition; not without a licence. */
    public static boolean isUnlocked() {
        return false;
    }

    /** All visualizer presets and no purchase area; only when unlocked. */
    public static boolean isFullVersion() {
        return isUnlocked();
    }

    /** Favourites for every item (not only local files) are a premium feature. */
    public static boolean isPremium() {
        return isUnlocked();
    }

    public static boolean isPlusOnlyBuild(Activity activity) {
        return false;
    }

    public static boolean isPurchaseUiForced() {
        return false;
    }

    public static boolean needsUpgrade() {
        return false;
    }

    /** No unlocker plug-in exists for this build, so none can be installed. */
    public static boolean isUnlockerPluginInstalled(Activity activity) {
        return false;
    }

    public static boolean isRestrictedBuild() {
        return false;
    }

    /** Only chooses whether playback starts in a background task (true) or directly (false); neither refuses. */
    public static boolean isLicenseRequired() {
        return false;
    }

    /** Album art download (online search) is a Plus feature. */
    public static boolean isAlbumArtDownloadAllowed(Activity activity) {
        return PermissionUtils.isPlusUnlocked(activity);
    }

    // --- menus and actions ---

    public static boolean isShareEnabled() {
        return true;
    }

    public static boolean multiShareEnabled() {
        return true;
    }

    public static boolean isGotoEnabled() {
        return true;
    }

    public static boolean isFileCopyEnabled() {
        return true;
    }

    /** Network files cannot go into playlists. */
    public static boolean canAddAnyItemToPlaylist() {
        return false;
    }

    /** Network files cannot be favourites. */
    public static boolean canFavoriteAnyItem() {
        return false;
    }

    /** Asks "play now or enqueue?" when something is already queued. */
    public static boolean askBeforePlay() {
        return true;
    }

    /** Remote items and auto playlists are played from a background task. */
    public static boolean runPlaybackInBackground() {
        return true;
    }

    public static boolean isAsyncQueueRemoval() {
        return false;
    }

    public static boolean isShowTracksEnabled() {
        return true;
    }

    public static boolean isArtistImageSearchEnabled() {
        return true;
    }

    public static boolean isDateAddedSortEnabled() {
        return true;
    }

    public static boolean isPlaylistFileSupported() {
        return true;
    }

    public static boolean showArtistSelectOptions() {
        return true;
    }

    public static boolean useLongClickContextMenu() {
        return false;
    }

    /** Shows the icons of popup menus. */
    public static void prepareMenu(Menu menu) {
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
    }

    // --- lists ---

    /** Lists redraw on a track change only, not on every player broadcast. */
    public static boolean invalidateOnMetaChangeOnly() {
        return true;
    }

    /** Lists follow MediaStore changes through a content observer. */
    public static boolean useContentObserver() {
        return true;
    }

    /** The row reached by "go to" is highlighted once. */
    public static boolean isHighlightEnabled() {
        return true;
    }

    public static boolean isAlbumInfoHeaderEnabled() {
        return true;
    }

    public static boolean isEnhancedUi() {
        return true;
    }

    public static boolean useFastScroll() {
        return true;
    }

    public static boolean fastScrollByDistance() {
        return false;
    }

    /** Sorts MediaStore TRACK numerically. */
    public static boolean castTrackNumber() {
        return true;
    }

    public static boolean isContentUriSupported() {
        return true;
    }

    public static boolean isCustomCompareEnabled() {
        return false;
    }

    /** Swipe actions on folder rows need rows that show art and number. */
    public static boolean isSwipeActionEnabled(boolean rowShowsArtAndNumber) {
        return rowShowsArtAndNumber;
    }

    public static boolean hidesParentEntry() {
        return false;
    }

    public static boolean tintedDownloadToolbar() {
        return true;
    }

    public static boolean shouldNotifyPlaylistChanges() {
        return true;
    }

    // --- media library (MediaStore columns by platform) ---

    public static boolean useMediaLibrary() {
        return true;
    }

    public static boolean useTagCache() {
        return true;
    }

    /** MediaStore has public album-artist, genre and compilation columns from Android 11. */
    public static boolean supportsAlbumArtist() {
        return Build.VERSION.SDK_INT >= 30;
    }

    public static boolean supportsGenre() {
        return Build.VERSION.SDK_INT >= 30;
    }

    public static boolean supportsCompilation() {
        return Build.VERSION.SDK_INT >= 30;
    }

    public static boolean supportsComposer() {
        return true;
    }

    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= 29;
    }

    // --- album art and caches ---

    public static boolean isFolderArtEnabled() {
        return true;
    }

    public static boolean isOnlineAlbumArtEnabled() {
        return true;
    }

    public static boolean isOnlineArtistArtEnabled() {
        return true;
    }

    public static boolean isNetworkCacheEnabled() {
        return true;
    }

    public static boolean isServerCacheEnabled() {
        return true;
    }

    public static boolean isCompactMode() {
        return false;
    }

    public static boolean isHighResDevice() {
        return Resources.getSystem().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XXHIGH;
    }

    public static boolean isLowMemory() {
        return Runtime.getRuntime().maxMemory() <= 64L * 1024 * 1024;
    }

    public static boolean isRoundedAlbumArtEnabled() {
        return true;
    }

    // --- network browser ---

    public static boolean isDriveEnabled() {
        return true;
    }

    public static boolean isRemoteScanEnabled() {
        return false;
    }

    public static boolean isHostLookupEnabled() {
        return false;
    }

    public static boolean isLegacyShareEnabled() {
        return false;
    }

    public static boolean isWebServerAllowed() {
        return true;
    }

    public static boolean isWifiButtonEnabled() {
        return true;
    }

    // --- player, visualizer, lyrics, effects ---

    public static boolean isVisualizationSupported() {
        return true;
    }

    /** The visualizer needs no run-time permission before Android 6. */
    public static boolean isVisualizerAvailable() {
        return Build.VERSION.SDK_INT < 23;
    }

    /** From Android 6 the visualizer is there once the audio permission is granted. */
    public static boolean isVisualizerOptional() {
        return isVisualizationSupported();
    }

    public static boolean hasEffectsPanel() {
        return true;
    }

    public static boolean hasSfxProfiles() {
        return true;
    }

    public static boolean hasSfxDeviceSwitch() {
        return true;
    }

    public static boolean hasXtalSettings() {
        return true;
    }

    /** Lyrics can be shown where the player layout has a lyrics view. */
    public static boolean isLyricsSupported(Activity activity) {
        return activity.findViewById(R.id.lyricView) != null;
    }

    public static boolean isLyricsEnabled() {
        return false;
    }

    public static boolean isLyricsHidden() {
        return false;
    }

    public static boolean isSocialDisabled() {
        return false;
    }

    public static boolean isPlayerEnabled(Activity activity) {
        return true;
    }

    // --- settings, widgets, notifications, Android Auto ---

    public static boolean isNowPlayingEnabled(Activity activity) {
        return true;
    }

    public static boolean supportsNetworkOnAuto() {
        return true;
    }

    public static boolean supportsNotificationStyle() {
        return true;
    }

    /** From Android 13 the system draws the media notification's controls. */
    public static boolean hideNotificationClose(Context context) {
        return Build.VERSION.SDK_INT >= 33;
    }

    /** Preference entries drawn with a colour icon. */
    public static boolean usesIconEntries() {
        return true;
    }

    public static boolean isExtendedMode() {
        return false;
    }

    public static boolean showTitlePrefix() {
        return false;
    }

    public static boolean useAlbumArtBackground() {
        return true;
    }

    public static boolean useProgressTint() {
        return true;
    }

    /** A widget tap opens the player through its launch activity. */
    public static boolean usePlayerLaunchActivity() {
        return true;
    }

    /** Flags for the app's PendingIntents (immutable, as Android 12 and later require). */
    public static int getPendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
