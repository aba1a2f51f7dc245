/*
 * Walks the music folders on a background thread and hands every collected path to the media
 * scanner in a single call. The walk descends into every non-hidden sub-folder and collects the
 * absolute paths of files rated as media type 1. An optional indeterminate progress dialog with a
 * Cancel button is shown before the walk and dismissed at the end. The callback, if present,
 * learns of completion or cancellation. Cancellation is checked for each file, so a cancelled walk
 * stops early and scans nothing.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudioplut.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds the media library for the player: every audio file under the music folders (the given
 * ones, or those of the settings) is handed to the media scanner. The callback may be null (the
 * settings screen starts it without one).
 */
public class LibraryRebuildTask extends BackgroundTask<String, Integer, Boolean> {

    public final Context context;
    public final boolean showProgress;
    public final MediaActions.ActionCallback callback;
    /**
     * Set only when showProgress is true; otherwise it stays null, which the end handlers check.
     */
    public ProgressDialog progressDialog;

    public LibraryRebuildTask(Context context, boolean showProgress, MediaActions.ActionCallback callback) {
        this.context = context;
        this.showProgress = showProgress;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (!showProgress) return;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.build_library_for_jetaudio_title));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel(false) does not interrupt the worker; the walk stops by polling
                // isCancelled.
                cancel(false);
            }
        });
        progressDialog.showDialog();
    }

    /** Back to the library as the system builds it: every storage volume is scanned again. */
    public void rollback() {
        // Runs the same walk over the storage roots from FileDeleter instead of the music folders.
        execute(FileDeleter.getStorageRoots(context));
    }

    @Override
    protected Boolean doInBackground(String... folders) {
        // A null or empty argument list falls back to the music folders of the settings.
        if (folders == null || folders.length == 0) folders = MediaActions.getMusicFolders(context, false);
        ArrayList<String> paths = new ArrayList<String>();
        for (String folder : folders) {
            collect(new File(folder), paths);
        }
        // A walk cut short by cancellation never starts a scan, even for paths already collected.
        if (isCancelled()) return false;
        // No MIME types and no completion listener are passed, so the scanner infers types and the
        // task does not wait for the scan to finish.
        if (!paths.isEmpty()) MediaScannerConnection.scanFile(context, paths.toArray(new String[0]), null, null);
        return true;
    }

    private void collect(File folder, ArrayList<String> paths) {
        File[] list = folder.listFiles();
        // listFiles returns null for unreadable folders or non-folders; they are silently skipped.
        if (list == null) return;
        for (File file : list) {
            if (isCancelled()) return;
            if (file.isDirectory()) {
                // Hidden folders are not descended into; hidden files are still collected if their
                // type matches.
                if (!file.isHidden()) collect(file, paths);
            } else if (FileTypeUtil.getMediaType(file.getName()) == 1) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (progressDialog != null) progressDialog.dismissDialog();
        // A null result counts as failure.
        if (callback != null) callback.onComplete(result != null && result);
    }

    @Override
    protected void onCancelled(Boolean result) {
        // Cancellation dismisses the dialog and reports onCancel instead of onComplete.
        if (progressDialog != null) progressDialog.dismissDialog();
        if (callback != null) callback.onCancel();
    }
}
