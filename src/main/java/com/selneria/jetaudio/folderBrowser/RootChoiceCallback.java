/*
 * If opening the music root failed, it falls back to opening the file held by
 * MusicRootScanCallback with a null callback, so that attempt ends the chain; on success it saves
 * the window's last path.
 */
package com.selneria.jetaudio.folderBrowser;

/**
 * Follow-up of MusicRootScanCallback, invoked once the music root has been opened.
 */
public class RootChoiceCallback implements JFolderBrowserWnd.FolderCallback {
    final private MusicRootScanCallback callback;

    public RootChoiceCallback(MusicRootScanCallback musicRootScanCallback) {
        this.callback = musicRootScanCallback;
    }

    @Override // com.selneria.jetaudio.folderBrowser.JFolderBrowserWnd.FolderCallback
    public void onResult(boolean success) {
        if (!success) {
            JFolderBrowserWnd.openFolder(this.callback.wnd, this.callback.file, false, false, null);
        } else {
            JFolderBrowserWnd.saveLastPath(this.callback.wnd);
        }
    }
}
