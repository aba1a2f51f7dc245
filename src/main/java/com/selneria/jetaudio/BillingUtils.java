/*
 * Static billing entry points that do nothing: handleActivityResult is empty, and startSetup,
 * launchPurchase and queryInventory each return false without calling any listener.
 */
package com.selneria.jetaudio;

import android.app.Activity;
import android.content.Intent;

public class BillingUtils {
	public static void handleActivityResult(Activity activity, Intent data, JInAppBillingActivity.PurchaseResultListener listener) {}

	public static boolean startSetup(Activity activity, JInAppBillingActivity.SetupListener setupListener) {
		return false;
	}

	public static boolean launchPurchase(String productId, Activity activity, JInAppBillingActivity.PurchaseListener listener) {
		return false;
	}

	public static boolean queryInventory(Activity activity, JInAppBillingActivity.RestoreListener listener) {
		return false;
	}
}
