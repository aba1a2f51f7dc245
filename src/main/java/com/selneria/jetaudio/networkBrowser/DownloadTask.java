/*
 * Collects the files to download from the browser's selected entries on a background thread and
 * hands them to JDownloadService. onPreExecute shows a progress dialog whose Cancel button sets
 * cancelled. doInBackground turns each selected file into a DownloadItem and expands each selected
 * folder through listFilesWithProvider, choosing DAV, SMB2 or SMB1 per folder. onPostExecute
 * dismisses the dialog, then shows an error dialog, does nothing on cancel or an empty result, or
 * queues the results and starts the download service with their count and total size.
 */
package com.selneria.jetaudio.networkBrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import unnamed.BackgroundTask;
import unnamed.DownloadItem;
import unnamed.FileDeleter;
import unnamed.FileTypeUtil;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.PermissionUtils;
import unnamed.ProgressDialog;
import unnamed.RemoteFile;
import unnamed.TagReader;

public class DownloadTask extends BackgroundTask<String, Integer, Integer> {

    public final JNetworkBrowserActivity activity;
    public final Context context;
    /**
     * These are positions in the activity's item list and are looked up with getItemList only when
     * the task runs, so that list must still match the selection by then.
     */
    public final Integer[] indices;
    public final String curPath;
    public final String dstPath;
    /**
     * Volatile because the Cancel listener writes it on the UI thread while the background loops
     * read it.
     */
    public volatile boolean cancelled = false;
    /**
     * Filled only by doInBackground; onPostExecute reads it after the background work has ended.
     */
    public ArrayList<DownloadItem> results = new ArrayList();
    public ProgressDialog progressDialog;
    /**
     * Written on the background thread just before each publishProgress, then shown by
     * onProgressUpdate.
     */
    public String currentName = "";
    /**
     * Uptime in ms of the last change to the dialog message, used to limit updates to one per 300
     * ms.
     */
    public long lastUpdateTime = 0;
    public long chunkSize = 1024;

    public DownloadTask(JNetworkBrowserActivity activity, Context context, Integer[] indices, String curPath, String dstPath) {
        this.activity = activity;
        this.context = context;
        this.indices = indices;
        this.curPath = curPath;
        this.dstPath = dstPath;
    }

    @Override
    public Integer doInBackground(String... paramVarArgs)
    {
        // Index into indices, published as progress; it counts selected entries, not files found.
        int offset = 0;
        try
        {
            for (Integer index : this.indices) {
                // The cast requires every entry of the activity's list to be a RemoteFile, and any
                // failure ends the whole run with -10.
                RemoteFile item = (RemoteFile) JNetworkBrowserActivity.getItemList(this.activity).get(index);
                if (item.isDirectory())
                {
                    this.currentName = item.getName();
                    publishProgress(new Integer[] { Integer.valueOf(offset) });
                    ArrayList<DownloadItem> tmpResults = null;

                    TagReader path = new TagReader(item.getPath(), false);
                    // DAV folders pass their root along, while the SMB listings receive null as
                    // root.
                    if (FileUtils.isDavProtocol(path.getScheme()))
                    {
                        tmpResults = listDavFiles(this.activity, item.getPath(), item.getRoot(), false);
                    }
                    else
                    {
                        // Per-host stored version: 1 skips SMB2 and goes straight to SMB1. 0 means
                        // none is stored yet, and the version whose listing returns a non-empty
                        // list is recorded.
                        int fileSystemType = JNetworkUtils.findServerVersionForHost(path.getHost());
                        if (fileSystemType != 1) {
                            tmpResults = listSmb2Files(this.activity, item.getPath(), false);
                        }
                        // Example with nothing stored (0): if SMB2 lists 3 files, 2 is stored and
                        // SMB1 is skipped; if SMB2 gives null or an empty list, SMB1 is tried and
                        // 1 is stored if it finds files. With 2 stored, SMB1 runs only when SMB2
                        // returns null.
                        if ((tmpResults != null) && !tmpResults.isEmpty() && (fileSystemType == 0)) {
                            JNetworkUtils.saveServerVersionForHost(path.getHost(), 2);
                        }
                        if ((tmpResults == null) || (tmpResults.isEmpty() && (fileSystemType == 0)))
                        {
                            tmpResults = listSmb1Files(this.activity, item.getPath(), false);
                            if ((tmpResults != null) && !tmpResults.isEmpty() && (fileSystemType == 0)) {
                                JNetworkUtils.saveServerVersionForHost(path.getHost(), 1);
                            }
                        }
                    }
                    if (tmpResults != null)
                    {
                        // Folder listings build items with the one-argument constructor, so the
                        // task's source and destination paths are set on each item here, as the
                        // three-argument form does for single files.
                        for (DownloadItem tmpItem : tmpResults)
                        {
                            tmpItem.curPath = this.curPath;
                            tmpItem.dstPath = this.dstPath;
                        }
                        this.results.addAll(tmpResults);
                    }
                }
                else
                {
                    this.results.add(new DownloadItem(item, this.curPath, this.dstPath));
                }
                // The check comes after the entry is added, but onPostExecute queues nothing on
                // -1, so a cancelled run drops everything.
                if (this.cancelled) {
                    break;
                }
                offset++;
            }
            // Result codes: 0 means done, -1 means cancelled and -10 means an exception;
            // onPostExecute treats -10 and below as errors.
            if (this.cancelled) {
                return -1;
            }
            return 0;
        }
        catch (Exception localException)
        {
            // An exception, including a bad index or cast, ends the whole collection with -10, and
            // nothing gathered so far is queued.
            Logger.log("DOWNLOAD: error: " + localException.toString());
        }
        return -10;
    }

