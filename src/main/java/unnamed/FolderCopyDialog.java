/*
 * Builds a chain of AlertDialogs: tapping a listed folder opens a new dialog for that folder. The
 * folder is captured in final locals that the item, OK and new-folder handlers use. show takes the
 * start folder from the default preferences, and falls back to the primary external storage when
 * the stored path is missing or not a folder. select writes the choice back only when
 * rememberFolder is set, then passes the absolute path to the listener.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.EditText;

import com.selneria.jetaudioplut.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Folder chooser: lists the sub folders of a folder (".." goes up), OK takes the folder shown.
 * It opens at the folder stored under prefKey in the app's settings and stores the choice there.
 */
public class FolderCopyDialog {

    public interface OnFolderSelectedListener {
        /**
         * Receives the absolute path of the folder shown when OK was pressed.
         */
        void onFolderSelected(String folder);
    }

    private final Activity activity;
    private final String prefKey;
    /**
     * Adds a neutral button that creates a subfolder of the folder shown.
     */
    private final boolean allowNewFolder;
    private final boolean rememberFolder;
    private final OnFolderSelectedListener listener;

    public FolderCopyDialog(Activity activity, String prefKey, OnFolderSelectedListener listener) {
        // Defaults: no new-folder button, and the choice is remembered under prefKey.
        this(activity, prefKey, false, true, listener);
    }

    public FolderCopyDialog(Activity activity, String prefKey, boolean allowNewFolder, boolean rememberFolder,
                            OnFolderSelectedListener listener) {
        this.activity = activity;
        this.prefKey = prefKey;
        this.allowNewFolder = allowNewFolder;
        this.rememberFolder = rememberFolder;
        this.listener = listener;
    }

    private SharedPreferences prefs() {
        // the app's settings file (its package name + "_preferences")
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public void show() {
        // A missing key or a stored folder that no longer exists falls back to external storage.
        File dir = new File(prefs().getString(prefKey, ""));
        if (!dir.isDirectory()) {
            dir = Environment.getExternalStorageDirectory();
        }
        open(dir);
    }

    private void open(final File dir) {
        final ArrayList<File> folders = new ArrayList<File>();
        ArrayList<String> names = new ArrayList<String>();
        File parent = dir.getParentFile();
        // ".." is offered only when the parent exists and is readable, so navigation stops at
        // unreadable levels.
        if (parent != null && parent.canRead()) {
            folders.add(parent);
            names.add("..");
        }
        File[] list = dir.listFiles();
        if (list != null) {
            // Sorted by path, which orders the folders by name within one folder.
            Arrays.sort(list);
            for (File file : list) {
                // Plain files and hidden folders are left out. folders and names are filled side
                // by side, so the same index picks the entry in both.
                if (file.isDirectory() && !file.isHidden()) {
                    folders.add(file);
                    names.add(file.getName());
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(dir.getAbsolutePath())
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        open(folders.get(which));
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK picks the folder this dialog shows, not a folder in the list.
                        select(dir);
                    }
                }).setNegativeButton(R.string.cancel, null);
        if (allowNewFolder) {
            builder.setNeutralButton(R.string.new_folder, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    askNewFolder(dir);
                }
            });
        }
        builder.show();
    }

    private void askNewFolder(final File dir) {
        final EditText name = new EditText(activity);
        new AlertDialog.Builder(activity).setTitle(R.string.new_folder).setView(name)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = name.getText().toString().trim();
                        File folder = new File(dir, text);
                        // a failed or empty name shows the same folder again
                        open(!TextUtils.isEmpty(text) && (folder.isDirectory() || folder.mkdirs()) ? folder : dir);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel returns to the folder the new-folder request came from.
                        open(dir);
                    }
                }).show();
    }

    private void select(File dir) {
        String path = dir.getAbsolutePath();
        if (rememberFolder) {
            // commit writes synchronously before the listener runs.
            prefs().edit().putString(prefKey, path).commit();
        }
        // The listener may be null, and then the choice is only stored.
        if (listener != null) {
            listener.onFolderSelected(path);
        }
    }
}
