/*
 * Supplies SMB1 folder listings to ListLoadTask.listFilesWithProvider; the root argument is not
 * passed on to the listing call.
 */
package com.selneria.jetaudio.networkBrowser;

import android.content.Context;

import unnamed.NetworkItem;

public class Smb1ListProvider implements JNetworkUtils.FileListProvider {
    public final ListLoadTask task;

    public Smb1ListProvider(ListLoadTask task) {
        this.task = task;
    }

    @Override
    public NetworkItem[] listFiles(Context context, String path, String dummy)
    {
        return JNetworkUtils.openSmbFolderAndGetFileList_smb1(context, path);
    }
}