    /**
     * The activity's busy flag is cleared before the dialog is touched, so it is reset even if
     * dismissing the dialog throws.
     */
    public final void dismissProgress(boolean paramBoolean)
    {
        this.activity.setBusy(false);
        try
        {
            this.progressDialog.dismissDialog();
            MediaActions.setBusyIndicator(this.activity, false);
            return;
        }
        catch (Exception localException) {}
    }

    public ArrayList<DownloadItem> listDavFiles(Context context, String path, String root, boolean shadowCopy) {
        return listFilesWithProvider(context, path, root, shadowCopy, new DavFileListProvider(this));
    }

    /**
     * Lists one folder and, unless shadowCopy is set, descends depth-first into its subfolders
     * with the same provider. Subfolder files come before the folder's own media files. Example:
     * folder A holding subfolder B (x.mp3) and a.mp3 yields x.mp3, then a.mp3. Failures never
     * propagate: a null or empty listing, or an exception, returns whatever was gathered, possibly
     * an empty list.
     */
    public ArrayList<DownloadItem> listFilesWithProvider(Context context, String path, String root, boolean shadowCopy, JNetworkUtils.FileListProvider provider)
    {
        ArrayList<DownloadItem> localArrayList = new ArrayList();

        try
        {
            RemoteFile[] items = provider.listFiles(context, path, root);
            if ((items == null) || (items.length == 0))
            {
                Logger.log("SMB: DOWNLOAD: getFileList: error");
                return localArrayList;
            }
            try
            {
                // A sort failure is only logged, and the listing continues in the provider's
                // order.
                Arrays.sort(items, new JNetworkBrowserActivity.FileComparator(2, 0));
            }
            catch (Exception localException)
            {
                Logger.logWarning("SORT: " + localException.toString());
            }
            if (!shadowCopy)
            {
                for (int offset = 0; offset < items.length; offset++)
                {
                    // A failure inside one subfolder is swallowed so that its siblings are still
                    // listed.
                    try
                    {
                        RemoteFile file = items[offset];
                        if (file.isDirectory())
                        {
                            this.currentName = file.getName();
                            // The value here is the position within this folder, while
                            // doInBackground publishes the selection index; onProgressUpdate
                            // ignores both and shows only currentName.
                            publishProgress(new Integer[] { offset });
                            ArrayList<DownloadItem> tmpResults = listFilesWithProvider(context, file.getPath(), file.getRoot(), shadowCopy, provider);
                            localArrayList.addAll(tmpResults);
                        }
                    }
                    catch (Exception localException)
                    {
                    }
                    if (this.cancelled) {
                        break;
                    }
                }
            }
            for (int i = 0; i < items.length; i++)
            {
                RemoteFile file = items[i];
                // Only files whose name gives a nonzero media type are kept; directories are
                // handled by the recursion above.
                if (!file.isDirectory() && FileTypeUtil.getMediaType(file.getName()) != 0)
                {
                    localArrayList.add(new DownloadItem(file));
                }
                // On cancel the files gathered so far are returned, and each enclosing level
                // breaks out of its own loops at its next check.
                if (this.cancelled) {
                    return localArrayList;
                }
            }
            return localArrayList;
        }
        catch (Exception localException)
        {
            Logger.log("SMB: DOWNLOAD: getFileList error: " + localException.toString());
        }
        return localArrayList;
    }

