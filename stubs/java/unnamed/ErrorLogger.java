// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import android.util.Log;

public final class ErrorLogger {
    public static void log(String message, Exception error) {
        Log.w("Ads", message, error);
    }
}
