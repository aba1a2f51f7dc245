/*
 * Copies and deletes files, falling back to storage access framework documents when a plain
 * java.io call fails. openDocumentFile turns an absolute path into a document id of the form
 * volume:relative/path, finds a persisted writable tree grant that covers it, and creates any
 * missing parents recursively when asked. copyFiles runs copyRecursive in a background task and
 * collects every written path in one shared TransferResult, so a failure can delete those files
 * again and a success can pass them to the media scanner. Storage roots come from the app's
 * external files folders cut at /Android/data/, with the primary volume first. findRoot depends on
 * that order.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.selneria.jetaudioplut.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * File copy and delete, storage volumes, and the storage access framework route for folders the
 * app cannot write directly (SD cards): the user grants a folder tree once (requestExternalAccess)
 * and files below it are then reached as documents.
 */
public class FileDeleter {
    /**
     * Request code passed to startActivityForResult, so the activity can tell this result apart
     * from others.
     */
    private static final int REQUEST_EXTERNAL_ACCESS = 1050;

    public interface CopyCallback {
        /**
         * Posted to the main looper once for each item that copies without failure.
         */
        void onCopyProgress(String destFolderDisplay);

        /**
         * reverted is true when the copy failed and the files already written were deleted again.
         */
        void onCopyDone(boolean reverted);
    }

    /** Outcome of copyRecursive: resultCode 0 (or 1) is success; scanPaths are the files written. */
    public static class TransferResult {
        /**
         * Set to -1 on the first failure and never reset, so it stays negative for the rest of the
         * transfer.
         */
        public int resultCode = 0;
        public ArrayList<String> scanPaths = new ArrayList<String>();
        public int scannedCount = 0;
    }

    /**
     * Reads in 64 KiB chunks until read returns no bytes. Neither stream is closed here; the
     * caller owns both.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    /**
     * Tries a direct FileOutputStream first. If that throws, it opens the file as a document,
     * creating it and its folders, in mode "wt", which truncates existing content. Returns null
     * when neither route works.
     */
    private static OutputStream openOutput(Context context, File file) {
        try {
            return new FileOutputStream(file);
        } catch (Exception e) {
            DocumentFileRef ref = openDocumentFile(context, file, false, true);
            try {
                return ref == null ? null : context.getContentResolver().openOutputStream(ref.getUri(), "wt");
            } catch (Exception e2) {
                return null;
            }
        }
    }

