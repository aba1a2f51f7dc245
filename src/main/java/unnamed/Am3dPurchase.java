package unnamed;

/**
 * Purchase state of the AM3D effect plugin: owned only when the store reported it (PermissionUtils
 * keeps the owned products).
 */
public class Am3dPurchase {

    /** Store product id of the plugin. */
    public static String purchaseKey = "sfx_am3d";

    public static boolean isPurchased() {
        return PermissionUtils.ownedProducts.contains(purchaseKey);
    }
}
