/*
 * Reports a billing setup error. It first tells the setup listener that setup failed, then formats
 * the localized setup-error string with the store's name and passes it to onMessage with an empty
 * second argument, skipping that call if the result is empty.
 */
package com.selneria.jetaudio;

import android.app.Activity;
import android.text.TextUtils;

import com.selneria.jetaudioplut.R;

import unnamed.ErrorCallback;

public class SetupErrorListener implements ErrorCallback {
	public final InAppBillingStub stub;
	public final JInAppBillingActivity.SetupListener setupListener;
	public final Activity activity;

	public SetupErrorListener(InAppBillingStub stub, JInAppBillingActivity.SetupListener setupListener, Activity activity) {
		this.stub = stub;
		this.setupListener = setupListener;
		this.activity = activity;
	}

	@Override
	public void onError() {
		setupListener.onSetupFailed();
		String errorMsg = String.format(activity.getString(R.string.iab_error_setup2), "Google Play Store");

		if (!TextUtils.isEmpty(errorMsg))
			setupListener.onMessage(errorMsg, "");
	}
}
