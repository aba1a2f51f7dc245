// Stand-in for the social-network sign-in (online OAuth with a pin); no such service is reachable here.
package unnamed;

import android.app.Activity;
import android.app.Fragment;

public class TwitterHelper {

    /** Request code of the pin screen; its answer goes to the fragment's onActivityResult. */
    public static final int REQUEST_PIN = 1090;

    /** Sign-in cannot start without the service: the fragment gets a cancelled pin screen. */
    public static void startLogin(Fragment fragment, Activity activity) {
        Logger.log("TWT: sign-in service not available");
        fragment.onActivityResult(REQUEST_PIN, Activity.RESULT_CANCELED, null);
    }

    public static void completeLogin(Fragment fragment, Activity activity, String pin) {
    }

    /** Nothing is stored when nobody signed in. */
    public static void logout(Activity activity) {
    }
}
