package unnamed;

import android.os.Build;

/** Device checks. */
public class AndroidUtils {
    /** Vendors whose phones draw their own system interface over Android's. */
    public static final String[] SKINNED_VENDORS = {"samsung", "huawei", "honor", "xiaomi", "oppo", "vivo", "realme", "oneplus", "lge", "sony", "meizu", "asus"};

    /** True on Android's own system interface (no vendor skin). */
    public static boolean isStockInterface() {
        String maker = String.valueOf(Build.MANUFACTURER).toLowerCase();
        for (String vendor : SKINNED_VENDORS) {
            if (maker.contains(vendor)) return false;
        }
        return true;
    }
}
