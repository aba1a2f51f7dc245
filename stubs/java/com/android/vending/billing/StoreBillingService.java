// Stand-in for the store's in-app billing service: it answers "nothing bought"; only a test's own setPurchased call marks a product as bought.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StoreBillingService {

    private static final Set<String> owned = new HashSet<String>();

    /** For tests only: the store reports product sku as bought (or not). */
    public static void setPurchased(String sku, boolean purchased) {
        if (purchased) {
            owned.add(sku);
        } else {
            owned.remove(sku);
        }
    }

    /** The service answers on this device. */
    public static boolean isBillingSupported(Context context) {
        return true;
    }

    /** Product ids the user owns. */
    public static List<String> getPurchases(Context context) {
        return new ArrayList<String>(owned);
    }

    /** Would open the store's own buy screen; there is none here, so no purchase starts. */
    public static boolean launchPurchase(Activity activity, String sku, int requestCode) {
        return false;
    }
}
