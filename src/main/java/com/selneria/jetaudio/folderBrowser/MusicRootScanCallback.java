/*
 * Handles the result of opening a folder. On success the window's last path is saved. On failure
 * the music-root path is opened instead, with a chained RootChoiceCallback that carries this
 * object's window and file into the next step.
 */
package com.selneria.jetaudio.folderBrowser;

import java.io.File;

/**
 * Opens the music root first; the given folder is then opened through RootChoiceCallback.
 */
public class MusicRootScanCallback implements JFolderBrowserWnd.FolderCallback {
    public final JFolderBrowserWnd wnd;
    public final File file;

    public MusicRootScanCallback(JFolderBrowserWnd browserWnd, File theFile) {
        this.wnd = browserWnd;
        this.file = theFile;
    }

    @Override // com.selneria.jetaudio.folderBrowser.JFolderBrowserWnd.FolderCallback
    public void onResult(boolean success) {
        if (!success) {
            JFolderBrowserWnd.openFolder(this.wnd, new File("/$$_music_root_$$"), false, false, new RootChoiceCallback(this));
        } else {
            JFolderBrowserWnd.saveLastPath(this.wnd);
        }
    }
}
