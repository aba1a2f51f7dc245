package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudioplut.R;
import com.selneria.jetaudioplut.R;
import com.selneria.jetaudioplut.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds the media library again: every audio file under the given folders (all storage volumes
 * when none are given) is handed to the system's media scanner, so the library lists it with
 * fresh tags. The callback, if any, hears the end on the main thread.
 */
public class MediaLibraryBuilder {

    private final Activity activity;
    private final boolean showProgress;
    private final MediaActions.ActionCallback callback;
    private ProgressDialog progress;

    public MediaLibraryBuilder(Activity activity, boolean showProgress, MediaActions.ActionCallback callback) {
        this.activity = activity;
        this.showProgress = showProgress;
        this.callback = callback;
    }

    /** folders empty: all storage volumes. */
    public void build(String[] folders) {
        final String[] roots = folders.length > 0 ? folders : FileDeleter.getStorageRoots(activity);
        if (showProgress) {
            progress = ProgressDialog.show(activity, null, activity.getString(R.string.build_library_progress), true, false);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> paths = new ArrayList<String>();
                for (String root : roots) {
                    collect(new File(root), paths);
                }
                scan(paths.toArray(new String[paths.size()]));
            }
        }).start();
    }

    /** Back to the library as the system builds it: every storage volume is scanned again. */
    public void rollback() {
        build(new String[0]);
    }

    private static void collect(File dir, ArrayList<String> paths) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isHidden()) {
                continue;
            }
            if (file.isDirectory()) {
                collect(file, paths);
            } else if (FileTypeUtil.getMediaType(file.getName()) != 0) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    private void scan(final String[] paths) {
        if (paths.length == 0) {
            finish();
            return;
        }
        MediaScannerConnection.scanFile(activity.getApplicationContext(), paths, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    private int done;

                    @Override
                    public synchronized void onScanCompleted(String path, Uri uri) {
                        if (++done == paths.length) {
                            finish();
                        }
                    }
                });
    }

    private void finish() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                if (callback != null) {
                    callback.onComplete(true);
                }
            }
        });
    }
}
