/*
 * Expands the browser's selected entries into a flat list of media items on a background thread,
 * then acts on that list according to actionMode. It mirrors DownloadTask: selected files become
 * MediaItems directly, and selected folders are listed over DAV or SMB2/SMB1 through
 * listFilesWithProvider, descending into subfolders unless shallow is set. The dialog's Cancel
 * button sets cancelled and cancels the task. onCancelled and onPostExecute both end in
 * onLoadFinished, which dispatches the items only when the load was not cancelled, then clears the
 * busy state and the dialog.
 */
package com.selneria.jetaudio.networkBrowser;

import android.content.Context;
import android.os.SystemClock;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import unnamed.BackgroundTask;
import unnamed.FileTypeUtil;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.ProgressDialog;
import unnamed.RemoteFile;
import unnamed.TagReader;

public class ListLoadTask extends BackgroundTask<String, Integer, Void> {

    public final JNetworkBrowserActivity activity;
    public final Context context;
    public final Integer[] indices;
    /**
     * Passed on as shadowCopy, so true lists only the top level of each selected folder.
     */
    public final boolean shallow;
    /**
     * Chooses what dispatchLoadedItems does: -2 plays through PlayAfterLoadTask, 1, 2 and 3
     * enqueue with that mode, and any other value hands the list to callback.
     */
    public final int actionMode;
    public final boolean shuffle;
    /**
     * Read only by PlayAfterLoadTask: true plays the list passing -1, false enqueues it with mode
     * 1.
     */
    public final boolean keepPosition;
    public final JNetworkBrowserActivity.ListResultCallback callback;
    /**
     * Volatile because CancelListLoadListener sets it on the UI thread while doInBackground reads
     * it.
     */
    public volatile boolean cancelled = false;
    public ArrayList<MediaItem> items = new ArrayList();
    public ProgressDialog progressDialog;
    public String currentName = "";
    public long lastUpdateTime = 0;

    public ListLoadTask(JNetworkBrowserActivity activity, Context context, Integer[] indices, boolean shallow, int actionMode, boolean shuffle, boolean keepPosition, JNetworkBrowserActivity.ListResultCallback callback) {
        this.activity = activity;
        this.context = context;
        this.indices = indices;
        this.shallow = shallow;
        this.actionMode = actionMode;
        this.shuffle = shuffle;
        this.keepPosition = keepPosition;
        this.callback = callback;
    }

    /**
     * Called from onLoadFinished only when the load was not cancelled. A null or empty list
     * dispatches nothing, so callback is not called either.
     */
    public final void dispatchLoadedItems() {
        try {
            if ((this.items != null) && (this.items.size() > 0)) {
                switch (this.actionMode) {
                    case -2:
                        // Shuffling applies only to modes -2 and 1; modes 2 and 3 keep the listing
                        // order.
                        if (this.shuffle) {
                            Collections.shuffle(this.items);
                        }
                        // Playback runs as another background task, and PlayAfterLoadTask reads
                        // items and keepPosition from this task.
                        BackgroundTask.execute(this.activity, false, new PlayAfterLoadTask(this));
                        return;
                    case 1:
                        if (this.shuffle) {
                            Collections.shuffle(this.items);
                        }
                        MediaActions.enqueueTracks(this.activity, this.items, 1);
                        return;
                    case 2:
                    case 3:
                        MediaActions.enqueueTracks(this.activity, this.items, this.actionMode);
                        return;
                    default:
                        // The callback receives this task's own items list.
                        if (this.callback != null) {
                            this.callback.onResult(this.items);
                        }
                        break;
                }
            }
        } catch (Exception localException) {
        }
    }

    @Override
    public Void doInBackground(String... paramVarArgs) {
        try {
            int offset = 0;
            for (Integer index : indices) {
                RemoteFile item = (RemoteFile) JNetworkBrowserActivity.getItemList(activity).get(index);
                if (item.isDirectory()) {
                    currentName = item.getName();
                    publishProgress(new Integer[]{offset});
                    ArrayList<MediaItem> tmpItems = null;

                    TagReader path = new TagReader(item.getPath(), false);
                    if (FileUtils.isDavProtocol(path.getScheme())) {
                        // shallow is passed as shadowCopy, so a shallow load lists only the
                        // selected folder's own files.
                        tmpItems = listDavFiles(this.activity, item.getPath(), item.getRoot(), shallow);
                    } else {
                        // Same per-host version cache as DownloadTask: 1 goes straight to SMB1,
                        // and 0 records whichever version returned a non-empty list.
                        int fileSystemType = JNetworkUtils.findServerVersionForHost(path.getHost());
                        if (fileSystemType != 1) {
                            tmpItems = listSmb2Files(this.activity, item.getPath(), null, shallow);
                        }
                        if ((tmpItems != null) && !tmpItems.isEmpty() && (fileSystemType == 0)) {
                            JNetworkUtils.saveServerVersionForHost(path.getHost(), 2);
                        }
                        if ((tmpItems == null) || (tmpItems.isEmpty() && (fileSystemType == 0))) {
                            tmpItems = listSmb1Files(this.activity, item.getPath(), null, shallow);
                            if ((tmpItems != null) && !tmpItems.isEmpty() && (fileSystemType == 0)) {
                                JNetworkUtils.saveServerVersionForHost(path.getHost(), 1);
                            }
                        }
                    }
                    if (tmpItems != null) {
                        this.items.addAll(tmpItems);
                    }
                } else {
                    // Single selected files are added without the media-type filter that folder
                    // listings apply.
                    items.add(new MediaItem(item));
                }
                // Either the listener's flag or the task's cancel state ends the loop; the items
                // gathered so far stay in items.
                if ((cancelled) || (isCancelled())) {
                    break;
                }
                offset++;
            }
            // An exception before this line skips completeBackground and leaves items partly
            // filled.
            completeBackground();
        } catch (Exception localException) {
        }
        return null;
    }

