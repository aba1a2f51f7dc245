/*
 * Reads and writes user playlists through PlaylistStorage, and imports, exports, backs up and
 * restores them as text files. Editing methods share one pattern: getPlaylist loads the record and
 * PlaylistStorage.loadItems loads the items; the list is changed in memory and saved back with
 * saveItems; content observers are optionally notified; and exceptions are swallowed. importM3u
 * and restoreBackup hand an open stream to ImportTask or RestoreTask, using countImportLines to
 * decide whether to show progress and whether to wait. writePlaylistFile writes the backup
 * sections that RestoreTask parses back.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudio.media_library.JMediaContentProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/*
 * playlist management utility methods
 *
 * functions that modify a playlist (addItems, removeItem, etc)
 * write their changes to the stored playlist file.
 */

public class PlaylistUtils {

    /*
     * the prefix for the titles in a backup file
     */
    public static String customTitlePrefix = "#CUSTOM_TITLE:";
    /**
     * Title prefix for media store playlists; RestoreTask recreates these sections through
     * MediaActions.createPlaylist.
     */
    public static String normalTitlePrefix = "#NORMAL_TITLE:";
    /**
     * Title prefix for playlists where PlaylistIds.isFilePlaylist holds; RestoreTask restores
     * these through createPlaylist below.
     */
    public static String privateTitlePrefix = "#PRIVATE_TITLE:";

    public static String getNormalTitlePrefix() { return normalTitlePrefix; }
    public static String getCustomTitlePrefix() { return customTitlePrefix; }
    public static String getPrivateTitlePrefix() { return privateTitlePrefix; }

    /*
     * receives the items read by importM3u
     */
    public static interface PlaylistLoadListener {
        public void onPlaylistLoaded( ArrayList<MediaItem> items );
    }

    /*
     * clear the playlist file
     */
    public static void clearPlaylist( Context context, long playlistId, boolean updateUi ) {
        // Saving an empty list keeps the playlist record but drops all of its members. The whole
        // playlists URI is notified, not the members URI.
        try {
            PlaylistIds playlist = getPlaylist( context, playlistId);
            ArrayList<MediaItem> mediaItems = new ArrayList<>();

            PlaylistStorage.saveItems(context, playlist, mediaItems);

            if ( updateUi ) {
                ContentResolver resolver = context.getContentResolver();

                resolver.notifyChange( MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null );
            }
        }
        catch (Exception e) {
        }
    }

    /*
     * creates a playlist with the given name.
     * returns its id, or -99 on failure.
     */
    public static long createPlaylist(Context context, String playlistName, boolean updateUi) {
        // a stored playlist with this name is emptied; otherwise a new one gets the next free id.
        try {
            PlaylistIds playlist = PlaylistStorage.findPlaylistByName(context, playlistName);

            // Only a stored playlist with this name is reused: its items are cleared and its id is
            // returned. When no stored playlist has the name, control falls through to -99.
            if (playlist != null) {
                // Passes null rather than an empty list to clear the items.
                PlaylistStorage.saveItems(context, playlist, null);

                if ( updateUi ) {
                    ContentResolver resolver = context.getContentResolver();
                    resolver.notifyChange(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null);
                }

                return playlist.getId();
            }
        }
        catch (Exception e) {
        }

        // restorePlaylistItems treats -99 as no playlist, so a failed lookup makes a later restore
        // skip that section's items.
        return -99;
    }

    /*
     * change the name of a playlist
     */
    public static void renamePlaylist(Context context, long playlistId, String newName, boolean updateUi) {
        try {
            // The items are loaded and saved back unchanged, so a rename rewrites the whole
            // playlist under the new name.
            PlaylistIds playlist = getPlaylist(context, playlistId);
            ArrayList<MediaItem> mediaItems = PlaylistStorage.loadItems(context, playlistId);

            playlist.name = newName;

            PlaylistStorage.saveItems(context, playlist, mediaItems);

            if (updateUi) {
                context.getContentResolver().notifyChange(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null);
            }
        }
        catch (Exception e) {
        }
    }

