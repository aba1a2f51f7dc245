package unnamed;

import android.content.Context;

/**
 * Full-screen (interstitial) ads. No ad SDK is linked in this build, so none is ever loaded or
 * shown; an ad-free purchase (Plus) turns them off as well.
 */
public class AppFlags {

    /** Whether a screen may load its full-screen ad; byDefault is the screen's own choice. */
    public static boolean isEnabled(Context context, boolean byDefault) {
        return byDefault && !PermissionUtils.isPlusUnlocked(null);
    }

    /** Playback was paused by the user: the moment a full-screen ad would be shown. None here. */
    public static void onMusicPaused(Context context, boolean byUser) {
    }
}
