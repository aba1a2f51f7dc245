/*
 * Holds everything one purchase flow needs as final fields for a PurchaseCallback: the billing
 * stub, the activity, the product SKU, and both the purchase and result listeners. It declares no
 * methods of its own.
 */
package com.selneria.jetaudio;

import android.app.Activity;

import unnamed.PurchaseCallback;

public class PurchaseFlowCallback implements PurchaseCallback {
	public final InAppBillingStub stub;
	public final Activity activity;
	public final JInAppBillingActivity.PurchaseResultListener resultListener;
	public final String sku;
	public final JInAppBillingActivity.PurchaseListener buyListener;

	public PurchaseFlowCallback(InAppBillingStub stub, Activity activity, JInAppBillingActivity.PurchaseResultListener resultListener,
			String sku, JInAppBillingActivity.PurchaseListener buyListener) {
		this.stub = stub;
		this.activity = activity;
		this.resultListener = resultListener;
		this.sku = sku;
		this.buyListener = buyListener;
	}
}
