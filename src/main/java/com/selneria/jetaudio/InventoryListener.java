/*
 * Pairs a billing stub with a restore listener for an inventory query; it only stores both and
 * adds no callback methods.
 */
package com.selneria.jetaudio;

import unnamed.InventoryCallback;

public class InventoryListener implements InventoryCallback {
	public final InAppBillingStub stub;
	public final JInAppBillingActivity.RestoreListener restoreListener;

	public InventoryListener(InAppBillingStub stub, JInAppBillingActivity.RestoreListener restoreListener) {
		this.stub = stub;
		this.restoreListener = restoreListener;
	}
}
