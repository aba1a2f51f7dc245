/*
 * Supplies SMB2 folder listings to ListLoadTask.listFilesWithProvider; only context and path reach
 * the listing call.
 */
package com.selneria.jetaudio.networkBrowser;

import android.content.Context;

import unnamed.NetworkItem;

public class Smb2ListProvider implements JNetworkUtils.FileListProvider {
    public final ListLoadTask task;

    public Smb2ListProvider(ListLoadTask task) {
        this.task = task;
    }

    @Override
    public NetworkItem[] listFiles(Context context, String path, String dummy)
    {
        return JNetworkUtils.openSmbFolderAndGetFileList_smb2(context, path);
    }
}
