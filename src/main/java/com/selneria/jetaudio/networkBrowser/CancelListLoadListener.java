/*
 * Stops a ListLoadTask from its progress dialog's Cancel button, using both the task's own flag
 * and its cancel call.
 */
package com.selneria.jetaudio.networkBrowser;

import android.content.DialogInterface;

public class CancelListLoadListener implements DialogInterface.OnClickListener {
    public final ListLoadTask task;

    public CancelListLoadListener(ListLoadTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        task.cancelled = true;
        // The loading loops check both the flag and isCancelled(), so either one ends them at the
        // next entry.
        task.cancel(false);
        task.progressDialog.getButton(-2).setEnabled(false);
    }
}