    public ArrayList<DownloadItem> listSmb1Files(Context context, String path, boolean shadowCopy)
    {
        return listFilesWithProvider(context, path, null, shadowCopy, new Smb1FileListProvider(this));
    }

    public ArrayList<DownloadItem> listSmb2Files(Context paramContext, String paramString, boolean shadowCopy)
    {
        return listFilesWithProvider(paramContext, paramString, null, shadowCopy, new Smb2FileListProvider(this));
    }

    @Override
    public void onCancelled()
    {
        super.onCancelled();
        dismissProgress(true);
    }

    @Override
    public void onPreExecute()
    {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setTitle(this.context.getString(R.string.downloading));
        this.progressDialog.setMessage("");
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setProgressStyle(0);
        this.progressDialog.setButton(-2, this.context.getString(R.string.cancel), new CancelDownloadListener(this));
        this.progressDialog.showDialog();
    }

    @Override
    public void onPostExecute(Integer resultCode)
    {
        super.onPostExecute(resultCode);
        dismissProgress(false);
        try
        {
            // A -30 result with storage permission only triggers a cache cleanup and shows no
            // message.
            if ((PermissionUtils.hasStoragePermission(this.activity)) && (resultCode.intValue() == -30))
            {
                try
                {
                    FileDeleter.cleanupCache(this.activity);
                    return;
                }
                catch (Exception localException1)
                {
                    return;
                }
            }
            // Codes of -10 and below share a base message. -11 and -20 to -23 append a specific
            // reason; other codes such as -10 show the base message alone.
            if (resultCode.intValue() <= -10)
            {
                String message = this.context.getString(R.string.download_err_msg);
                switch (resultCode.intValue())
                {
                    case -23:
                        message = message + "\n" + this.context.getString(R.string.download_err_msg_read);
                        break;
                    case -22:
                        message = message + "\n" + this.context.getString(R.string.download_err_msg_write);
                        break;
                    case -21:
                        message = message + "\n" + this.context.getString(R.string.download_err_msg_create_file);
                        break;
                    case -20:
                        message = message + "\n" + this.context.getString(R.string.download_err_msg_create_dir);
                        break;
                    case -11:
                        message = message + "\n" + this.context.getString(R.string.download_err_msg_insufficient_storage);
                        break;
                }
                new AlertDialog.Builder(this.context).setTitle(this.activity.getString(R.string.download)).setMessage(message).setNegativeButton(R.string.close, null).show();
                return;
            }
            // When cancelled (-1) or nothing was found, the dialog is already gone and nothing is
            // queued.
            if ((resultCode.intValue() == -1) || (this.results == null) || (this.results.size() <= 0)) {
                return;
            }
            // Example: items of size 100, 200 and 300 give num_downloads 3 and total_size 600.
            int itemCount = this.results.size();
            long totalSize = 0L;
            Iterator<DownloadItem> iterator = this.results.iterator();
            while (iterator.hasNext())
            {
                DownloadItem tmpItem = iterator.next();
                totalSize += tmpItem.getSize();
            }
            // The items are queued on the service before the start intent is sent; the intent
            // carries only the count, total size and paths, not the items.
            JDownloadService.enqueueDownloads(this.results);
            JNetworkBrowserActivity.notifyDownloadQueued(this.activity);
            Intent intent = new Intent(this.context, JDownloadService.class);
            intent.setAction("com.selneria.jetaudioplut.downloadservicecommand.start");
            intent.putExtra("num_downloads", itemCount);
            intent.putExtra("total_size", totalSize);
            intent.putExtra("cur_path", this.curPath);
            intent.putExtra("dst_path", this.dstPath);
            this.context.startService(intent);
        }
        catch (Exception localException2)
        {
            // Failures here are only logged; the progress dialog was already dismissed at the top.
            Logger.log("DOWNLOAD: error: " + localException2.toString());
        }
    }

    @Override
    public void onProgressUpdate(Integer... mFileIndex)
    {
        super.onProgressUpdate(mFileIndex);
        // Uptime is used, so clock changes don't affect the 300 ms limit. Updates within 300 ms of
        // the last one are dropped, so a quickly passed folder may never be shown.
        long l = SystemClock.uptimeMillis();
        if (l - this.lastUpdateTime > 300L)
        {
            this.lastUpdateTime = l;
            this.progressDialog.setMessage(FileUtils.getFileName(this.currentName, true));
        }
    }
}
