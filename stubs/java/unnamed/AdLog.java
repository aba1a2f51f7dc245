// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import android.util.Log;

public final class AdLog {
    public static void warn(String message, Throwable error) {
        Log.w("Ads", message, error);
    }
}