    /**
     * Returns false when no output can be opened or any read or write throws. The finally block
     * closes whatever streams were opened.
     */
    public static boolean copyFile(Context context, File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = openOutput(context, dst);
            if (out == null) return false;
            copyStream(in, out);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Mirrors the source tree under dst. For example, a source folder A holding a.mp3 and b.mp3
     * creates dst/A and adds dst/A/a.mp3 and dst/A/b.mp3 to scanPaths. A failed file marks the
     * result but does not stop its siblings. A folder that cannot be created returns before any of
     * its children are copied.
     */
    public static void copyRecursive(Context context, TransferResult result, File src, File dst) {
        if (src.isDirectory()) {
            // Tries three ways in order: the folder already exists, mkdirs succeeds, or a document
            // folder is created under a granted tree.
            if (!dst.isDirectory() && !dst.mkdirs() && openDocumentFile(context, dst, true, true) == null) {
                result.resultCode = -1;
                return;
            }
            File[] children = src.listFiles();
            // An unreadable source folder, where listFiles returns null, is skipped without
            // setting resultCode.
            if (children == null) return;
            for (File child : children) {
                copyRecursive(context, result, child, new File(dst, child.getName()));
            }
        } else if (copyFile(context, src, dst)) {
            result.scanPaths.add(dst.getAbsolutePath());
        } else {
            result.resultCode = -1;
        }
    }

    /**
     * Copies the items' files into dstDir off the UI thread. If one fails, the copies made so far
     * are deleted again and onCopyDone gets reverted = true; otherwise the new files are scanned.
     */
    public static void copyFiles(final Activity activity, final ArrayList<MediaItem> items, final String dstDir,
                                 final CopyCallback callback) {
        // Bound to the main looper, so the progress callbacks run on the UI thread and not in the
        // background task.
        final Handler handler = new Handler(Looper.getMainLooper());
        // a folder is copied with everything in it; scanPaths collects the files copied
        final TransferResult copied = new TransferResult();
        BackgroundTask.execute(activity, true, new BackgroundTask.TaskCallback() {
            @Override
            public boolean doInBackground() {
                for (MediaItem item : items) {
                    File src = new File(item.getPath());
                    copyRecursive(activity, copied, src, new File(dstDir, src.getName()));
                    // The result is shared by all items, so the rollback deletes the files from
                    // every item copied so far. Folders are not in scanPaths, so they stay.
                    if (copied.resultCode < 0) {
                        for (String f : copied.scanPaths) deleteFile(activity, new File(f));
                        return false;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCopyProgress(dstDir);
                        }
                    });
                }
                return true;
            }

            @Override
            public void onPostExecute(boolean result) {
                // Files are scanned only on success, with no MIME types and no completion
                // callback.
                if (result && !copied.scanPaths.isEmpty()) {
                    MediaScannerConnection.scanFile(activity, copied.scanPaths.toArray(new String[0]), null, null);
                }
                // A true background result means success, so it reports reverted = false.
                callback.onCopyDone(!result);
            }
        });
    }

    /**
     * An already missing file counts as deleted. Otherwise it tries the document route, with
     * create off so nothing new is made.
     */
    public static boolean deleteFile(Context context, File file) {
        if (file.delete() || !file.exists()) return true;
        DocumentFileRef ref = openDocumentFile(context, file, false, false);
        return ref != null && ref.deleteFile();
    }

    /** Deletes a folder and everything in it. */
    public static boolean deleteDirectory(Context context, File dir) {
        // The &= keeps deleting the remaining children after a failure but remembers that one
        // failed.
        boolean ok = true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                ok &= child.isDirectory() ? deleteDirectory(context, child) : deleteFile(context, child);
            }
        }
        // The folder itself is deleted last, because it must be empty first. deleteFile is called
        // even when a child failed.
        return deleteFile(context, dir) && ok;
    }

    /** Writable directly, or through a granted document. */
    public static boolean canOverwrite(Context context, File file) {
        // The document check runs without create, so a file that does not exist yet and is not
        // directly writable gives false.
        if (file.canWrite()) return true;
        DocumentFileRef ref = openDocumentFile(context, file, false, false);
        return ref != null && ref.hasWritePermission();
    }

    private static File getTempDir(Context context) {
        File dir = new File(context.getCacheDir(), "temp");
        // The mkdirs result is ignored. An existing temp folder is the normal case.
        dir.mkdirs();
        return dir;
    }

    public static File createTempFile(Context context, String name) {
        // Only builds the path under the cache temp folder. No file is created.
        return new File(getTempDir(context), name);
    }

    /** Removes the temporary copies left by createTempFile. */
    public static void cleanupCache(Activity activity) {
        File[] files = getTempDir(activity).listFiles();
        if (files == null) return;
        // Deletes only the direct entries. A subfolder that is not empty is left in place.
        for (File f : files) f.delete();
    }

    /** The free space, in bytes, of the volume holding dir. */
    public static long getFileSize(String dir) {
        // StatFs on the given path. getAvailableBytes counts the blocks free to the app, not the
        // volume's total size.
        return new StatFs(dir).getAvailableBytes();
    }

    /** The roots of the storage volumes, the primary one first ("/storage/emulated/0", "/storage/1234-5678"). */
    public static String[] getStorageRoots(Context context) {
        ArrayList<String> roots = new ArrayList<String>();
        // getExternalFilesDirs returns one entry for each volume, and an entry is null when its
        // volume is unavailable. For example, /storage/1234-5678/Android/data/pkg/files is cut to
        // /storage/1234-5678.
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) continue;
            String path = dir.getAbsolutePath();
            int i = path.indexOf("/Android/data/");
            // When /Android/data/ is missing (indexOf gives -1), the whole path is kept as the
            // root.
            roots.add(i > 0 ? path.substring(0, i) : path);
        }
        return roots.toArray(new String[roots.size()]);
    }

    public static String[] getMusicFolders(Activity activity) {
        String[] roots = getStorageRoots(activity);
        // Changes the roots array in place, giving for example /storage/emulated/0/Music.
        for (int i = 0; i < roots.length; i++) roots[i] = roots[i] + "/" + Environment.DIRECTORY_MUSIC;
        return roots;
    }

    private static String findRoot(Context context, String path, boolean secondaryOnly) {
        String[] roots = getStorageRoots(context);
        // Starting at index 1 skips the primary volume, which comes first. Matching needs an exact
        // root or the root plus "/", so /storage/12 does not match /storage/1234-5678/x.
        for (int i = secondaryOnly ? 1 : 0; i < roots.length; i++) {
            if (path.equals(roots[i]) || path.startsWith(roots[i] + "/")) return roots[i];
        }
        return null;
    }

    public static boolean isOnExternalStorage(Context context, String path) {
        return findRoot(context, path, false) != null;
    }

    /** On a removable volume rather than the primary storage. */
    public static boolean isOnSdCard(Activity activity, File file) {
        return findRoot(activity, file.getAbsolutePath(), true) != null;
    }

    /** Asks the user to grant a folder tree; the answer goes to handlePermissionResult. */
    public static void requestExternalAccess(Activity activity) {
        // The system picker lets the user choose a folder tree, and its answer comes back with
        // REQUEST_EXTERNAL_ACCESS.
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_EXTERNAL_ACCESS);
    }

    /** Keeps the granted tree across restarts and records it in the preferences. */
    public static void handlePermissionResult(Activity activity, Intent data, SharedPreferences prefs) {
        Uri tree = data == null ? null : data.getData();
        // A cancelled pick brings no URI and leaves everything unchanged.
        if (tree == null) return;
        // A persistable read and write grant, so getPersistedUriPermissions in openDocumentFile
        // still lists it after a restart.
        activity.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        prefs.edit().putString("document_tree_uri", tree.toString()).apply();
    }

    public static void showAccessDeniedMessage(Activity activity) {
        Toast.makeText(activity, R.string.file_access_denied, Toast.LENGTH_LONG).show();
    }

    /**
     * The document for a file below a granted tree, created (with its folders) when create is set
     * and it does not exist yet. Null when no granted tree holds the file.
     */
    public static DocumentFileRef openDocumentFile(Context context, File file, boolean isDirectory, boolean create) {
        try {
            String path = file.getAbsolutePath();
            String root = findRoot(context, path, false);
            if (root == null) return null;
            // The volume part is "primary" for the primary storage folder, and otherwise the
            // root's last segment. For example, /storage/1234-5678/Music/a.mp3 gives
            // 1234-5678:Music/a.mp3, and the root itself gives 1234-5678:.
            String volume = root.equals(Environment.getExternalStorageDirectory().getAbsolutePath())
                    ? "primary" : new File(root).getName();
            String docId = volume + ":" + (path.length() > root.length() ? path.substring(root.length() + 1) : "");
            for (UriPermission grant : context.getContentResolver().getPersistedUriPermissions()) {
                // Grants without write permission are skipped.
                if (!grant.isWritePermission()) continue;
                Uri tree = grant.getUri();
                String treeId = DocumentsContract.getTreeDocumentId(tree);
                // A tree id ending in ":" (a whole volume) covers every id on that volume.
                // 1234-5678:Music covers itself and 1234-5678:Music/..., but not 1234-5678:Music2.
                if (!docId.equals(treeId) && !docId.startsWith(treeId.endsWith(":") ? treeId : treeId + "/")) continue;
                Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, docId);
                // The first grant that covers the id decides the result.
                if (exists(context, uri)) return new DocumentFileRef(context, uri);
                // The tree's own folder cannot be created through that tree. Without create, a
                // missing document returns null and no other grant is tried.
                if (!create || docId.equals(treeId)) return null;
                // Recurses up the parent chain, creating folders until it reaches one that exists.
                DocumentFileRef parent = openDocumentFile(context, file.getParentFile(), true, true);
                if (parent == null) return null;
                String mime = isDirectory ? DocumentsContract.Document.MIME_TYPE_DIR
                        : MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getExtension(file.getName()));
                Uri created = DocumentsContract.createDocument(context.getContentResolver(), parent.getUri(),
                        mime != null ? mime : "application/octet-stream", file.getName());
                return created == null ? null : new DocumentFileRef(context, created);
            }
        } catch (Exception ignored) {
        }
        // Reached when no grant covers the path or any step threw.
        return null;
    }

    /**
     * A document exists when querying its id column returns at least one row. A failed query
     * counts as not existing.
     */
    private static boolean exists(Context context, Uri uri) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri,
                    new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.close();
        }
    }
}
