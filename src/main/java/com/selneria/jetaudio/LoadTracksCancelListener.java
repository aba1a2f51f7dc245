/*
 * Stops a running LoadPlaylistTracksTask from its progress dialog: the click sets the task's
 * cancelled flag, which the load loop checks once per playlist, then disables the button.
 */
package com.selneria.jetaudio;

import android.content.DialogInterface;

public class LoadTracksCancelListener implements DialogInterface.OnClickListener {
    
    public final LoadPlaylistTracksTask task;

    public LoadTracksCancelListener(LoadPlaylistTracksTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.cancelled = true;
        task.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
    }
}
