/*
 * Stops a running LoadQueryTask from its progress dialog: the click sets the task's cancelled
 * flag, then disables that button.
 */
package com.selneria.jetaudio;

import android.content.DialogInterface;

public class LoadQueryCancelListener implements DialogInterface.OnClickListener {
    
    public final LoadQueryTask task;

    public LoadQueryCancelListener(LoadQueryTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.cancelled = true;
        task.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
    }
}
