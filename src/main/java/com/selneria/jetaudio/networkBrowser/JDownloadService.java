/*
 * Copies queued network files into local storage on the IntentService worker thread, while keeping
 * a foreground progress notification, the registered result receivers and a state broadcast up to
 * date. Callers queue items with enqueueDownloads and then send a start intent carrying counts and
 * sizes. onStart adds those totals on the main thread, then onHandleIntent drains the queue and
 * runs startDownloads, which calls downloadFile for each item. Progress and completion are posted
 * as coded messages to a main-thread Handler that rebuilds notifications. The static queue,
 * running flag and receiver map are shared under downloadLock.
 */
package com.selneria.jetaudio.networkBrowser;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.selneria.jetaudio.MusicBrowserActivity;
import com.selneria.jetaudioplut.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import unnamed.ImageLoader;
import unnamed.AppSettings;
import unnamed.AudioFormatUtil;
import unnamed.DocumentFileRef;
import unnamed.DownloadItem;
import unnamed.FeatureFlags;
import unnamed.FileDeleter;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.NotificationBuilders;
import unnamed.NotificationChannelFactory;
import unnamed.NotificationHelper;
import unnamed.TextHelper;

public class JDownloadService extends IntentService {

    /**
     * Static queue that enqueueDownloads fills and each start intent empties in one step. Callers
     * and the worker thread both touch it, so all access goes through downloadLock.
     */
    public static ArrayList<DownloadItem> pendingDownloads = new ArrayList<>();

    /**
     * Created in onCreate with the no-argument Handler constructor, so it is bound to the thread
     * running onCreate (the main thread). Its messages therefore run there, apart from the
     * download thread.
     */
    public DownloadHandler handler;

    /**
     * Guarded by downloadLock. It is true from onCreate until resetState runs in onDestroy, and
     * other code reads it through isServiceRunning.
     */
    public static boolean serviceRunning = false;

    public int totalDownloads = 0;   // Total number of downloading files (file count)
    public int completedDownloads = 0;  // Downloaded index (file count)
    /**
     * Zero means the size is unknown. The notification then falls back to count-based progress,
     * and onStart forces it back to zero whenever a start intent lacks a positive total_size.
     */
    public long totalBytes = 0;   // Total bytes of downloading files.
    public long downloadedBytes = 0;   // Downloaded bytes of download files.
    /**
     * Together with the next two fields, these name the current item, output file and output
     * directory so notifications can say what failed. startDownloads and downloadFile overwrite
     * them for each item.
     */
    public String currentItemTitle = "";
    public String currentFileName = "";
    public String currentDirectory = "";
    public int currentFileProgress = 0;   // Current downloading file progress
    /**
     * Uptime in milliseconds of the last posted progress message. throttledProgressUpdate uses it
     * to keep progress messages at least 300 ms apart.
     */
    public long lastProgressTime = 0;
    /**
     * Set on the main thread by an exit intent in onStart. The worker polls it between reads and
     * between items, and only resetState clears it.
     */
    public boolean cancelRequested = false;
    /**
     * Outcome of the last startDownloads call, or -1 after a cancel. The handler reads it when it
     * shows the result, and the codes are those returned by downloadFile and startDownloads.
     */
    public int resultCode = 0;
    /**
     * Counts progress refreshes. refreshNotification rebuilds the foreground notification only
     * when this count is a multiple of three.
     */
    public int notificationTick = 0;

    /**
     * Single monitor for the static queue, the running flag and the receiver map, and also for the
     * totals that onStart changes and onHandleIntent reads.
     */
    public static Object downloadLock = new Object();

    /**
     * Keyed by each receiver's toString value, so adding the same receiver twice keeps one entry
     * and removeResultReceiver finds it by the same key.
     */
    public static HashMap<String, ResultReceiver> resultReceivers = new HashMap<>();

    public JDownloadService() {
        // IntentService uses this name for its worker thread.
        super("DownloadService");
    }

    /**
     * Runs notification work on the main thread for the codes sent by postHandlerMessage: 1 for
     * throttled progress, 2 when a batch finishes, and 3 when an exit intent is handled.
     */
    public class DownloadHandler extends Handler {
        public DownloadHandler() {}

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Progress update
                case 1:
                    refreshNotification(true);
                    break;

                // Download ended by cancel
                case 3:
                    // Cancel path: the ongoing notification is removed and the result is reported
                    // without a toast, because force_notify_result is false.
                    stopForegroundNotification(true);
                    showResultNotification(resultCode, false);
                    break;

