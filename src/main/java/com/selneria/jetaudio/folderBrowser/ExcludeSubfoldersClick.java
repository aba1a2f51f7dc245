package com.selneria.jetaudio.folderBrowser;

import android.content.DialogInterface;

import com.selneria.jetaudio.MediaActions;

/**
 * Negative button of the sub-folder dialog.
 */
public class ExcludeSubfoldersClick implements DialogInterface.OnClickListener {
    final private CheckSubfoldersTask task;

    public ExcludeSubfoldersClick(CheckSubfoldersTask checkSubfoldersTask) {
        this.task = checkSubfoldersTask;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        MediaActions.enqueueTracks(this.task.wnd, this.task.topLevelItems, this.task.mode);
    }
}