    /**
     * This is the shared end of the success and cancel paths. Items are dispatched first, then the
     * busy state, dialog and busy indicator are cleared.
     */
    public final void onLoadFinished(boolean cancelled) {
        if (!cancelled) {
            dispatchLoadedItems();
        }
        this.activity.setBusy(false);
        this.progressDialog.dismissDialog();
        MediaActions.setBusyIndicator(this.activity, false);
    }

    public final ArrayList<MediaItem> listDavFiles(Context context, String path, String root, boolean shadowCopy) {
        return listFilesWithProvider(context, path, root, shadowCopy, new DavListProvider(this));
    }

    /**
     * Same walk as in DownloadTask: subfolder files come first, then this folder's media files.
     * Every failure is swallowed and the partial list is returned, and nothing is logged when the
     * listing is null or empty.
     */
    public final ArrayList<MediaItem> listFilesWithProvider(Context context, String path, String root, boolean shadowCopy, JNetworkUtils.FileListProvider provider) {
        ArrayList<MediaItem> localArrayList = new ArrayList();
        try {
            RemoteFile[] items = provider.listFiles(context, path, root);
            if ((items != null) && (items.length != 0)) {
                try {
                    Arrays.sort(items, new JNetworkBrowserActivity.FileComparator(2, 0));
                } catch (Exception localException) {
                    Logger.logWarning("SORT: " + localException.toString());
                }
                if (!shadowCopy) {
                    for (int i = 0; i < items.length; i++) {
                        try {
                            RemoteFile file = items[i];
                            if (file.isDirectory()) {
                                this.currentName = file.getName();
                                // onProgressUpdate ignores this value and shows only currentName.
                                publishProgress(new Integer[]{i});
                                ArrayList<MediaItem> tmpItems = listFilesWithProvider(context, file.getPath(), file.getRoot(), shadowCopy, provider);
                                localArrayList.addAll(tmpItems);
                            }
                        } catch (Exception localException) {
                        }
                        if ((this.cancelled) || (isCancelled())) {
                            break;
                        }
                    }
                }
                for (int i = 0; i < items.length; i++) {
                    RemoteFile file = items[i];
                    if (!file.isDirectory()) {
                        int t = FileTypeUtil.getMediaType(file.getName());
                        if (t != 0) {
                            localArrayList.add(new MediaItem(file));
                        }
                    }
                    // Returning here ends this level; enclosing levels stop at their own cancel
                    // checks.
                    if ((this.cancelled) || (isCancelled())) {
                        return localArrayList;
                    }
                }
            }
        } catch (Exception localException) {
        }
        return localArrayList;
    }

    public final ArrayList<MediaItem> listSmb1Files(Context context, String path, String root, boolean shadowCopy) {
        return listFilesWithProvider(context, path, root, shadowCopy, new Smb1ListProvider(this));
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        onLoadFinished(true);
    }

    /**
     * No title is set; the Cancel button goes in slot -2, which CancelListLoadListener disables.
     */
    @Override
    public void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setMessage("");
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setProgressStyle(0);
        this.progressDialog.setButton(-2, this.context.getString(R.string.cancel), new CancelListLoadListener(this));
        this.progressDialog.showDialog();
    }

    public final ArrayList<MediaItem> listSmb2Files(Context paramContext, String dirPath, String root, boolean shadowCopy) {
        return listFilesWithProvider(paramContext, dirPath, root, shadowCopy, new Smb2ListProvider(this));
    }

    @Override
    public void onPostExecute(Void resultCode) {
        super.onPostExecute(resultCode);
        onLoadFinished(false);
    }

    @Override
    public void onProgressUpdate(Integer... paramVarArgs) {
        super.onProgressUpdate(paramVarArgs);
        long l = SystemClock.uptimeMillis();
        // Shows the raw currentName at most once per 300 ms of uptime, so a folder reached sooner
        // is not displayed.
        if (l - this.lastUpdateTime > 300L) {
            this.lastUpdateTime = l;
            this.progressDialog.setMessage(this.currentName);
        }
    }
}
