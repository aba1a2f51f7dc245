/*
 * Supplies DAV folder listings to ListLoadTask.listFilesWithProvider; the third argument carries
 * the item's root and is passed through unchanged.
 */
package com.selneria.jetaudio.networkBrowser;

import android.content.Context;

import unnamed.NetworkItem;

public class DavListProvider implements JNetworkUtils.FileListProvider {
    public final ListLoadTask task;

    public DavListProvider(ListLoadTask task) {
        this.task = task;
    }

    @Override
    public NetworkItem[] listFiles(Context context, String path, String dummy)
    {
        return JNetworkUtils.openSmbFolderAndGetFileList_dav(context, path, dummy);
    }
}
