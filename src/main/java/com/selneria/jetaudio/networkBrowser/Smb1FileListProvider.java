/*
 * Lists an SMB folder for DownloadTask through the SMB1 call; only context and path reach that
 * call, so listSmb1Files passes null as root.
 */
package com.selneria.jetaudio.networkBrowser;

import android.content.Context;

import unnamed.NetworkItem;

public class Smb1FileListProvider implements JNetworkUtils.FileListProvider {
    public final DownloadTask task;

    public Smb1FileListProvider(DownloadTask task) {
        this.task = task;
    }

    @Override
    public NetworkItem[] listFiles(Context context, String path, String dummy)
    {
        return JNetworkUtils.openSmbFolderAndGetFileList_smb1(context, path);
    }
}