                // Download finished: show the result
                case 2:
                    ImageLoader.clearMemoryCache(5);
                    // A final rebuild that ignores the tick count shows the last counts before the
                    // result notification (id 3) is posted.
                    refreshNotification(false);
                    showResultNotification(resultCode, true);
                    break;
            }
        }
    }

    /**
     * Items are only queued here. Nothing downloads until a start intent reaches onHandleIntent,
     * which moves the whole queue to the worker at once.
     */
    public static void enqueueDownloads(ArrayList<DownloadItem> downloads) {
        synchronized (downloadLock) {
            pendingDownloads.addAll(downloads);
        }
    }

    public static boolean isServiceRunning() {
        boolean is_running = false;
        synchronized (downloadLock) {
            is_running = serviceRunning;
        }
        return is_running;
    }

    /**
     * Null receivers are ignored. Each registered receiver gets code 1 progress bundles and a code
     * 2 result bundle.
     */
    public static void addResultReceiver(ResultReceiver resultReceiver) {
        synchronized (downloadLock) {
            if (resultReceiver != null) {
                resultReceivers.put(resultReceiver.toString(), resultReceiver);
            }
        }
    }

    public static void removeResultReceiver(ResultReceiver resultReceiver) {
        synchronized (downloadLock) {
            if (resultReceiver != null) {
                resultReceivers.remove(resultReceiver.toString());
            }
        }
    }

    /**
     * Runs in onCreate before the handler exists and again in onDestroy. Each service instance
     * therefore starts from zero counts, and the static running flag reads false once the service
     * is gone.
     */
    public void resetState() {
        totalDownloads = 0;
        completedDownloads = 0;
        totalBytes = 0;

        currentItemTitle = "";
        currentFileName = "";
        currentDirectory = "";

        downloadedBytes = 0;
        currentFileProgress = 0;
        lastProgressTime = 0;
        cancelRequested = false;
        resultCode = 0;
        notificationTick = 0;

        synchronized (downloadLock) {
            serviceRunning = false;
        }
    }

    /**
     * Queued messages with the same code are removed first, so at most one message of each code
     * waits. Bursts of progress posts from the worker collapse into a single notification rebuild.
     */
    public final void postHandlerMessage(int msg_ID) {
        handler.removeMessages(msg_ID);
        Message msgObj = handler.obtainMessage(msg_ID);
        handler.sendMessage(msgObj);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log("DOWNLOAD: onCreate");
        resetState();
        // The handler must exist before refreshNotification and before any intent is handled,
        // because every later message goes through it.
        handler = new DownloadHandler();
        synchronized (downloadLock) {
            serviceRunning = true;
        }
        // Puts the service in the foreground with an empty-progress notification right away,
        // before any intent is handled.
        refreshNotification(false);
    }

    @Override
    public void onDestroy() {
        Logger.log("DOWNLOAD: onDestroy");
        // Removes only the ongoing notification (id 2). The result notification uses id 3 and
        // stays visible.
        stopForegroundNotification(true);
        resetState();
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        try {
            Logger.log("DOWNLOAD: onHandleIntent: ============================================================");
            Logger.log("DOWNLOAD: onHandleIntent: " + intent.toString());
            String action_command = intent.getAction();
            // IntentService handles intents one at a time, so by the time this exit intent is
            // processed, any batch queued before it has ended. onStart set cancelRequested for
            // this action, so resultCode becomes -1 and the cancel message is posted.
            if ("com.selneria.jetaudioplut.downloadservicecommand.exit".equals(action_command)) {
                if (cancelRequested)
                    resultCode = -1;
                postHandlerMessage(3);
            }
            else if ("com.selneria.jetaudioplut.downloadservicecommand.start".equals(action_command)) {
                ArrayList<DownloadItem> downloadingItems = new ArrayList<>();

                // Move the queued items into a local list and clear the queue.
                synchronized (downloadLock) {
                    if (pendingDownloads.size() > 0) {
                        downloadingItems.addAll(pendingDownloads);
                        pendingDownloads.clear();
                    }
                }

                Logger.log(String.format("DOWNLOAD: onHandleIntent: %d files.", downloadingItems.size()));

                // If an earlier start intent already took the queue, the drain is empty and no
                // finish message is posted for this intent.
                if (downloadingItems.size() > 0) {
                    // Runs all downloads synchronously on the worker thread. The returned code is
                    // kept in resultCode for the handler.
                    resultCode = startDownloads(downloadingItems);

                    synchronized (downloadLock) {
                        // The finish message is held back only when the run succeeded, fewer items
                        // completed than onStart announced, and more items were queued during the
                        // run. Example: 5 files announced, 3 completed, 2 newly queued and result
                        // 0 gives no result yet, and the next start intent drains and reports
                        // them.
                        if (resultCode >= 0 && completedDownloads < totalDownloads && pendingDownloads.size() != 0) {
                            // More downloads are still pending.
                            Logger.log(
                                    "DOWNLOAD: onHandleIntent: not finished: " + completedDownloads + " / " + totalDownloads);
                        } else {
                            Logger.log(
                                    "DOWNLOAD: onHandleIntent: stopForeground: " + resultCode +
                                            ", " + completedDownloads +
                                            " / " + totalDownloads);
                            postHandlerMessage(2);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception is only logged, and no result message is posted for this intent.
            Logger.log("DOWNLOAD: onHandleIntent error: " + e.toString());
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (intent != null) {
            String command = intent.getAction();
            Logger.log("DOWNLOAD: onStart: start_id: "+startId+", intent: "+command);
            // onStart runs on the main thread before IntentService hands the intent to its worker.
            // A cancel therefore takes effect at once, while the worker is still inside the read
            // loop, not after the current batch.
            if ("com.selneria.jetaudioplut.downloadservicecommand.exit".equals(command)) {
                // Cancel
                cancelRequested = true;
                stopForegroundNotification(true);
            } else {
                // Add download list
                synchronized (downloadLock) {
                    // Totals from each start intent accumulate, so several batches show as one
                    // combined progress. Example: intents for 3 and 2 files sized 10 MB and 5 MB
                    // give 5 files and 15 MB. A later intent without total_size resets totalBytes
                    // to 0, and the notification switches to file counts.
                    totalDownloads += intent.getIntExtra("num_downloads", 0);
                    long current_progress = intent.getLongExtra("total_size", 0);
                    if (current_progress > 0) {
                        totalBytes += current_progress;
                    } else {
                        totalBytes = 0;
                    }
                    Logger.log("DOWNLOAD: starting: num_downloads: " + totalDownloads + ", total: " + totalBytes);
                }
            }
        }
        // The superclass call must come after the bookkeeping above. It passes the intent to the
        // worker thread that calls onHandleIntent.
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Delegates to IntentService, which calls onStart above and returns its default restart
        // mode.
        return super.onStartCommand(intent, flags, startId);
    }

    public final void throttledProgressUpdate() {
        // Example: with the last update at 1,000 ms of uptime, a call at 1,250 ms posts nothing,
        // while a call at 1,301 ms posts message 1 and records 1,301.
        if (SystemClock.uptimeMillis() - lastProgressTime > 300L) {
            lastProgressTime = SystemClock.uptimeMillis();
            postHandlerMessage(1);
        }
    }

    /**
     * Copies one remote item to a local path. It returns 0 on success, 1 when a matching file
     * already exists and -1 on cancel. Errors are -10 (exception or URL without the marker), -20
     * (directory), -21 (output creation), -22 (write or stream failure), -23 (source open or read)
     * and -30 (missing storage access grant). Only successfully written paths are added to
     * newDownloads.
     */
    public final int downloadFile(DownloadItem downloadItemWithMarker, String localDir, String urlMarker, ArrayList<String> newDownloads) {
        int result = 0;
        JSmbFile smbFile = null;
        FileOutputStream fileOutputStream = null;
        OutputStream outputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        String outpath;
        File outfile = null;
        Context context = getBaseContext();
        DocumentFileRef documentFileRef = null;     // used for sd card

        try {
            String smbFileUrlToUse = downloadItemWithMarker.getUrl();

            // The alternative URL, when present, only decides the local path. The source is still
            // opened with getUrl below.
            if (!TextUtils.isEmpty(downloadItemWithMarker.getAltUrl())) {
                smbFileUrlToUse = downloadItemWithMarker.getAltUrl();
            }

            // The local path is the part of the URL after the marker, joined to localDir. Example:
            // a URL ending in share/Music/a.mp3 with marker share/ gives Music/a.mp3 under
            // localDir. A missing marker returns -10 before anything is opened or created.
            int index = smbFileUrlToUse.indexOf(urlMarker);
            if (index >= 0) {
                outpath = FileUtils.joinPath(localDir,smbFileUrlToUse.substring(index + urlMarker.length()));
            } else {
                return -10;
            }

            outfile = new File(outpath);
            File parentDir = outfile.getParentFile();
            // Recorded before any failure so that error notifications can name the directory or
            // file.
            currentDirectory = parentDir.getAbsolutePath();
            currentFileName = outfile.getName();

            Logger.log("DOWNLOAD: "+downloadItemWithMarker.getTitle()+" -> "+outpath);
            if (!parentDir.exists()) {
                if (parentDir.mkdirs() == false) {
                    Logger.log("DOWNLOAD: cannot create directory");

                    // Without a document tree, a failed mkdirs is final. With one, the directory
                    // is opened through the storage access framework, and only a missing write
                    // grant fails, with -30.
                    if (AppSettings.usesDocumentTree() == false) {
                        result = -20;
                    } else {
                        DocumentFileRef dirRef = FileDeleter.openDocumentFile(context, parentDir, true, true);
                        if (dirRef == null || dirRef.hasWritePermission() == false) {
                            Logger.log("DOWNLOAD: need saf grant for directory");
                            result = -30;
                        }
                    }
                }
            }

            if (result == 0) {
                // An existing file whose length equals the expected size is skipped without
                // opening the source. Returning here still runs the finally block, which leaves a
                // result of 1 untouched.
                if (outfile.exists() && outfile.length() == downloadItemWithMarker.getSize()) {
                    // same file exist.
                    Logger.log("DOWNLOAD: same file already exist: Skip");
                    result = 1;
                    return result;
                }
            }

            if (result == 0) {
                smbFile = new JSmbFile();
                // result is staged: -23 remains if open fails, and -21 remains if no output stream
                // can be created below.
                result = -23;
                if (smbFile.open(downloadItemWithMarker.getUrl())) {
                    result = -21;

                    if (cancelRequested == false) {
                        long src_file_size = smbFile.length();
                        // When the source reports a positive length that differs from the item's
                        // size, that length goes into resumeOffset, and a local file of exactly
                        // that length is skipped. A zero source length keeps the item's size as
                        // the reference.
                        if (src_file_size > 0 && src_file_size != downloadItemWithMarker.getSize()) {
                            downloadItemWithMarker.resumeOffset = src_file_size;

                            if (outfile.exists() && outfile.length() == src_file_size) {
                                // same file exist.
                                Logger.log("DOWNLOAD: same file already exist: Skip");
                                result = 1;
                                return result;
                            }
                        }

                        {
                            try {
                                // A direct file stream is tried first. Any exception leaves
                                // fileOutputStream null and result at -21.
                                fileOutputStream = new FileOutputStream(outfile);
                                bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                                result = 0;
                            }
                            catch (Exception ee) {

                            }

                            // Fall back to the storage access framework when the file cannot be opened directly.
                            if (fileOutputStream == null && AppSettings.usesDocumentTree()) {
                                documentFileRef = FileDeleter.openDocumentFile(context, outfile, false, true);
                                if (documentFileRef != null) {
                                    // A document whose length already equals the item's size
                                    // counts as the same file and is skipped with 1.
                                    if (documentFileRef.getLength() != downloadItemWithMarker.getSize()) {
                                        outputStream = context.getContentResolver().openOutputStream(documentFileRef.getUri());
                                        if (outputStream != null) {
                                            // When the content stream is a FileOutputStream, its
                                            // channel is truncated to zero length, so a longer
                                            // earlier file leaves no bytes past the new content.
                                            if (outputStream instanceof FileOutputStream) {
                                                ((FileOutputStream)outputStream).getChannel().truncate(0);
                                            }
                                            bufferedOutputStream = new BufferedOutputStream(outputStream);
                                            result = 0;
                                        }
                                        else {
                                            result = -22;
                                        }
                                    }
                                    else {
                                        // same file exist.
                                        Logger.log("DOWNLOAD: same file already exist: Skip");
                                        result = 1;
                                    }
                                }
                                else {
                                    Logger.log("DOWNLOAD: need saf grant for file");
                                    result = -30;
                                }
                            }

                            if (result != 0) {
                                Logger.log("DOWNLOAD: create file error");
                            } else {

                                if (cancelRequested == false) {
                                    // Each read fills up to 61,440 bytes. The loop treats a read
                                    // of 0 as end of data and a negative value as an error.
                                    byte[] buf = new byte[61440];
                                    long total_read = 0;
                                    int read_count;

                                    // Start reading, and write into output file.
                                    while (true) {
                                        read_count = smbFile.read(buf, 61440);
                                        if (read_count == 0) {
                                            // All read completed!
                                            result = 0;
                                            Logger.log("DOWNLOAD: read finished: " + downloadItemWithMarker.getTitle());
                                            break;
                                        }
                                        if (read_count < 0) {
                                            // Reading error!
                                            Logger.log("DOWNLOAD: read error: " + downloadItemWithMarker.getTitle());
                                            result = -23;
                                            break;
                                        }

                                        // Write into output file.
                                        if (bufferedOutputStream != null) {
                                            try {
                                                bufferedOutputStream.write(buf, 0, read_count);
                                            } catch (Exception we) {
                                                result = -22;
                                                break;
                                            }
                                        }
                                        total_read += read_count;
                                        // total_read covers this file only, while downloadedBytes
                                        // is the running total for the whole batch that the
                                        // notification shows.
                                        downloadedBytes += read_count;

                                        if (downloadItemWithMarker.getSize() > 0) {
                                            // Example: 3,000,000 bytes read of a 12,000,000-byte
                                            // item gives 25. An unknown item size of zero leaves
                                            // the previous value.
                                            currentFileProgress = (int) ((100.0f * total_read) / downloadItemWithMarker.getSize());
                                        }
                                        throttledProgressUpdate();

                                        // Cancel is checked after every buffer, so the copy stops
                                        // within one read of a cancel.
                                        if (cancelRequested) {
                                            result = -1;
                                            break;
                                        }
                                    }
                                } else {
                                    result = -1;
                                }
                            }
                        }
                    } else {
                        result = -1;
                    }
                } else {
                    Logger.log("DOWNLOAD: open src error: " + downloadItemWithMarker.getTitle());
                }
            }

        } catch (Exception e) {
            Logger.log("DOWNLOAD: download file error: "+e.toString());
            result = -10;

        } finally {
            // Each stream is closed in its own try, so a failure closing one does not skip the
            // rest. The buffered stream closes first, which flushes its pending bytes into the
            // underlying stream.
            try {
                if (smbFile != null) smbFile.close();
            } catch (Exception e2) {
            }

            try {
                if (bufferedOutputStream != null) bufferedOutputStream.close();
            } catch (Exception e2) {
            }
            try {
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (Exception e2) {
            }
            try {
                if (outputStream != null) outputStream.close();
            } catch (Exception e2) {
            }

            // If error or cancel, just delete downloaded file.
            try {
                if (outfile != null) {
                    // The size check below only affects cleanup, not the returned result.
                    int final_result = result;
                    // Any negative result, or 1, skips the length check. Since 1 is not below
                    // zero, a skipped file is neither deleted nor passed to the media scanner.
                    boolean to_delete = result == -1 ||
                            result == 1 ||
                            result < 0;

                    if (to_delete == false) {
                        long file_length = outfile.length();
                        if (file_length > 0 && downloadItemWithMarker.getSize() > 0) {
                            // Example: 5,000 bytes on disk for an item of 6,000 marks the file for
                            // deletion and keeps it out of newDownloads. A zero file length or an
                            // unknown item size skips this check.
                            if (file_length != downloadItemWithMarker.getSize()) {
                                Logger.log("DOWNLOAD: target file size mismatch");
                                final_result = -23;
                            }
                        }
                    }

                    try {
                        if (final_result == 0 && outfile.exists()) {
                            Logger.log("WEB: Download: " + new Date(downloadItemWithMarker.getModifiedTime()));
                            if (downloadItemWithMarker.getModifiedTime() > 0) {
                                // The item's modified time is read as seconds and multiplied by
                                // 1000, because setLastModified takes milliseconds.
                                outfile.setLastModified(downloadItemWithMarker.getModifiedTime() * 1000);
                            }
                        }
                    } catch (Exception ex) {
                    }

                    if (final_result < 0) {
                        // A file opened through the storage access framework is deleted through
                        // its document reference; otherwise the plain file is removed.
                        if (documentFileRef != null) {
                            documentFileRef.deleteFile();
                        }
                        else {
                            outfile.delete();
                        }
                        Logger.log("DOWNLOAD: error or cancelled: delete last file: " + outfile.getAbsolutePath());
                    }

                    if (final_result == 0) {
                        // Add downloaded file path to collection.
                        newDownloads.add(outfile.getAbsolutePath());
                    }
                }
            } catch (Exception e2) {
            }
        }
        return result;
    }


    /** Start file downloading and return final download result. */
    public final int startDownloads(ArrayList<DownloadItem> downloads) {
        // Items are processed in order. The loop stops at the first negative result, a failed
        // space check or a cancel, and returns the last item's code, or -10 if an exception
        // escapes.
        int result = 0;
        try {
            long totalDownloadedBytes = 0;
            // Bytes already counted by earlier batches of this service instance. Each item's
            // progress starts from this base plus the sizes of the items handled so far.
            long accumulatedBytes = downloadedBytes; // Downloaded accumulate bytes
            ArrayList<String> newDownloads = new ArrayList(); // downloaded File list
            Iterator<DownloadItem> iterator = downloads.iterator();
            while (iterator.hasNext()) {
                DownloadItem item = iterator.next();
                currentDirectory = item.getDirectory();
                currentItemTitle = item.getTitle();
                // Rebased for every item so that skipped files still count by their size. Example:
                // base 0, a 4 MB file downloaded and a 2 MB file skipped give 6 MB when the third
                // item starts, whatever the read loop added.
                downloadedBytes = accumulatedBytes + totalDownloadedBytes;
                currentFileProgress = 0;
                // Posts progress so the notification shows the new title before the first read.
                throttledProgressUpdate();

                try {
                    // The value returned for the target directory is treated as free space. Only a
                    // positive value smaller than the item's size stops the batch with -11, and a
                    // failed query is just logged.
                    long available_size = FileDeleter.getFileSize(item.getDirectory());
                    if (available_size > 0 && available_size < item.getSize()) {
                        result = -11; // Not enough space
                        break;
                    }
                } catch (Exception e) {
                    Logger.log(e.toString());
                }

                result = downloadFile(item, item.getDirectory(), item.getPathMarker(), newDownloads);
                if (result < 0) {
                    break;
                }
                // Adds the item's declared size, not the bytes actually read, to the base for the
                // next item.
                totalDownloadedBytes += item.getSize();
                if (cancelRequested == true) {
                    result = -1;
                    break;
                } else {
                    // Skipped files (result 1) also count as completed.
                    ++completedDownloads;
                }
            }

            // Files collected before a break still go to the media scanner, so finished files show
            // up even after an error or cancel.
            if (newDownloads.size() > 0) {
                String[] paths = new String[newDownloads.size()];
                newDownloads.toArray(paths);
                MediaScannerConnection.scanFile(getBaseContext(), paths, null, null);
            }

            Logger.log("DOWNLOAD: startDownload result: " + result);
            return result;

        } catch (Exception e) {
            Logger.log("DOWNLOAD: startDownload error: "+e.toString());
            return -10;
        }

    }

    public final Toast makeToast(String notification_msg, int length) {
        Context ctx = getBaseContext();
        return Toast.makeText(ctx, notification_msg, length);
    }

    public final void stopForegroundNotification(boolean remove_notification) {
        Logger.log("DOWNLOAD: stopForeground: " + remove_notification);
        super.stopForeground(remove_notification);
    }

    public final void addProgressText(Context context, NotificationBuilders.Builder nbuilder) {
        // Shows the 1-based number of the item in progress, capped at the total, then byte sizes.
        // Example: 2 of 5 completed shows 3/5, and with all 5 completed it still shows 5/5.
        // Without a known total size, only the downloaded amount appears.
        if (totalDownloads > 0) {
            String progress_txt;
            if (totalBytes > 0) {
                progress_txt = String.format("%,d/%,d (%s/%s)",
                        Math.min(completedDownloads + 1, totalDownloads), totalDownloads,
                        AudioFormatUtil.formatSize(downloadedBytes),
                        AudioFormatUtil.formatSize(totalBytes));
            }
            else {
                progress_txt = String.format("%,d/%,d (%s)",
                        Math.min(completedDownloads + 1, totalDownloads), totalDownloads,
                        AudioFormatUtil.formatSize(downloadedBytes));
            }

            // With content-info support, this text goes to the sub text, because
            // buildForegroundNotification then puts the percentage in the content info slot;
            // otherwise it fills the content info slot itself.
            if (AppSettings.supportsContentInfo()) {
                nbuilder.setSubText(progress_txt);
            }
            else {
                nbuilder.setContentInfo(progress_txt);
            }
        }
    }

    public final void addTitleText(Context context, NotificationBuilders.Builder nbuilder) {
        String download_title = currentItemTitle;
        // Falls back to the generic downloading string while no item title is known yet.
        if (TextUtils.isEmpty(download_title)) {
            download_title = context.getString(R.string.downloading);
        }
        nbuilder.setContentTitle(download_title);
    }

    /**
     * Builds the ongoing notification from the current counters. Any exception returns null, which
     * refreshNotification treats as nothing to show.
     */
    public final Notification buildForegroundNotification() {
        // Generate loading notification.
        Notification notificationObj = null;

            try {
                Context ctx = getBaseContext();
                NotificationBuilders.Builder builder = new NotificationBuilders.Builder(ctx, "jetaudio_download_notification_channel");
                Intent startActivityIntent = new Intent(ctx, MusicBrowserActivity.class);
                startActivityIntent.setAction("android.intent.action.MAIN");
                startActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // The notification is ongoing with no defaults, so it cannot be swiped away and
                // makes no sound or vibration on rebuilds. Tapping it opens the launcher activity.
                builder.setSmallIcon(R.drawable.stat_notify_download)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setDefaults(0)
                        .setOngoing(true)
                        .setContentIntent(PendingIntent.getActivity(ctx, 0, startActivityIntent, FeatureFlags.getPendingIntentFlags()));

                addProgressText(ctx, builder);
                addTitleText(ctx, builder);

                if (totalBytes > 0) {
                    if (AppSettings.supportsContentInfo()) {
                        float progress = downloadedBytes * 100.0f / totalBytes;
                        builder.setContentInfo(String.format("%.1f%%", progress));
                    }
                    // The bar works in KiB so that byte counts fit in an int. Example:
                    // 3,221,225,472 bytes exceeds the int limit of 2,147,483,647, but divided by
                    // 1024 it is 3,145,728.
                    builder.setProgress((int) (totalBytes / 1024), (int) (downloadedBytes / 1024), false);
                } else if (totalDownloads > 0) {
                    if (AppSettings.supportsContentInfo()) {
                        // The count-based percentage treats the current file's progress as a
                        // fraction of one file. Example: 2 of 4 done with the current file at 50
                        // gives (200 + 50) × 100 / 400 = 62.5%.
                        float progress = ((completedDownloads * 100) + currentFileProgress) * 100.0f / (totalDownloads * 100);
                        builder.setContentInfo(String.format("%.1f%%", progress));
                    }
                    builder.setProgress(totalDownloads, completedDownloads, false);
                }


                ComponentName downloadServiceObj = new ComponentName(ctx, JDownloadService.class);
                Intent intent = new Intent("com.selneria.jetaudioplut.downloadservicecommand.exit");
                intent.setComponent(downloadServiceObj);

                // Dismissing the notification and pressing Cancel both send the exit action to
                // this service, which reaches onStart and sets cancelRequested.
                builder.setDeleteIntent(createServicePendingIntent(ctx, intent));

                Intent intent_exit = new Intent("com.selneria.jetaudioplut.downloadservicecommand.exit");
                intent_exit.setComponent(downloadServiceObj);

                PendingIntent pintentExit = createServicePendingIntent(ctx, intent_exit);
                builder.addAction(R.drawable.ic_menu_cancel, ctx.getString(R.string.cancel), pintentExit);


                notificationObj = builder.build();
            } catch (Exception ex) {
            }
        return notificationObj;
    }

    /**
     * Every call uses request code 0, so equal intents built here resolve to the same
     * PendingIntent.
     */
    public static PendingIntent createServicePendingIntent(Context ctx, Intent intent) {
        PendingIntent pending_intent = PendingIntent.getService(ctx, 0,
                intent, FeatureFlags.getPendingIntentFlags());

        return pending_intent;
    }

    public final void ensureNotificationChannel() {
        // A channel is created only when AppSettings.isOreoOrLater is true. Its id matches the one
        // both notification builders use, and creating a channel that already exists does not add
        // a second one.
        if (AppSettings.isOreoOrLater()) {
            NotificationChannel notificationChannel = NotificationChannelFactory.create("jetaudio_download_notification_channel",
                    "Download Notification", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("jetAudio Download Notification");
            notificationChannel.setShowBadge(false);
            // The channel has no sound, so frequent progress rebuilds stay silent.
            notificationChannel.setSound(null, null);
            getSystemService(android.app.NotificationManager.class).createNotificationChannel(notificationChannel);
        }
    }

    public final void refreshNotification(boolean refresh) {
        try {
            ensureNotificationChannel();

            // Cancel any existing Alternative notification.
            NotificationHelper.getInstance(this).cancel(3);

            // Full rebuilds happen on explicit refreshes and on every third progress tick.
            // Example: ticks 0, 3 and 6 rebuild, while ticks 1, 2, 4 and 5 only notify receivers.
            // With the 300 ms throttle, the notification changes about every 900 ms at most.
            if (refresh == false || (notificationTick % 3) == 0) {
                Notification notification = buildForegroundNotification();
                if (notification != null) {
                    // Id 2 is the foreground notification. The result notification uses id 3,
                    // which is cancelled at the start of this method, so both never show together
                    // during a download.
                    startForeground(2, notification);
                }

                if (totalDownloads > 0) {
                    Intent intent = new Intent("com.selneria.jetaudioplut.downloadstatechanged");
                    intent.putExtra("command", 1);
                    intent.putExtra("cur_filename", currentItemTitle);
                    intent.putExtra("cur_pos", completedDownloads);
                    intent.putExtra("max_pos", totalDownloads);
                    intent.putExtra("cur_pos_progress", currentFileProgress);
                    intent.putExtra("cur_progress", downloadedBytes);
                    intent.putExtra("max_progress", totalBytes);
                    Logger.sendBroadcast(this, intent);
                }
            }

            if (refresh == true) {
                notificationTick++;
            }

            synchronized (downloadLock) {
                // Receivers get a progress bundle on every call, without the tick-count limit, but
                // only once totalDownloads is nonzero.
                if (resultReceivers != null && resultReceivers.size() > 0 && totalDownloads > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("cur_filename", currentItemTitle);
                    bundle.putInt("cur_pos", completedDownloads);
                    bundle.putInt("max_pos", totalDownloads);
                    bundle.putInt("cur_pos_progress", currentFileProgress);
                    bundle.putLong("cur_progress", downloadedBytes);
                    bundle.putLong("max_progress", totalBytes);

                    for (ResultReceiver rr : resultReceivers.values()) {
                        rr.send(1, bundle);
                    }
                }
            }

        } catch (Exception ex) {
        }
    }


    /**
     * Maps a result code to a title and message, and posts a result notification (id 3) for every
     * code except -1. It can also show a toast, then sends the same code, title and message to
     * every receiver and by broadcast.
     */
    public final void showResultNotification(int result, boolean force_notify_result) {
        String notification_title = null, notification_msg = null;
        Logger.log("DOWNLOAD: showNotification result: " + result);

        Context ctx = getBaseContext();

        boolean auto_cancel = true;
        int notify_flag = 0;

        // Prepare normal notification.
        notification_title = ctx.getResources().getString(R.string.download_err_msg);
        notification_msg = "";
        int notify_icon_res_id = R.drawable.stat_notify_download_error;

        // Codes without a case here, such as -30, keep the generic error title, the error icon and
        // an empty message.
        switch (result) {
            case -1:
                notification_title = ctx.getResources().getString(R.string.download_cancelled); // Header
                break;
            case -23:
            case -10:
                notification_msg += currentItemTitle;
                break;
            case -21:
                notification_msg += ctx.getResources().getString(R.string.download_err_msg_create_file);
                notification_msg += ": " + currentFileName;
                break;
            case -20:
                notification_msg += ctx.getResources().getString(R.string.download_err_msg_create_dir);
                notification_msg += ": " + currentDirectory;
                break;
            case -22:
                notification_msg += ctx.getResources().getString(R.string.download_err_msg_write);
                notification_msg += ": " + currentFileName;
                break;
            // These are normal cases.
            case 0:
            case 1:
                notify_icon_res_id = R.drawable.stat_notify_download_ok;
                notification_title = ctx.getResources().getString(R.string.download_finished_title);
                // The success count is completedDownloads, which includes skipped files.
                String download_msg = TextHelper.formatSongCount(this, completedDownloads);
                notification_msg += String.format(ctx.getResources().getString(R.string.download_finished_msg), download_msg);
                break;

            case -11:
                notification_msg += ctx.getResources().getString(R.string.download_err_msg_insufficient_storage);
                break;

        }

        // If not cancelled, post the result notification
        if (result != -1) {
            Intent startActivityIntent = new Intent(ctx, MusicBrowserActivity.class);
            startActivityIntent.setAction("android.intent.action.MAIN");
            startActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);


            NotificationBuilders.Builder builder = new NotificationBuilders.Builder(this, "jetaudio_download_notification_channel");
            builder.setSmallIcon(notify_icon_res_id)
                    .setContentTitle(notification_title)
                    .setContentInfo(notification_msg)
                    .setDefaults(notify_flag)
                    .setContentIntent(PendingIntent.getActivity(ctx, 0, startActivityIntent, FeatureFlags.getPendingIntentFlags()))
                    .setAutoCancel(auto_cancel);

            // Error notifications get the title and progress text, then the content info is
            // replaced by the position and error title. Example: 2 of 5 done with code -22 shows
            // 3/5 followed by the error title.
            if (result <= -10) {
                // Add progress for download error notification.
                addTitleText(ctx, builder);
                addProgressText(ctx, builder);

                builder.setContentInfo(String.format("%,d/%,d - %s", Math.min(completedDownloads + 1, totalDownloads), totalDownloads, notification_title));
            } else if (result >= 0) {
                addProgressText(ctx, builder);
                builder.setContentInfo(notification_msg);
            }

            Notification notification = builder.build();
            NotificationHelper.getInstance(this).notify(3, notification);
        }

        // Only the finish path (message 2) asks for the toast; the exit path passes false. Both
        // branches show the same long toast, with the message on a second line when there is one.
        if (force_notify_result && result != -1) {
            // Show the result as a toast as well.
            String msg_to_display = notification_title;
            if (TextUtils.isEmpty(notification_msg) == false) {
                msg_to_display = notification_title + "\n" + notification_msg;
                makeToast(msg_to_display, Toast.LENGTH_LONG).show();
            } else {
                makeToast(msg_to_display, Toast.LENGTH_LONG).show();
            }
        }


        // Receivers and the broadcast hear about every result, including -1, which posts no
        // notification or toast.
        synchronized (downloadLock) {
            if (resultReceivers != null && resultReceivers.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("result_code", result);
                bundle.putString("result_title", notification_title);
                bundle.putString("result_msg", notification_msg);

                for (ResultReceiver rr : resultReceivers.values()) {
                    rr.send(2, bundle);
                }
            }
        }

        Intent intent = new Intent("com.selneria.jetaudioplut.downloadstatechanged");
        intent.putExtra("command", 2);
        intent.putExtra("result_code", result);
        intent.putExtra("result_title", notification_title);
        intent.putExtra("result_msg", notification_msg);
        Logger.sendBroadcast(this, intent);
    }
}
