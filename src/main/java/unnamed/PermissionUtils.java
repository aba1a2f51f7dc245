package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Run-time permissions as Android grants them, and the purchase state of the paid features.
 */
public class PermissionUtils {

    /** Store product ids of the in-app purchases. */
    public static String productId = "sfx_bgv";
    public static String purchaseKey = "sfx_xtal";
    public static String visualizationProductId = "visualization";
    public static final String PLUS_PRODUCT_ID = "plus_unlock";

    /** Cleared when the store's billing service cannot be reached. */
    public static boolean billingAvailable = true;

    /**
     * Product ids the store reports as owned; only the answer of the store's billing service
     * (setOwnedProducts) fills it.
     */
    static final Set<String> ownedProducts = new HashSet<String>();

    private static Context appContext;

    /** The owned products as the store's billing service reported them. */
    public static void setOwnedProducts(Collection<String> owned) {
        ownedProducts.clear();
        ownedProducts.addAll(owned);
    }

    /** Asks at start for the permissions the library and the notification need. */
    public static void initialize(Activity activity) {
        appContext = activity.getApplicationContext();
        ArrayList<String> missing = new ArrayList<String>();
        String[] wanted = Build.VERSION.SDK_INT >= 33
                ? new String[] { Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS }
                : new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
        for (String permission : wanted) {
            if (!isGranted(activity, permission)) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty() && Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(missing.toArray(new String[missing.size()]), 1);
        }
    }

    private static boolean isGranted(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Read access to the music files (the media permission from Android 13). */
    public static boolean hasStoragePermission(Context context) {
        return isGranted(context, Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The visualizer records the output mix, which needs the audio recording permission. */
    public static boolean hasAudioPermission() {
        return appContext != null && isGranted(appContext, Manifest.permission.RECORD_AUDIO);
    }

    /** Setting a ringtone writes system settings (a special permission from Android 6). */
    public static boolean canWriteSettings(Activity activity) {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(activity);
    }

    public static boolean hideMenuImmediately() {
        return false;
    }

    /** Plus features (and no ads) once the Plus unlock is bought. */
    public static boolean isPlusUnlocked(Activity activity) {
        return ownedProducts.contains(PLUS_PRODUCT_ID);
    }

    public static boolean isPurchased() {
        return ownedProducts.contains(productId);
    }

    public static boolean hasPurchase() {
        return ownedProducts.contains(purchaseKey);
    }

    public static boolean isVisualizationPurchased() {
        return ownedProducts.contains(visualizationProductId);
    }
}
