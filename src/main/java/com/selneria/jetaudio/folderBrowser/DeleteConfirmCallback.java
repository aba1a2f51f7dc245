/*
 * Clears the current folder's entries from ImageLoader's memory cache whether the user confirmed
 * or cancelled, then updates the listing after a confirm.
 */
package com.selneria.jetaudio.folderBrowser;

import com.selneria.jetaudio.MediaActions;

import unnamed.ImageLoader;

/**
 * Result callback of the delete confirmation dialog.
 */
public class DeleteConfirmCallback implements MediaActions.ActionCallback {
    public final DeleteFolderTask task;

    public DeleteConfirmCallback(DeleteFolderTask deleteFolderTask) {
        this.task = deleteFolderTask;
    }

    @Override
    public void onComplete(boolean deleted) {
        ImageLoader.evictFromMemory(JFolderBrowserWnd.getCurrentFolder(this.task.wnd).getAbsolutePath());
        boolean refreshDone = false;
        // A false result for a folder removes its entry directly and leaves multi-select; any
        // other result reloads the folder, and RefreshAfterDialogCallback leaves multi-select once
        // the reload reports back.
        if (!deleted && this.task.entry.isFolder()) {
            JFolderBrowserWnd.removeEntry(this.task.wnd, this.task.entry.getFile());
            this.task.wnd.exitMultiSelectMode();
            refreshDone = true;
        }
        if (!refreshDone) {
            this.task.wnd.reloadFolder(new RefreshAfterDialogCallback(this));
        }
    }

    @Override
    public void onCancel() {
        ImageLoader.evictFromMemory(JFolderBrowserWnd.getCurrentFolder(this.task.wnd).getAbsolutePath());
    }
}