    /*
     * delete items from a playlist
     */
    public static void removeItems( Context context, long playlistId, int[] positions, boolean updateUi){

        PlaylistIds playlist;

        try {
            playlist = PlaylistUtils.getPlaylist( context, playlistId );
            ArrayList<MediaItem> mediaItems = PlaylistStorage.loadItems(context, playlistId);

              /*
               * sort the array of playlist positions to delete and remove them
               * starting from the last item first. this way, the remaining
               * positions stay valid.
               */

            int countDeleted = 0; // count items deleted

            // Sorts the caller's array in place. Example: positions {5, 2} become {2, 5}, and
            // index 5 is removed first, so index 2 still points at the original item. A repeated
            // position removes two neighbouring items.
            Arrays.sort( positions );

            for ( int i = positions.length - 1; i >= 0; --i ) {

                // An out-of-range position throws, and the catch then skips saving, so none of the
                // removals is stored.
                mediaItems.remove(positions[i]);

                ++countDeleted;
            }

            // countDeleted always equals positions.length, so an empty array saves nothing.
            if ( countDeleted > 0 ) {
                PlaylistStorage.saveItems(context, playlist, mediaItems);

                if ( updateUi ) {
                    Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

                    context.getContentResolver().notifyChange(membersUri, null);
                }
            }
        }
        catch (Exception e) {
        }
    }

    /*
     * move an item to a new position
     */
    public static void moveItem( Context context, long playlistId, int fromPosition, int toPosition, boolean updateUi ) {
        if ( fromPosition == toPosition ) {
            return;
        }

        try {
            PlaylistIds playlist = PlaylistUtils.getPlaylist(context, playlistId);

            ArrayList<MediaItem> mediaItems = PlaylistStorage.loadItems(context, playlistId);

            // toPosition is an index into the list after the removal. Example: moving 0 to 2 in
            // [A, B, C, D] gives [B, C, D] and then [B, C, A, D].
            MediaItem item = mediaItems.remove( fromPosition );
            mediaItems.add( toPosition, item );

            PlaylistStorage.saveItems(context, playlist, mediaItems);

            if ( updateUi ) {
                Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri( "external", playlistId );

                context.getContentResolver().notifyChange(membersUri, null);
            }
        }
        catch (Exception e) {
        }
    }

    /*
     * remove the item at a position from a playlist, by playlist id.
     */
    public static void removeItem( Context context, long playlistId, int position, boolean updateUi){

        try {
            // An out-of-range position throws before the save, which leaves the stored playlist
            // untouched.
            PlaylistIds playlist = PlaylistUtils.getPlaylist(context, playlistId);
            ArrayList<MediaItem> mediaItems = PlaylistStorage.loadItems(context, playlistId);

            // Remove the item
            mediaItems.remove(position);

            // Save back to playlist file
            PlaylistStorage.saveItems(context, playlist, mediaItems);

            if (updateUi) {
                Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                context.getContentResolver().notifyChange(membersUri, null);
            }
        }
        catch (Exception e) {
        }

    }

    /*
     * remove all instances of an item by name
     */
    public static void removeItemsByName(Context context, long playlistId, String displayName, boolean updateUi){
        try {
            PlaylistIds playlist = PlaylistUtils.getPlaylist(context, playlistId);
            ArrayList<MediaItem> mediaItems = PlaylistStorage.loadItems(context, playlistId);

            // Remove all items matching displayName
            Iterator<MediaItem> iter = mediaItems.iterator();
            while (iter.hasNext()) {
                MediaItem item = iter.next();
                // Names match without regard to case. A null displayName throws, and nothing is
                // saved.
                if (item.getName().compareToIgnoreCase(displayName)==0) {
                    iter.remove();
                }
            }

            // Write items back to playlist file
            PlaylistStorage.saveItems(context, playlist, mediaItems);

            if (updateUi) {
                Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                context.getContentResolver().notifyChange(membersUri, null);
            }
        }
        catch (Exception e) {
        }
    }

