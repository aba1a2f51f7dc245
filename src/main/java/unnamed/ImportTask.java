/*
 * Reads an m3u playlist line by line on a background thread and turns each playable entry into a
 * MediaItem in a list the caller supplies. onPreExecute builds the progress dialog, which is shown
 * only when showProgress is set. doInBackground parses the file and publishes a running entry
 * count, which onProgressUpdate turns into bar progress or message text. onPostExecute dismisses
 * the dialog and hands the list to the listener unless the import was cancelled. The caller opens
 * the stream and reader, and this task closes both.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudioplut.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class ImportTask extends BackgroundTask<Void,Integer,Void> {

    private final boolean showProgress;
    private final File file;
    /**
     * The caller's capped pre-count of entries, used only as the dialog's first maximum.
     */
    private final int count;
    private final ArrayList items;
    private final PlaylistUtils.PlaylistLoadListener listener;
    /**
     * Written on the UI thread by ImportCancelListener and read by the background loop, hence
     * volatile.
     */
    public volatile boolean cancelled = false;
    /**
     * The uncapped entry count found in doInBackground. A value of 0 means the total is unknown,
     * so progress is shown as a number in the message instead of on the bar.
     */
    public int totalCount = 0;

    private final FileInputStream stream;
    private final BufferedReader reader;
    private final Context context;
    public ProgressDialog progressDialog;

    public ImportTask(FileInputStream stream, BufferedReader reader, Context context, boolean showProgress, File file, int count, ArrayList items, PlaylistUtils.PlaylistLoadListener listener) {
        this.stream = stream;
        this.reader = reader;
        this.context = context;
        this.showProgress = showProgress;
        this.file = file;
        this.count = count;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public Void doInBackground( Void... params ) {
        int index = 0;
        String newLine;
        String displayName = null;

        try {
            if ( reader == null ) {
                return null;
            }

            // A second, uncapped pass over the file replaces the capped count the dialog was
            // created with.
            totalCount = PlaylistUtils.countEntries( file, -1 );

            if ( totalCount > 0 ) {
                progressDialog.setMax( totalCount );
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            }

            while ( (newLine = reader.readLine()) != null ) {
                Logger.log("PL: IMPORT: " + index + ": " + newLine);

                // take out leading garbage
                newLine = newLine.trim();

                if (newLine.length() == 0) {
                    continue;
                }
                else if (newLine.startsWith("#EXTNAME:")) {
                    // The name applies only to the next entry line, because displayName is cleared
                    // at the end of every loop pass that reaches an entry.
                    displayName = TextHelper.substringAfter( newLine, ":", false, true );
                    displayName = displayName.trim();
                    continue;
                }
                else if (newLine.startsWith("#") ) {
                    // Every other # line, including the m3u header, is skipped without touching
                    // displayName.
                    continue;
                }
                else if ( cancelled ) {
                    // Cancellation is checked only on entry lines. The items read so far stay in
                    // the list, and onPostExecute then withholds them from the listener.
                    return null;
                }

                File trackFile;

                // URIs are kept without an existence or media type check, unlike plain paths.
                if ( FileUtils.isUriString(newLine) ) {
                    publishProgress( ++index );

                    items.add( new MediaItem(newLine, displayName ) );
                }
                else {
                    trackFile = new File(newLine);

                    // A path must name an existing file of a known media type. Other lines are
                    // dropped without advancing the progress count.
                    if ( trackFile.exists() && FileTypeUtil.getMediaType(trackFile.getName()) != 0 ) {
                        publishProgress( ++index );

                        // A path found in the media library becomes an id-based item; otherwise
                        // the path and any #EXTNAME title are kept.
                        long id = MediaActions.findMediaIdByPath( context, newLine );

                        if ( id >= 0 ) {
                            items.add( new MediaItem(id) );
                        }
                        else {
                            items.add( new MediaItem(newLine, displayName ) );
                        }
                    }
                }

                displayName = null;
            }
        }
        catch (Exception e) {
        }
        finally {
            // Both are closed whether parsing ended normally, by cancel or by an exception. Each
            // close has its own try, so one failure does not skip the other.
            try {
                if ( reader != null ) {
                    reader.close();
                }
            }
            catch (Exception e) {
            }
            try {
                if ( stream != null ) {
                    stream.close();
                }
            }
            catch (Exception e) {
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        super.onPostExecute(unused);

        if ( progressDialog != null ) {
            progressDialog.dismissDialog();
        }

        if ( listener != null && !cancelled ) {
            listener.onPlaylistLoaded( items );
        }
    }

    @Override
    public void onProgressUpdate(final Integer... values) {
        super.onProgressUpdate(values);

        // Example: with totalCount 0 and value 7, the message becomes the import label, then
        // "...", then 7 after a blank line.
        if ( totalCount == 0 ) {
            final String count = String.format( "%d", values[0] );
            final String textMsg = context.getString(R.string.playlist_import) + "..." + "    \n\n" + count;

            progressDialog.setMessage( textMsg );
        }
        else {
            progressDialog.setProgress( values[0] );
        }
    }

    @Override
    public void onPreExecute() {

        super.onPreExecute();

        // No dialog is made without open input, and doInBackground then returns at once if the
        // reader is missing.
        if ( stream == null || reader == null ) {
            return;
        }

        try {
            // The dialog object is created even when it stays hidden, because doInBackground and
            // onProgressUpdate call it without a null check.
            progressDialog = new ProgressDialog(context);

            if ( showProgress ) {
                final String textMsg = context.getString(R.string.playlist_import) + "\n\n" + "[" + file.getName() + "]";

                progressDialog.setMessage( textMsg );

                // Back and outside touches cannot close the dialog, so the negative button is the
                // only way to cancel.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                progressDialog.setMax( count );
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new ImportCancelListener(this));
                progressDialog.showDialog();
            }
        }
        catch (Exception e) {
        }
    }
}
