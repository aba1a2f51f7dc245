/*
 * Adapts the DAV folder listing to the provider interface that DownloadTask.listFilesWithProvider
 * walks recursively, passing path and root straight through.
 */
package com.selneria.jetaudio.networkBrowser;

import android.content.Context;

import unnamed.NetworkItem;

public class DavFileListProvider implements JNetworkUtils.FileListProvider {
    public final DownloadTask task;

    public DavFileListProvider(DownloadTask task) {
        this.task = task;
    }

    @Override
    public NetworkItem[] listFiles(Context context, String path, String root) {
        return JNetworkUtils.openSmbFolderAndGetFileList_dav(context, path, root);
    }
}