    /*
     * replace all items of a playlist
     */
    public static void replaceItems(Context context, long playlistId, ArrayList<MediaItem> mediaItems, boolean updateUi) {
        try {
            PlaylistIds playlist = getPlaylist(context, playlistId);

            // The given list becomes the full content; the earlier items are neither loaded nor
            // kept.
            PlaylistStorage.saveItems(context, playlist, mediaItems);

            Logger.log("PL: writePlaylist: mediaItems: " + mediaItems.size());

            if (updateUi) {
                Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                context.getContentResolver().notifyChange(membersUri, null);
            }
        } catch (Exception e) {
        }
    }

    /*
     * returns the items stored in a playlist
     */
    public static ArrayList<MediaItem> loadPlaylistItems(Context context, long playlistId) {
        return PlaylistStorage.loadItems(context, playlistId);
    }

    /*
     * returns the number of items added to the playlist
     */
    public static int addItems(Context context, long playlistId, ArrayList<MediaItem> mediaItems, boolean checkForDups, boolean updateUi) {
        int added = 0;

        try {
            PlaylistIds playlist = getPlaylist( context, playlistId );

            // A missing or unreadable playlist returns 0 without touching storage.
            if (playlist == null) {
                return added;
            }

            // load existing items from playlist
            ArrayList<MediaItem> items = PlaylistStorage.loadItems(context, playlistId);

            int numItemsAdded = 0;

            Logger.log("PL: readPlaylist: mediaItems: " + items.size());
            Logger.flush();

            if ( checkForDups) {
                for ( MediaItem mediaItem : mediaItems ) {
                    boolean exists = false;

                    // The items list grows inside the outer loop, so a repeat within mediaItems is
                    // skipped as well. Matching uses MediaItem.isSameItem.
                    for ( MediaItem item : items ) {
                        if ( item.isSameItem(mediaItem) ) {
                            exists = true;
                            break;
                        }
                    }

                    if ( !exists ) {
                        items.add( mediaItem );
                        ++numItemsAdded;
                    }
                }
            }
            else {
                for ( MediaItem mediaItem : mediaItems ) {
                    items.add( mediaItem );
                    ++numItemsAdded;
                }
            }

            // write modified items to playlist
            PlaylistStorage.saveItems(context, playlist, items);

            Logger.log("PL: writePlaylist: mediaItems: " + items.size());
            Logger.info("PL: addToPlaylist");

            if ( updateUi ) {
                Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

                ContentResolver resolver = context.getContentResolver();
                resolver.notifyChange(membersUri, null);
            }

            // added is set only after the save and the notification, so an exception at any step
            // returns 0 even if the save already happened.
            added = numItemsAdded;
        }
        catch (Exception e) {
        }

        return added;
    }

    /**
     * Adds media library ids as new items and returns how many were added, following the same
     * load, change and save steps as addItems.
     */
    public static int addItemIds(Context context, long playlistId, long[] itemIds, boolean checkForDups, boolean updateUi) {
        int added = 0;

        try {
            PlaylistIds playlist = getPlaylist(context, playlistId);
            if (playlist == null) return 0;

            // load current items from playlist file
            ArrayList<MediaItem> items = PlaylistStorage.loadItems(context, playlistId);

            Logger.log("PL: readPlaylist: mediaItems: " + items.size());
            Logger.flush();

            int numItemsAdded = 0;

            for (long id : itemIds) {
                boolean exists = false;

                // Duplicates are found only by id, checked against the growing list. Example: ids
                // {7, 7} add one item when checkForDups is set and two when it is not.
                if (checkForDups) {
                    for (MediaItem item : items) {
                        if (item.getId() == id) {
                            exists = true;
                            break;
                        }
                    }
                }

                if (!exists) {
                    // Create a MediaItem from media id
                    MediaItem item = new MediaItem(id);
                    items.add(item);
                    ++numItemsAdded;
                }
            }

            // write back updated list to playlist file
            PlaylistStorage.saveItems(context, playlist, items);

            Logger.log("PL: writePlaylist: mediaItems: " + items.size());
            Logger.info("PL: addToPlaylist");

            if (updateUi) {
                Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

                ContentResolver resolver = context.getContentResolver();
                resolver.notifyChange(membersUri, null);
            }

            added = numItemsAdded;
        } catch (Exception e) {
        }

        return added;
    }

