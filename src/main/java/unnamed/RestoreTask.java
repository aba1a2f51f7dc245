/*
 * Restores every playlist in a backup file on a background thread. doInBackground reads the file
 * line by line. A title line closes the previous section by writing its gathered items through
 * switchSection and then resolves an id for the new section, while entry lines are collected into
 * items. onPostExecute writes the last section and toasts the total item count. The dialog,
 * progress updates and cancel flag work as in ImportTask, with RestoreCancelListener setting
 * cancelled.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudioplut.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class RestoreTask extends BackgroundTask<Void,Integer,Void> {

    private final boolean showProgress;
    private final File file;
    private final int count;
    private final ArrayList items;
    /**
     * When mode is 0, false is passed to MediaActions.createPlaylist. Mode 1 also clears the
     * favorite ratings before the favorites section is restored.
     */
    private final int mode;
    public volatile boolean cancelled = false;
    public int totalCount = 0;

    private final FileInputStream stream;
    private final BufferedReader reader;
    private final Context context;
    public ProgressDialog progressDialog;

    /**
     * These counters are updated on each section write. itemsWritten feeds the final toast and
     * includes the items of sections whose id stayed -99.
     */
    public int playlistsWritten = 0;
    public int itemsWritten = 0;

    /**
     * The target of the section being read. It is -99 until a title line resolves an id, and it
     * stays -99 for a section that nothing resolves.
     */
    public long currentPlaylistId = -99;
    /**
     * null before the first title line. Entries above that line are collected, but switchSection
     * clears them without writing them.
     */
    public String currentPlaylistName = null;

    public RestoreTask(FileInputStream stream, BufferedReader reader, Context context, boolean showProgress, int count, File file, int mode, ArrayList items) {
        this.stream = stream;
        this.reader = reader;
        this.context = context;
        this.showProgress = showProgress;
        this.count = count;
        this.file = file;
        this.mode = mode;
        this.items = items;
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

            // An uncapped recount replaces the capped count the dialog started with; title lines
            // are not counted because they begin with #.
            totalCount = PlaylistUtils.countEntries( file, -1 );

            if ( totalCount > 0 ) {
                progressDialog.setMax( totalCount );
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            }

            while ( (newLine = reader.readLine()) != null ) {
                Logger.log("PL: BACKUP: restore: " + index + ": " + newLine);

                // take out leading garbage
                newLine = newLine.trim();

                if (newLine.length() == 0) {
                    continue;
                }

                if ( newLine.startsWith( PlaylistUtils.getNormalTitlePrefix()) ) { // normal playlist section
                    switchSection( newLine, PlaylistUtils.getNormalTitlePrefix() );

                    if ( !TextUtils.isEmpty(currentPlaylistName) ) {
                        // The new playlist id is the last path segment of the returned URI; a null
                        // URI leaves the id at -99.
                        Uri uri = MediaActions.createPlaylist(context, currentPlaylistName, (mode != 0));
                        if (uri != null) {
                            currentPlaylistId = Long.parseLong(uri.getLastPathSegment());
                        }
                    }
                    continue;
                }
                else
                if ( newLine.startsWith( PlaylistUtils.getCustomTitlePrefix()) ) { // custom playlist section
                    switchSection( newLine, PlaylistUtils.getCustomTitlePrefix() );

                    if ( !TextUtils.isEmpty(currentPlaylistName) ) {
                        // Among custom sections only a title of favorites, in any case, gets an
                        // id. Other custom titles stay at -99, and restorePlaylistItems skips
                        // them.
                        if ( currentPlaylistName.equalsIgnoreCase("favorites")) {
                            currentPlaylistId = -12; // favorites

                            // In mode 1 the favorites playlist is opened and all ratings are reset
                            // before this section's items are added.
                            if ( mode == 1 ) {
                                MediaActions.openPlaylist( (Activity) context, -12);
                                JMediaContentProvider.resetRating(context);
                            }
                        }
                    }

                    continue;
                }
                else
                if ( newLine.startsWith( PlaylistUtils.getPrivateTitlePrefix()) ) { // private playlist section
                    switchSection( newLine, PlaylistUtils.getPrivateTitlePrefix() );

                    // PlaylistUtils.createPlaylist returns -99 when no stored playlist has this
                    // name, and the section's items are then skipped when written.
                    if ( !TextUtils.isEmpty(currentPlaylistName) ) {
                        // createPlaylist empties a stored playlist of this name, or makes a new one.
                        currentPlaylistId = PlaylistUtils.createPlaylist( context, currentPlaylistName, true);
                    }
                    continue;
                }
                else
                if (newLine.startsWith("#EXTNAME:")) {
                    displayName = TextHelper.substringAfter( newLine, ":", false, true );
                    displayName = displayName.trim();
                    continue;
                }

                else
                if ( cancelled ) {
                    // Cancellation is checked only on entry lines. The section in progress still
                    // stays in items for onPostExecute.
                    return null;
                }

                File trackFile;

                if ( FileUtils.isUriString(newLine) ) {
                    // Unlike in ImportTask, URIs also need a known media type here.
                    if ( FileTypeUtil.getMediaType(newLine) != 0) {
                        publishProgress( ++index );

                        items.add( new MediaItem(newLine, displayName ) );
                    }
                }
                else {
                    trackFile = new File(newLine);

                    if ( trackFile.exists() && FileTypeUtil.getMediaType(trackFile.getName()) != 0 ) {
                        publishProgress( ++index );

                        long id = MediaActions.findMediaIdByPath( context, newLine );

                        // Paths that are not found in the media library are dropped and never
                        // reach items.
                        if ( id >= 0 ) {
                            items.add( new MediaItem(id, newLine, null) );
                        }
                    }
                }

                displayName = null;
            }
        }
        catch (Exception e) {
        }
        finally {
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

    /**
     * Writes the section gathered so far, then starts a new one from the title line. It must run
     * before the new section's id is resolved, because it resets currentPlaylistId to -99.
     * Example: the line "#PRIVATE_TITLE: Road " with its prefix gives the name "Road".
     */
    public final void switchSection(String newLine, String prefix) {
		/*
		 * write current section
		 */
        if ( !TextUtils.isEmpty(currentPlaylistName) ) {
            Logger.log( "PL: BACKUP: restore: writing to: " + currentPlaylistName );

            // Per-section writes pass false for the toast; only the final write in onPostExecute
            // passes true.
            PlaylistUtils.restoreItems( context, items, currentPlaylistId, false );

            ++playlistsWritten;
            itemsWritten += items.size();
        }

		/*
		 * reset for next section
		 */
        Logger.log("PL: BACKUP: restore: title found: " + newLine);

        // Everything after the prefix becomes the name, so a title line with nothing after its
        // prefix gives an empty name, and that section is neither resolved nor written.
        currentPlaylistName = newLine.substring( prefix.length() );
        currentPlaylistName = currentPlaylistName.trim();
        currentPlaylistId = -99;
        items.clear();
    }


    @Override
    public void onPostExecute(Void unused) {
        super.onPostExecute(unused);

        if ( progressDialog != null ) {
            progressDialog.dismissDialog();
        }

		/*
		 * write current section
		 */
        if ( !TextUtils.isEmpty(currentPlaylistName) ) {
            // The last section has no following title line, so it is written here.
            Logger.log("PL: BACKUP: restore: writing to: " + currentPlaylistName);

            PlaylistUtils.restoreItems( context, items, currentPlaylistId, true);

            ++playlistsWritten;
            itemsWritten += items.size();
        }

        // The toast reports the items gathered across all written sections, counted before
        // restorePlaylistItems filters them.
        String s = TextHelper.formatTrackCount(context, itemsWritten);
        Toast.makeText(context, s, Toast.LENGTH_SHORT ).show();
    }

    @Override
    public void onProgressUpdate(final Integer... values) {
        super.onProgressUpdate(values);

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
            progressDialog = new ProgressDialog(context);

            if ( showProgress ) {
                final String textMsg = context.getString( R.string.restore_playlist_title );

                progressDialog.setMessage( textMsg );

                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                progressDialog.setMax( count );
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new RestoreCancelListener(this));
                progressDialog.showDialog();
            }
        }
        catch (Exception e) {
        }
    }
}
