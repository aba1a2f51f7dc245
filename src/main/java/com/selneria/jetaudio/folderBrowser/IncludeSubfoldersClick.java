/*
 * Enqueues the folder's songs including sub-folders, gathered earlier by CheckSubfoldersTask,
 * using that task's mode when the user accepts sub-folders.
 */
package com.selneria.jetaudio.folderBrowser;

import android.content.DialogInterface;

import com.selneria.jetaudio.MediaActions;

/**
 * Positive button of the sub-folder dialog.
 */
public class IncludeSubfoldersClick implements DialogInterface.OnClickListener {
    final private CheckSubfoldersTask task;

    public IncludeSubfoldersClick(CheckSubfoldersTask checkSubfoldersTask) {
        this.task = checkSubfoldersTask;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        // This reads allItems only on click; by then the task's background load has finished,
        // because the dialog is shown only afterwards.
        MediaActions.enqueueTracks(this.task.wnd, this.task.allItems, this.task.mode);
    }
}
