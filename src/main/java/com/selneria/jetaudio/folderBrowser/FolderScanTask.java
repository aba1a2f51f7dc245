/*
 * Gathers songs for a set of selected browser entries off the UI thread while a progress dialog
 * counts the entries. Each folder's top-level songs are appended to one list, and the index where
 * that folder starts is recorded by path; each plain file adds one MediaItem. CancelScanClick sets
 * the volatile cancelled flag, which is polled after each entry. On a normal finish the list and
 * index map go to the ListCallback, and the dialog is dismissed either way. onPreExecute must run
 * first, because it creates the dialog that the other callbacks use.
 */
package com.selneria.jetaudio.folderBrowser;

import android.content.Context;
import android.os.SystemClock;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudioplut.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.BackgroundTask;
import unnamed.BrowserEntry;
import unnamed.MediaItem;
import unnamed.ProgressDialog;

public class FolderScanTask extends BackgroundTask<String, Integer, Void> {
    public volatile boolean cancelled = false;
    final private Context context;
    /**
     * Maps a folder path to the songs index of its first song; for example, folder A with 5 songs
     * followed by folder B gives A to 0 and B to 5.
     */
    private HashMap<String, Integer> folderStartIndex;
    final private JFolderBrowserWnd.ListCallback listCallback;
    /**
     * Used as the dialog's maximum in onPreExecute; it comes from the caller, not from
     * selectedIds.
     */
    private final int maxProgress;
    /**
     * Uptime in milliseconds of the last detail-text change, used to throttle name updates.
     */
    private long lastUpdateTime = 0;
    public ProgressDialog progressDialog;
    final private Integer[] selectedIds;
    private ArrayList<MediaItem> songs;
    final private JFolderBrowserWnd wnd;

    public FolderScanTask(JFolderBrowserWnd browserWnd, Context context2, int scanSize, Integer[] selIds, JFolderBrowserWnd.ListCallback listCallback2) {
        this.songs = new ArrayList<>();
        this.folderStartIndex = new HashMap<>();
        this.wnd = browserWnd;
        this.context = context2;
        this.maxProgress = scanSize;
        this.selectedIds = selIds;
        this.listCallback = listCallback2;
    }

    @Override
    public Void doInBackground(String... arg0) {
        try {
            int n = 0;
            Integer[] arr$ = this.selectedIds;
            for (Integer selId : arr$) {
                BrowserEntry entry = JFolderBrowserWnd.getItems(this.wnd).get(selId);
                if (entry.isFolder()) {
                    // Progress is published only for folders, before their scan, with the number
                    // of entries already handled.
                    publishProgress(n);
                    this.folderStartIndex.put(entry.getPath(), this.songs.size());
                    ArrayList<MediaItem> subItems = MediaActions.getSongsInFolder(this.wnd, new File(entry.getPath()), false, JFolderBrowserWnd.getSortModeValue(this.wnd), JFolderBrowserWnd.getSortOrderValue(this.wnd));
                    if (subItems != null) {
                        this.songs.addAll(subItems);
                    }
                } else {
                    this.songs.add(new MediaItem(entry));
                }
                // Checked after the current entry is added, so a cancel still finishes that entry;
                // onPostExecute then skips delivering the list.
                if (this.cancelled) {
                    break;
                }
                n++;
            }
            // Skipped if an exception is thrown, because the catch marks the scan cancelled and
            // returns null.
            completeBackground();
            return null;
        } catch (Exception e) {
            // An exception counts as a cancel, so onPostExecute delivers no partial list.
            this.cancelled = true;
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (this.listCallback != null && !this.cancelled) {
            this.listCallback.onItemsReady(this.songs, this.folderStartIndex);
        }
        this.progressDialog.dismissDialog();
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (values != null && values.length > 0) {
            int progress = values[0].intValue();
            // The published count starts at 0, so +1 makes the entry now being scanned visible;
            // the first entry shows 1.
            this.progressDialog.setProgress(progress + 1);
            // The bar moves on every update, but the entry name changes at most once every 300 ms.
            if (SystemClock.uptimeMillis() - this.lastUpdateTime > 300) {
                this.lastUpdateTime = SystemClock.uptimeMillis();
                // Bounds check before using the value as an index into selectedIds.
                if (progress >= 0 && progress < this.selectedIds.length) {
                    BrowserEntry entry = JFolderBrowserWnd.getItems(this.wnd).get(this.selectedIds[progress]);
                    this.progressDialog.setDetailText(entry.getName());
                }
            }
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setMessage("");
        // With back-press and outside-touch cancelling turned off, the cancel button added below
        // is the only way to stop the scan.
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setMax(this.maxProgress);
        this.progressDialog.setProgressStyle(1);
        this.progressDialog.setButton(-2, this.context.getString(R.string.cancel), new CancelScanClick(this));
        this.progressDialog.showDialog();
    }
}
