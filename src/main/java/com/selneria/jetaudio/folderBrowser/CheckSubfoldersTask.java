/*
 * Runs off the UI thread to gather a folder's songs twice, using the window's current sort mode
 * and order, then compares the two counts back on the UI thread. When the counts match, the full
 * list is enqueued with the stored mode. Otherwise a yes/no dialog passes this task to
 * IncludeSubfoldersClick or ExcludeSubfoldersClick, which read its public list fields when a
 * button is pressed.
 */
package com.selneria.jetaudio.folderBrowser;

import android.app.AlertDialog;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudioplut.R;

import java.io.File;
import java.util.ArrayList;

import unnamed.BackgroundTask;
import unnamed.BrowserEntry;
import unnamed.MediaItem;

/**
 * Loads the folder's songs twice, with the sub-folder flag off and on, and asks
 * the user which list to use when the two counts differ.
 */
public class CheckSubfoldersTask implements BackgroundTask.TaskCallback {
    /**
     * Stays null if loading throws before it is assigned; onPostExecute counts null as zero.
     */
    public ArrayList<MediaItem> allItems;
    public final int mode;
    public final BrowserEntry entry;
    public ArrayList<MediaItem> topLevelItems;
    public final JFolderBrowserWnd wnd;

    public CheckSubfoldersTask(JFolderBrowserWnd browserWnd, BrowserEntry theEntry, int theMode) {
        this.wnd = browserWnd;
        this.entry = theEntry;
        this.mode = theMode;
        this.topLevelItems = null;
        this.allItems = null;
    }

    @Override // unnamed.BackgroundTask.TaskCallback
    public boolean doInBackground() {
        // Both loads share one try, so an exception in the first also skips the second; the
        // exception is swallowed and the method still returns true.
        try {
            this.topLevelItems = MediaActions.getSongsInFolder(this.wnd, new File(this.entry.getPath()), false, JFolderBrowserWnd.getSortModeValue(this.wnd), JFolderBrowserWnd.getSortOrderValue(this.wnd));
            this.allItems = MediaActions.getSongsInFolder(this.wnd, new File(this.entry.getPath()), true, JFolderBrowserWnd.getSortModeValue(this.wnd), JFolderBrowserWnd.getSortOrderValue(this.wnd));
        } catch (Exception e) {
        }
        return true;
    }

    @Override // unnamed.BackgroundTask.TaskCallback
    public void onPostExecute(boolean readListResult) {
        int topLevelCount;
        int allCount;
        if (this.topLevelItems == null) {
            topLevelCount = 0;
        } else {
            topLevelCount = this.topLevelItems.size();
        }
        if (this.allItems == null) {
            allCount = 0;
        } else {
            allCount = this.allItems.size();
        }
        // Example: 12 top-level songs and 12 in total means sub-folders add nothing, so the full
        // list is enqueued without asking.
        if (topLevelCount == allCount) {
            MediaActions.enqueueTracks(this.wnd, this.allItems, this.mode);
            return;
        }
        // The dialog is built only after both loads have finished, so the button listeners always
        // see the final list fields.
        new AlertDialog.Builder(this.wnd).setTitle(R.string.inc_subfolder_title).setMessage(R.string.inc_subfolder_msg).setPositiveButton(R.string.yes, new IncludeSubfoldersClick(this)).setNegativeButton(R.string.no, new ExcludeSubfoldersClick(this)).show();
    }
}
