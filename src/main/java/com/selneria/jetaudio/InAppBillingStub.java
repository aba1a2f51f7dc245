/*
 * Instance billing object whose setup, purchase and inventory calls each return false without
 * using their arguments or calling a listener. It holds a BillingCallback with no methods
 * overridden and a purchase result listener slot, which the static getter reads and
 * clearPurchaseListener empties.
 */
package com.selneria.jetaudio;

import android.app.Activity;

import unnamed.BillingCallback;

public class InAppBillingStub {
    public BillingCallback billingListener;

    public JInAppBillingActivity.PurchaseResultListener purchaseListener;
    
	public InAppBillingStub() {
		billingListener = new BillingCallback() {};
	}

    /**
     * Static accessor for code holding only the stub; it returns null after clearPurchaseListener.
     */
    public static JInAppBillingActivity.PurchaseResultListener getPurchaseListener(InAppBillingStub stub) {
        return stub.purchaseListener;
    }

    public void clearPurchaseListener() {
    	purchaseListener = null;
    }
    
	public boolean startSetup(Activity activity, JInAppBillingActivity.SetupListener setupListener) {
		return false;
	}

	public boolean launchPurchase(String orderId, Activity activity, JInAppBillingActivity.PurchaseListener purchaseListener,
			JInAppBillingActivity.PurchaseResultListener resultListener) {
		return false;
	}

	public boolean queryInventory(Activity activity, JInAppBillingActivity.RestoreListener queryListener) {
		return false;
	}
}
