/*
 * Reacts to the Cancel button on a DownloadTask's progress dialog by asking the task to stop.
 */
package com.selneria.jetaudio.networkBrowser;

import android.content.DialogInterface;

public class CancelDownloadListener implements DialogInterface.OnClickListener {
    public final DownloadTask task;

    public CancelDownloadListener(DownloadTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        // This only sets a flag, and the listing loops read it between entries, so the remote call
        // already in progress still finishes.
        this.task.cancelled = true;
        // Disabling the button registered under -2 in onPreExecute blocks repeated taps while the
        // task winds down.
        this.task.progressDialog.getButton(-2).setEnabled(false);
    }
}