    /* import the entries of an m3u file.
     *
     * the items are loaded async, the listener will receive
     * the result.
     */

    public static void importM3u( Context context, File file, PlaylistLoadListener listener ){
        FileInputStream inputStream = null;
        BufferedReader reader = null;

        try {
            ArrayList<MediaItem> mediaItems = new ArrayList<>();

            // Only .m3u files, in any case, are read. For any other extension no task starts and
            // the listener is never called.
            String extension = FileUtils.getExtension(file.getName());

            if ( extension.equalsIgnoreCase("m3u") ) {
                inputStream = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(inputStream));

                final int maxLines = 100;

                boolean doAsync = false;

                // set only if showing progress dialog
                int lineCount = PlaylistUtils.countEntries( file, maxLines );

                // countEntries stops once the count passes maxLines, so lineCount is at most 101.
                // Example: a file with 500 playable entries gives 101, which selects the dialog
                // and the non-waiting path; 40 entries give 40.
                if ( lineCount >= maxLines ) {
                    doAsync = true;
                }

                // doAsync also serves as showProgress, so the dialog appears only for large files.
                // The task takes the stream and reader and closes them.
                final ImportTask task = new ImportTask( inputStream, reader, context, doAsync, file, lineCount, mediaItems, listener );

                task.execute();

                // Small files block here until the background work finishes.
                if ( !doAsync ) {
                    task.get();
                }
            }
        }
        catch (Exception e) {
            // Any exception, including a missing file, reports an empty list to the listener.
            if ( listener != null ) {
                listener.onPlaylistLoaded( new ArrayList<MediaItem>() );
            }
        }
    }

    /*
     * restore all playlists from the backup file.
     * returns false if no backup file exists or on error.
     */
    public static boolean restoreBackup(Context context, int mode) {
        try {
            // The internal copy takes precedence; the external one is read only when the internal
            // file is absent.
            File file = getBackupFile(context, true);

            if (!file.exists()) {
                file = getBackupFile(context, false);

                if (!file.exists()) {
                    return false;
                }
            }

            ArrayList<MediaItem> mediaItems = new ArrayList<>();

            FileInputStream inputStream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            // Uses the same threshold as importM3u: 100 or more counted entries show the dialog
            // and skip waiting.
            int lineCount = PlaylistUtils.countImportLines( file, 100 );

            boolean doAsync;

            if ( lineCount >= 100 ) {
                doAsync = true;
            }
            else {
                doAsync = false;
            }

            // The task takes ownership of the stream and reader and closes both when parsing ends.
            final RestoreTask task = new RestoreTask( inputStream, reader, context, doAsync, lineCount, file, mode, mediaItems );

            task.execute();

            if ( !doAsync ) {
                task.get();
            }

            // true only means the restore started. For a large file it may still be running, and
            // its outcome is not reflected here.
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /*
     * count the number of playable entries in a playlist file.
     * ignores lines beginning with comment character (#).
     *
     * maxItems: if > 0, counting stops once the count exceeds it
     */
    public static int countEntries(File file, int maxItems) {

        return PlaylistUtils.countImportLines( file, maxItems );
    }


    /**
     * Counts lines that are URIs of a known media type, or paths to existing files of a known
     * media type, as read and without trimming. A file that cannot be opened yields 0.
     */
    public static int countImportLines(File file, int maxItems) {

        int count = 0;
        BufferedReader reader = null;

        try {
            Logger.log( "PL: IMPORT: get lines start");

            FileInputStream inputStream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String newLine;

            while ((newLine = reader.readLine()) != null) {

                if (newLine.startsWith("#") ) {
                    continue;
                }

                File trackFile;

                if ( FileUtils.isUriString(newLine) ) {
                    if ( FileTypeUtil.getMediaType(newLine) != 0) {
                        ++count;
                    }
                }
                else {
                    trackFile = new File(newLine);

                    if ( trackFile.exists() && FileTypeUtil.getMediaType(trackFile.getName()) != 0 ) {
                        ++count;
                    }
                }

                // Stops at the first count above maxItems, so a capped result is maxItems + 1, for
                // example 101 for 100. A maxItems of 0 or less reads to the end.
                if ( maxItems > 0 && count > maxItems ) {
                    break;
                }
            }

            // The reader is closed here and again in finally; closing an already closed reader has
            // no effect.
            reader.close();

            Logger.log( "PL: IMPORT: num lines: " + count);
        }
        catch (Exception e) {
        }
        finally {
            if ( reader != null ) {
                try {
                    reader.close();
                }
                catch (Exception e) {
                }
            }
        }

        return count;
    }

    /*
     * append a playlist to the backup file.
     *
     * return the number of tracks written to file, or < 0 on error.
     */
    public static int exportBackup( Context context,
                                      long playlistId,
                                      String playlistName) {

        try {
            // Backups always go to the internal file, appended, without a media scan.
            File file = getBackupFile(context, true);

            int result = PlaylistUtils.writePlaylistFile( context, file, playlistId, playlistName, true, false );

            Logger.log("PL: BACKUP: result: " + playlistName + ": " + result + " -> " + file.getAbsolutePath());

            return result;
        }
        catch (Exception e) {
            // writePlaylistFile reports its own errors as -1 or -2, so this 0 covers only failures
            // outside that call.
            return 0;
        }
    }

    /*
     * export a playlist to the given file, and let the media scanner pick it up.
     */
    public static int exportPlaylist(Context context, File file, long playlistId, String playlistName) {
        // Exports overwrite rather than append, leave out stream URIs and trigger a media scan.
        return writePlaylistFile(context, file, playlistId, playlistName, false, true);
    }

    /*
     * write the tracks of a playlist to a file.
     *
     * isBackup: append to the file, with a title line and stream names
     * scanFile: run the media scanner on the written file
     *
     * returns the number of tracks written, -1 on error,
     * or -2 if the existing file may not be overwritten.
     */
    public static int writePlaylistFile(Context context, File file, long playlistId, String playlistName,
                                        boolean isBackup, boolean scanFile) {
        String[] colNames = { "_id", "_data", "_display_name" };
        Cursor cursor = null;

        try {
            StringBuilder buffer = new StringBuilder();

            // The prefix records which kind of id the playlist had, so RestoreTask can pick the
            // matching way to recreate it.
            if ( isBackup ) {
                if ( PlaylistIds.isMediaStorePlaylist( playlistId ) ) {
                    buffer.append(normalTitlePrefix + playlistName + "\n");
                }
                else if ( PlaylistIds.isFilePlaylist( playlistId ) ) {
                    buffer.append(privateTitlePrefix + playlistName + "\n");
                }
                else {
                    buffer.append(customTitlePrefix + playlistName + "\n");
                }
            }

            // Member rows carry the track path or URI in _data and an optional name in
            // _display_name.
            cursor = MediaActions.queryPlaylistMembers( context, colNames, playlistId, false );

            int numWritten = 0;

            // A null or empty cursor, or one without _data, leaves numWritten at 0, so nothing is
            // written below.
            if ( cursor != null && cursor.getCount() > 0 ) {
                int dataIndex = cursor.getColumnIndex("_data");
                int titleIndex = cursor.getColumnIndex("_display_name");

                if ( dataIndex >= 0 ) {
                    cursor.moveToFirst();

                    // Each row's values are read before moveToNext, so the reads always use row i.
                    for ( int i = 0; i < cursor.getCount(); ++i ) {
                        String data = cursor.getString( dataIndex );
                        String title;

                        if ( titleIndex >= 0 ) {
                            title = cursor.getString( titleIndex );
                        }
                        else {
                            title = null;
                        }

                        Logger.log("PL: EXPORT: " + i + ": " + data + ", " + title );
                        cursor.moveToNext();

                        // stream name line, only in backups
                        if ( isBackup && FileUtils.isUriString(data) && !TextUtils.isEmpty(title) ) {
                            // The #EXTNAME: line comes directly before its URI, because ImportTask
                            // and RestoreTask apply a name only to the next entry.
                            buffer.append( "#EXTNAME:" );
                            buffer.append( title );
                            buffer.append( "\n" );
                        }

                        // streams are only written to backups
                        if ( isBackup || !FileUtils.isUriString(data) ) {
                            // Each data line counts toward the returned total, so for a backup the
                            // count includes streams.
                            buffer.append( data );
                            buffer.append( "\n" );

                            ++numWritten;
                        }
                    }
                }
            }

            // A playlist with no written tracks returns 0 without touching the file, so a backup
            // gets no title line for it either.
            if ( numWritten <= 0 || buffer.length() <= 0 ) {
                return numWritten;
            }

            // Backups always append. Exports write only when the file is new or FileDeleter allows
            // overwriting it, and otherwise return -2.
            if ( isBackup || !file.exists() || FileDeleter.canOverwrite(context, file) ) {
                // FileWriter's append flag is isBackup, so exports replace the old content.
                Writer writer = new FileWriter(file, isBackup);
                try {
                    writer.write(buffer.toString());
                }
                finally {
                    writer.close();
                }

                if ( scanFile ) {
                    MediaScannerConnection.scanFile( context, new String[] { file.getAbsolutePath() }, null, null );
                }

                return numWritten;
            }

            return -2;
        }
        catch (Exception e) {
            return -1;
        }
        finally {
            // The cursor is closed on every return path, including the error returns.
            if ( cursor != null ) {
                cursor.close();
            }
        }
    }

    /*
     * the file holding the playlist backups
     */
    public static File getBackupFile(Context context, boolean useInternal) {
        File dir = getBackupDir(context, useInternal);
        // Both directories use the same file name, which is why restoreBackup and deleteBackups
        // check both.
        return new File(dir, "playlist_backup.bak");
    }

    public static File getBackupDir(Context context, boolean useInternal) {
        if ( useInternal ) {
            return context.getFilesDir();   // private
        }

        return context.getExternalFilesDir(null);   // shared
    }

    /*
     * keep the media scanner out of the internal backup directory
     */
    public static void createNoMediaFile(Context context) {
        try {
            File dir = getBackupDir(context, true);
            File file = new File(dir, ".nomedia");

            if ( !file.exists() ) {
                file.createNewFile();
            }
        }
        catch (Exception e) {
        }
    }

    public static void restoreItems(Context context, ArrayList items, long playlistId, boolean showToast) {
        restorePlaylistItems(context, items, playlistId, showToast);
    }

    public static void restorePlaylistItems(Context context, ArrayList<MediaItem> mediaItems, long playlistId, boolean toast) {

        // -99 is the no-playlist id from createPlaylist and switchSection. Sections with that id,
        // and empty lists, are skipped.
        if (playlistId == -99 || mediaItems.size() == 0) {
            return;
        }

        try {
            if (PlaylistIds.isMediaStorePlaylist( playlistId ) ) {
                Logger.log( "PL: restore: normal db: " + playlistId );

                int numItems = 0;

                // Two passes are made: the first counts items with a media id to size the array,
                // and the second fills it. Example: 3 items of which 2 have ids give an array of
                // length 2, and the third item is not restored.
                for ( MediaItem item : mediaItems ) {
                    if ( item.hasMediaId() ) {
                        ++numItems;
                    }
                }

                long[] audioIds = new long[numItems];
                int index = 0;

                /*
                 * record the track ids into the array
                 */
                for(MediaItem item : mediaItems) {
                    if ( item.hasMediaId() ) {
                        audioIds[ index ] = item.getId();
                        ++index;
                    }
                }

                // The context is cast to Activity. Any other kind of context throws, and the catch
                // ends this restore quietly.
                MediaActions.addToPlaylist( (Activity)context, playlistId, audioIds, false, false, false, toast );
            }
            else if ( PlaylistIds.isFilePlaylist( playlistId)) {
                Logger.log("PL: restore: private db: " + playlistId);

                // File playlists take the MediaItems themselves, so items without a media id are
                // kept.
                MediaActions.addToPlaylist((Activity) context, playlistId, mediaItems, false, false, false, toast );
            }
            else if (playlistId == -12) { // favorites
                // RestoreTask assigns -12 to a custom section whose title is favorites in any
                // case.
                Logger.log( "PL: restore: Favorites" );

                MediaPlaybackService player = MediaActions.service;

                if ( player != null ) {
                    MediaItem[] items = mediaItems.toArray( new MediaItem[mediaItems.size()] );
                    player.addFavorites( items );
                }
                else {
                    /*
                     * no service running: update favorite status in storage.
                     */
                    for ( MediaItem item : mediaItems ) {
                        // Only items not yet marked favorite are toggled, so restoring an item
                        // that is already a favorite does not unmark it.
                        if ( !JMediaContentProvider.isFavorite(context, item)) {
                            JMediaContentProvider.toggleRating(context, item);
                        }
                    }

                    // These broadcasts are sent only on the storage path, when no service was
                    // running.
                    Logger.sendBroadcast(context, new Intent("com.selneria.jetaudioplut.favoritechanged"));
                    Logger.sendBroadcast(context, new Intent("com.selneria.jetaudioplut.playstatechanged"));
                }
            }
        }
        catch (Exception e) {
        }
    }


    public static void deleteBackups(Context context) {

        // Both the internal and the external copies are removed, and a failed delete is ignored.
        File file = getBackupFile( context, true );

        if ( file.exists() ) {
            file.delete();
        }

        file = getBackupFile( context, false );

        if ( file.exists() ) {
            file.delete();
        }
    }


    /*
     * delete a playlist
     */
    public static boolean deletePlaylist(Context context, long playlistId, boolean updateUi) {
        try {
            File file = PlaylistStorage.getPlaylistFile(context, playlistId);

            // Observers are notified only when the file was actually removed; a missing file
            // returns false.
            boolean result = file.delete();

            if ( result && updateUi ) {
                ContentResolver resolver = context.getContentResolver();
                resolver.notifyChange(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null);
            }

            return result;
        }
        catch (Exception e) {
            return false;
        }
    }

    /*
     * read the playlist with the given id, or null on error
     */
    public static PlaylistIds getPlaylist(Context context, long playlistId) {
        try {
            // Any failure, including a missing file, gives null. Callers such as clearPlaylist
            // pass the result to saveItems as it is.
            return PlaylistStorage.loadPlaylist(context, PlaylistStorage.getPlaylistFile(context, playlistId));
        }
        catch (Exception e) {
            return null;
        }
    }

    /*
     * list the user playlists stored in the playlist directory
     */
    public static ArrayList<PlaylistIds> getPlaylists(Context context) {
        ArrayList<PlaylistIds> playlists = new ArrayList<>();

        try {
            // listFiles returns null when the directory is missing or unreadable, which leaves the
            // result empty.
            File[] files = PlaylistStorage.getPlaylistDir(context).listFiles();

            if ( files != null ) {
                for ( File file : files ) {
                    // Only regular files with this name prefix are read, and only records that
                    // load and report isValid are listed.
                    if ( !file.isDirectory() && file.getName().startsWith("jetAudioUserPlaylist") ) {
                        PlaylistIds playlist = PlaylistStorage.loadPlaylist(context, file);

                        if ( playlist != null && playlist.isValid() ) {
                            playlists.add(playlist);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }

        return playlists;
    }

}
