/*
 * Runs after the folder reload that follows a delete dialog and always leaves multi-select mode,
 * whatever the reload reports, reaching the window through the delete task.
 */
package com.selneria.jetaudio.folderBrowser;

public class RefreshAfterDialogCallback implements JFolderBrowserWnd.FolderCallback {
    final private DeleteConfirmCallback callback;

    public RefreshAfterDialogCallback(DeleteConfirmCallback deleteConfirmCallback) {
        this.callback = deleteConfirmCallback;
    }

    @Override // com.selneria.jetaudio.folderBrowser.JFolderBrowserWnd.FolderCallback
    public void onResult(boolean processed) {
        this.callback.task.wnd.exitMultiSelectMode();
    }
}
