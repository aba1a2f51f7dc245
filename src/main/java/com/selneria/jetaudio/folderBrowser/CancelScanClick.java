/*
 * Cancels a running folder scan from its progress dialog's cancel button.
 */
package com.selneria.jetaudio.folderBrowser;

import android.content.DialogInterface;

public class CancelScanClick implements DialogInterface.OnClickListener {
    final private FolderScanTask task;

    public CancelScanClick(FolderScanTask folderScanTask) {
        this.task = folderScanTask;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int wich) {
        this.task.cancelled = true;
        // Button -2 is the negative (cancel) button; disabling it stops repeated presses while the
        // scan loop reaches its next cancelled check.
        this.task.progressDialog.getButton(-2).setEnabled(false);
    }
}
