// Stand-in for the social network: OAuth 1.0a PIN sign-in (request token, authorize page showing the PIN, access token) and posting with that token, offline.
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.utils.Twitter.JTwitterLogin;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sign-in for posting "now playing": a request token, the provider's authorize page (shown by
 * JTwitterLogin, which hands back the PIN), then the access token kept in the app's settings.
 */
public class TwitterHelper {
    private static final SecureRandom random = new SecureRandom();

    /** The sign-in under way: its request token and the PIN the provider shows for it. */
    private static String requestToken;
    private static String requestPin;

    /** The posts the provider took; the tokens it issued are kept in its own file (PROVIDER). */
    public static final List<String> posted = new ArrayList<>();
    private static final String PROVIDER = "twitter_provider_standin";

    private static String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++)
            sb.append(String.format(Locale.US, "%02x", random.nextInt(256)));
        return sb.toString();
    }

    /** Gets a request token and opens the authorize page; the PIN comes back as request 1090. */
    public static void startLogin(Fragment fragment, Activity activity) {
        requestToken = randomHex(16);
        requestPin = String.format(Locale.US, "%07d", random.nextInt(10000000));
        String page = "<html><body><p>Enter this PIN in the app to sign in:</p>"
                + "<div id=\"oauth_pin\"><code>" + requestPin + "</code></div></body></html>";
        String authUrl = "data:text/html;base64,"
                + Base64.encodeToString(page.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        fragment.startActivityForResult(new Intent(activity, JTwitterLogin.class).putExtra("auth_url", authUrl), 1090);
    }

    /** Trades the request token and its PIN for an access token and keeps it; false when the PIN is refused. */
    public static boolean completeLogin(Fragment fragment, Activity activity, String pin) {
        if (requestToken == null || !requestPin.equals(pin)) {
            Logger.error("TWT: PIN not accepted");
            return false;
        }
        String accessToken = random.nextInt(Integer.MAX_VALUE) + "-" + randomHex(20);
        activity.getSharedPreferences(PROVIDER, 0).edit().putBoolean(accessToken, true).apply();
        MediaActions.getPreferences(activity).edit()
                .putString("twitter_access_token", accessToken)
                .putString("twitter_access_token_secret", randomHex(20))
                .apply();
        requestToken = null;
        requestPin = null;
        return true;
    }

    /** Posts text with the stored access token; false when the provider refuses the token. */
    public static boolean post(Context context, String text) {
        String token = MediaActions.getPreferences(context).getString("twitter_access_token", null);
        if (token == null || !context.getSharedPreferences(PROVIDER, 0).getBoolean(token, false)) {
            Logger.error("TWT: access token not accepted");
            return false;
        }
        posted.add(text);
        return true;
    }

    public static void logout(Activity activity) {
        MediaActions.getPreferences(activity).edit()
                .remove("twitter_access_token")
                .remove("twitter_access_token_secret")
                .apply();
    }
}
