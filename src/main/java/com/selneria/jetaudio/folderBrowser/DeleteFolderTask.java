/*
 * Builds the list of songs to delete for one browser entry: a folder is scanned at top level only,
 * and a single file becomes one MediaItem. Back on the UI thread, an entry with no songs is
 * dropped without asking. Otherwise the window records the pending file, clears its selected ids
 * and stores the result of MediaActions.deleteItems, whose dialog reports to
 * DeleteConfirmCallback.
 */
package com.selneria.jetaudio.folderBrowser;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudioplut.R;

import java.io.File;
import java.util.ArrayList;

import unnamed.BackgroundTask;
import unnamed.BrowserEntry;
import unnamed.MediaItem;

/**
 * Collects the songs of an entry in the background, then asks for
 * confirmation before deleting them.
 */
public class DeleteFolderTask implements BackgroundTask.TaskCallback {
    public final BrowserEntry entry;
    /**
     * Stays null if the folder scan throws; onPostExecute treats null the same as an empty list.
     */
    private ArrayList<MediaItem> items = null;
    public final JFolderBrowserWnd wnd;

    public DeleteFolderTask(JFolderBrowserWnd browserWnd, BrowserEntry theEntry) {
        this.wnd = browserWnd;
        this.entry = theEntry;
    }

    @Override
    public boolean doInBackground() {
        try {
            if (this.entry.isFolder()) {
                this.items = MediaActions.getSongsInFolder(this.wnd, new File(this.entry.getPath()), false, -1, 0);
            } else {
                this.items = new ArrayList<>();
                this.items.add(new MediaItem(this.entry));
            }
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public void onPostExecute(boolean cancel) {
        int flag;
        // A folder with no songs is removed from the listing without a prompt; in every empty case
        // multi-select is left.
        if (this.items == null || this.items.size() <= 0) {
            if (this.entry.isFolder()) {
                JFolderBrowserWnd.removeEntry(this.wnd, this.entry.getFile());
            }
            this.wnd.exitMultiSelectMode();
            return;
        }
        if (this.entry.isFolder()) {
            flag = R.string.delete_confirm_music_folder;
        } else {
            flag = R.string.delete_confirm_song;
        }
        // The chosen format string takes the entry's name as its single argument.
        String question = String.format(this.wnd.getString(flag), this.entry.getName());
        JFolderBrowserWnd.setPendingDeleteFile(this.wnd, this.entry.getFile());
        JFolderBrowserWnd.setSelectedIds(this.wnd, null);
        JFolderBrowserWnd.setPendingDeleteFlag(this.wnd, MediaActions.deleteItems(this.wnd, this.items, question, false, new DeleteConfirmCallback(this)));
    }
}
