package com.selneria.jetaudio;

import android.content.DialogInterface;

/**
 * Listener for the cancel button on the progress dialog.  This
 * just cancels the task.
 */
public class ProgressCancelListener implements DialogInterface.OnClickListener {
    public final LoadTracksTask task;

    public ProgressCancelListener(final LoadTracksTask task) {
        this.task = task;
    }

    /**
     * Only sets the flag, and the task stops after the current genre. The button is disabled so it
     * can be pressed just once.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        task.cancelled = true;
        task.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
    }
}
