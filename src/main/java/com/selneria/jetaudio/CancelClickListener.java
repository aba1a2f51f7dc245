/*
 * Handles the progress dialog's Cancel button. It sets the owning ProgressTask's cancelled flag,
 * which its row loop checks, and disables the button so it can't be pressed twice.
 */
package com.selneria.jetaudio;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {
	public final ProgressTask progressTask;

	public CancelClickListener(ProgressTask task) {
		progressTask = task;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		progressTask.cancelled = true;
		progressTask.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
	}
}
