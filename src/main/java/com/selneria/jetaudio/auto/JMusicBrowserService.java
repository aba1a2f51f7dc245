/*
 * Serves a media-browser tree of the music library to browsing clients and turns a chosen item
 * back into a play list. onGetRoot picks a root id from the client's package, and onLoadChildren
 * passes each parent id to loadChildrenFor. That method matches exact category ids first, then id
 * prefixes, and hands each to a loader that builds MediaItem lists from MediaStore cursors,
 * MediaListLoader entries, folder listings or DAV listings. Most loaders call result.detach(),
 * build the list in a BackgroundTask, trim it by parcel size and send it. Playable ids pair a leaf
 * with their parent id, and loadPlayItems splits that pair to rebuild the same tracks and start
 * position. The service binds the playback service for full roots and publishes that service's
 * session token, while prefs loaded in onCreate supply charset, layout and menu settings.
 */
package com.selneria.jetaudio.auto;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;

import com.selneria.jetaudio.AlbumBrowserActivity;
import com.selneria.jetaudio.ArtistBrowserActivity;
import com.selneria.jetaudio.GenreBrowserActivity;
import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudio.PlaylistBrowserActivity;
import com.selneria.jetaudio.TrackBrowserActivity;
import com.selneria.jetaudio.folderBrowser.JFolderBrowserWnd;
import com.selneria.jetaudio.networkBrowser.JDavUtils;
import com.selneria.jetaudio.networkBrowser.JNetworkBrowserActivity;
import com.selneria.jetaudioplut.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.AppSettings;
import unnamed.BackgroundTask;
import unnamed.BrowserEntry;
import unnamed.FeatureFlags;
import unnamed.FileTypeUtil;
import unnamed.FileUtils;
import unnamed.ListResult;
import unnamed.Logger;
import unnamed.MediaIds;
import unnamed.MediaListLoader;
import unnamed.NetworkItem;
import unnamed.NetworkShortcuts;
import unnamed.PlaylistIds;
import unnamed.TagReader;
import unnamed.TextHelper;
import unnamed.TrackInfo;

/**
 * Apart from prefs and the two binding fields, the class keeps no state. Each loader is static and
 * takes its Context and SharedPreferences as arguments, so one browse request never depends on
 * another.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JMusicBrowserService extends MediaBrowserServiceCompat
{
    /**
     * Loaded in onCreate and passed to loadChildrenFor on each request. The loaders read the
     * charset ("CharacterSet_Flag", default "8859_1"), the layout styles and the root-menu
     * switches from it.
     */
    public SharedPreferences prefs;

    /**
     * Binding token from MediaActions.bindToService. connectMainService keeps it to tell a live
     * binding from none, and onDestroy uses it to unbind.
     */
    public MediaActions.ServiceToken serviceConnection = null;
    /**
     * Set only in onServiceConnected and cleared on disconnect or destroy. A non-null value means
     * the binding has delivered the playback service, which connectMainService uses to decide
     * whether to rebind.
     */
    public MediaPlaybackService playbackService = null;

    /**
     * Columns for every track query here and for the rebuild in loadPlayItems. appendCursorItems
     * requires TITLE, ARTIST and ALBUM through getColumnIndexOrThrow and looks up TRACK, DATA and
     * DISPLAY_NAME with getColumnIndex. Dropping a required column makes the lookup throw, and the
     * caught exception leaves only the shuffle entry.
     */
    public static final String[] s_projection = new String[] {
        BaseColumns._ID,
        MediaStore.Audio.AudioColumns.TITLE,
        MediaStore.Audio.AudioColumns.ARTIST,
        MediaStore.Audio.AudioColumns.ALBUM,
        MediaStore.Audio.AudioColumns.TRACK,
        MediaStore.Audio.AudioColumns.DATA,
        MediaStore.Audio.AudioColumns.DISPLAY_NAME
    };

    /**
     * Turns each cursor row into a playable item whose id is a leaf joined to strParentId by
     * MediaIds.encodeWithParent, a pair loadPlayItems splits to find the row again. trackMode 0
     * uses the track id as leaf with a plain title. Mode 1 uses the row position "$i" and numbers
     * the title, and mode 2 prefixes the TRACK value formatted by Logger.formatTrackNumber. The
     * cursor is not closed here: callers close it in their finally blocks.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void appendCursorItems(Context context, SharedPreferences prefs,
                                          Cursor cursor, String strParentId, List<MediaItem> items, boolean autoPlay, int trackMode)
    {
        // A null cursor adds nothing, not even the shuffle entry, so the caller sends an empty
        // list.
        if (cursor == null)
            return;
        // Any exception ends the walk but keeps the items already appended, so a failing row cuts
        // the list short rather than emptying it.
        try {
            // The shuffle entry shares the tracks' parent, so loadPlayItems rebuilds the same list
            // and shuffles it when it sees this leaf. It is added first, so it heads the children.
            // It does not shift the "$i" positions, because those count cursor rows only.
            if (autoPlay) {
                items.add(new MediaItem(new MediaDescriptionCompat.Builder()
                        .setMediaId(MediaIds.encodeWithParent("__SHUFFLE_ALL__", strParentId))
                        .setTitle(context.getString(R.string.play_shuffle))
                        .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                + context.getResources().getResourceEntryName(R.drawable.auto_icon_shuffle_all)))
                        .build(),
                        MediaItem.FLAG_PLAYABLE));
            }

            String strCharset = prefs.getString("CharacterSet_Flag", "8859_1");
            String strUnknownArtist = context.getString(R.string.unknown_artist_name);

            int idColIndex;
            try {
                // Playlist-member cursors hold the track id in AUDIO_ID, their _ID being the
                // member row. Other track cursors have only _ID, so the lookup falls back when
                // AUDIO_ID is absent.
                idColIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            } catch (IllegalArgumentException ex) {
                idColIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            }
            int titleColIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE);
            int artistColIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST);
            int albumColIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM);
            // These three use getColumnIndex, which gives -1 for a missing column. TRACK is read
            // only when its index is 0 or more.
            int trackColIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK);
            int dataColIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
            int displayNameColIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME);

            // The loop runs by row count from moveToFirst rather than on moveToNext's return
            // value, so i is also the row position used for the "$i" leaf and for numbering.
            int nCount = cursor.getCount();
            cursor.moveToFirst();

            for (int i=0; i<nCount; i++) {
                long trackId = cursor.getLong(idColIndex);
                String path = cursor.getString(dataColIndex);

                String strMediaId = Long.toString(trackId);

                if (trackMode == 1) {
                    strMediaId = "$" + i;
                }

                String strTitle, strSubtitle;

                // A row whose id is zero or negative is handled as a bare file. Its title comes
                // from DISPLAY_NAME, or from the DATA path's file name when that is empty, and its
                // subtitle stays empty.
                if (trackId <= 0) {
                    String strDisplayName = cursor.getString(displayNameColIndex);
                    if (TextUtils.isEmpty(strDisplayName)) {
                        strTitle = FileUtils.getFileName(path, true);
                    } else {
                        strTitle = TextHelper.fixMojibakeTrimmed(strDisplayName, strCharset);
                    }
                    strSubtitle = "";
                } else {
                    // For a track with an id, the subtitle is the artist name, or the
                    // unknown-artist string when it is blank. It gets " / " and the album unless
                    // TextHelper.isBlankOrUnknown rejects the album name. Example: artist "A" and
                    // album "B" give "A / B".
                    String strArtistName = cursor.getString(artistColIndex);
                    String strAlbumName = cursor.getString(albumColIndex);
                    String strTrackName = cursor.getString(titleColIndex);
                    strTitle = TextHelper.fixMojibakeTrimmed(strTrackName, strCharset);
                    strSubtitle = TextHelper.repairEncodingOrDefaultTrimmed(strArtistName, strUnknownArtist, strCharset);
                    if (!TextHelper.isBlankOrUnknown(strAlbumName)) {
                        strSubtitle += " / " + TextHelper.fixMojibakeTrimmed(strAlbumName, strCharset);
                    }
                }

                // Example for mode 1: the first row (i = 0) titled "Intro" becomes "1. Intro" with
                // leaf "$0". In mode 2, a row whose TRACK is 3 gets the formatted number, a space,
                // then the title.
                if (trackMode == 1) {
                    strTitle = String.format("%d. %s", i+1, strTitle);
                } else if (trackMode == 2) {
                    if (trackColIndex >= 0) {
                        int track = cursor.getInt(trackColIndex);
                        String strTrack = Logger.formatTrackNumber(track);
                        strTitle = String.format("%s %s", strTrack, strTitle);
                    }
                }

                // The icon URI points at JAutoContentProvider: "song/<id>" for tracks, replaced by
                // "file_path/<path>" when the id is zero or negative, so the provider gets
                // something it can resolve.
                Uri trackUri = JAutoContentProvider.contentUri;
                trackUri = Uri.withAppendedPath(trackUri, "song/" + trackId);
                if (trackId <= 0) {
                    trackUri = Uri.withAppendedPath(JAutoContentProvider.contentUri, "file_path/" + path);
                }

                MediaItem item = new MediaItem(
                        new MediaDescriptionCompat.Builder()
                                .setMediaId(MediaIds.encodeWithParent(strMediaId, strParentId))
                                .setTitle(strTitle)
                                .setSubtitle(strSubtitle)
                                .setIconUri(trackUri)
                                .build(),
                        MediaItem.FLAG_PLAYABLE);
                items.add(item);

                // Without this advance, every item would be built from the first row.
                cursor.moveToNext();
            }
        }
        catch (Exception ex) {
            Logger.error(ex.toString());
        }
    }

    // Drops items from the end of the list until its parcelled size is below 512 KiB.
    public static void trimToLimit(List list)
    {
        // Only an ArrayList is handled, because parcelSize can only measure one. Any exception is
        // swallowed, leaving the list as trimmed so far.
        try {
            if (!(list instanceof ArrayList)) {
                return;
            }
            // parcelSize writes the list into a Parcel. A Binder transaction larger than the
            // process's buffer (about 1 MB) fails, so replies are kept well under that.
            long size = parcelSize(list);
            while (size >= 524288L) {
                Logger.info("AUTO: result size: TOO BIG: " + size + ", count: " + list.size());
                // Each pass keeps a share of items in proportion to 524288 / size, minus a 10%
                // margin, then measures again. Example: 1000 items at 800000 bytes give a ratio of
                // 0.65536, so (int)(1000 × 0.65536 × 0.9) = 589 stay and 411 are cleared from the
                // end.
                float ratio = 524288.0f / (float)size;
                int nNumAlbums = Math.max(0, (int)(list.size() * ratio * 0.9f));
                List elements = list.subList(nNumAlbums, list.size());
                // Clearing the subList view removes those items from the list itself.
                elements.clear();
                // Stops once nothing is left, because an empty list cannot shrink further. A list
                // whose first item alone is too big keeps (int)(1 × ratio × 0.9) = 0 items and
                // ends here.
                if (list.size() == 0) {
                    return;
                }
                size = parcelSize(list);
                Logger.info("AUTO: result size: REDUCED: " + size + ", count: " + list.size());
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Case-insensitive match against a literal, so a null package name returns false rather than
     * throwing.
     */
    public static boolean isSystemUiPackage(String s) {
        if("com.android.systemui".equalsIgnoreCase(s)) {
            return true;
        }
        return false;
    }

    /**
     * Same literal match. buildRootResult gives this package the empty root whatever hints it
     * sends.
     */
    public static boolean isBluetoothPackage(String s) {
        if("com.android.bluetooth".equalsIgnoreCase(s)) {
            return true;
        }
        return false;
    }

    /**
     * Measures the bytes the list takes when put into a Bundle under "items" and written to a
     * fresh Parcel. The Parcel is recycled before returning. Input that is not an ArrayList, or a
     * failed write, gives 0, which trimToLimit treats as small enough, so nothing is dropped.
     */
    public static int parcelSize(List list)
    {
        try {
            if (!(list instanceof ArrayList)) {
                return 0;
            }
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("items", (ArrayList)list);
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(bundle);
            int size = parcel.dataSize();
            parcel.recycle();
            return size;
        }
        catch (Exception ex1) {
            return 0;
        }
    }

    /**
     * Returns a fixed sentinel path, not a real directory, whatever the context. loadFolderAsync
     * compares browse paths against this same literal to choose between the music-folder list and
     * a real folder, so both must change together.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String musicRootPath(Context context)
    {
        return "/$$_music_root_$$";
    }

    //OnGetRoot

    public static BrowserRoot buildRootResult(Context context,
                                              String strClientPackageName,
                                              int nClientUid,
                                              Bundle rootHints)
    {
        // SystemUI asking for recent media, and the Bluetooth package, get "__ROOT_EMPTY__", whose
        // children are an empty list. Every other client gets "__ROOT__". No root extras are sent.
        // These ids must match the exact tests in loadChildrenFor, and onGetRoot binds the
        // playback service only for "__ROOT__".
        BrowserRoot root;
        // rootHints is tested for null before getBoolean, since a client may send no hints. A
        // SystemUI client without hints gets the full root.
        if (rootHints != null
                && isSystemUiPackage(strClientPackageName)
                && rootHints.getBoolean(BrowserRoot.EXTRA_RECENT))
        {
            final String NONE = "__ROOT_EMPTY__";
            Logger.info("MPS: MBS: OnGetRoot: EXTRA_RECENT: NONE");

            root = new BrowserRoot(NONE, null);
        }
        else if (isBluetoothPackage(strClientPackageName)) {
            final String NONE = "__ROOT_EMPTY__";
            Logger.info("MPS: MBS: OnGetRoot: Disallowed Package: " + strClientPackageName);

            root = new BrowserRoot(NONE, null);
        }
        else {
            final String ROOT = "__ROOT__";

            root = new BrowserRoot(ROOT, null);
        }
        return root;
    }

    //OnLoadChildren

    public static void loadChildrenFor(Context context,
                                       SharedPreferences prefs,
                                       String parentMediaId,
                                       MediaBrowserServiceCompat.Result<List<MediaItem>> result)
    {
        // Exact category ids list that category, and prefix matches hand an encoded child id to
        // that category's child loader. Synchronous branches fill mediaItems and send at the end.
        // Asynchronous loaders detach and send on their own, leaving mediaItems null so no second
        // sendResult happens, which MediaBrowserServiceCompat rejects with IllegalStateException.
        List<MediaItem> mediaItems = null;

        if ("__ROOT__".equals(parentMediaId))
        {
            Logger.info("MPS: MBS: OnLoadChildren.ROOT");

            // Built synchronously from prefs, so the root menu needs no background work.
            mediaItems = buildRootMenu(context, prefs);
        }
        else if ("__ROOT_RECENT__".equals(parentMediaId))
        {
            Logger.info("MPS: MBS: OnLoadChildren.RECENT");

            // Synchronous: reads the saved queue and "curpos" and returns at most one entry.
            mediaItems = loadRecentItems(context, prefs);
        }
        else if ("__ROOT_EMPTY__".equals(parentMediaId)) {
            Logger.info("MPS: MBS: OnLoadChildren.EMPTY");

            mediaItems = new ArrayList<>();
        }
        else if ("__BY_PLAYLIST__".equals(parentMediaId)) {
            Logger.info("MPS: MBS: OnLoadChildren.PLAYLISTS");

            loadPlaylistsAsync(context, result);
        }
        else if (parentMediaId.startsWith("__BY_PLAYLIST__")) {
            Logger.info("MPS: MBS: OnLoadChildren.PLAYLISTS 2");

            loadPlaylistTracksAsync(context, prefs, parentMediaId, result);
        }
        else if ("__BY_ARTIST__".equals(parentMediaId)) {
            Logger.info("MPS: MBS: OnLoadChildren.ARTIST");

            loadArtistsAsync(context, prefs, result);
        }
        else if (parentMediaId.startsWith("__BY_ARTIST__")) {
            Logger.info("MPS: MBS: OnLoadChildren.ARTIST - ALBUM");

            loadArtistAlbumsAsync(context, prefs, parentMediaId, result);
        }
        else if ("__BY_ALBUM__".equals(parentMediaId)) {
            Logger.info("MPS: MBS: OnLoadChildren.ALBUM");

            // -1 is passed as the artist id, where loadArtistAlbumsAsync passes a parsed artist id
            // to the same album query.
            loadAlbumsAsync(context, prefs, -1, result);
        }
        else if (parentMediaId.startsWith("__BY_ALBUM__")) {
            Logger.info("MPS: MBS: OnLoadChildren.ALBUM 2");

            loadAlbumTracksAsync(context, prefs, parentMediaId, result);
        }
        else if ("__BY_SONG__".equals(parentMediaId)) {
            Logger.info("MPS: MBS: OnLoadChildren.ARTIST");

            loadSongsAsync(context, prefs, result);
        }
        else if ("__BY_ALBUMARTIST__".equals(parentMediaId)) {
            Logger.info("MPS: MBS: OnLoadChildren.ALBUMARTIST");

            loadAlbumArtistsAsync(context, prefs, result);
        }
        else if (parentMediaId.startsWith("__BY_ALBUMARTIST__")) {
            Logger.info("MPS: MBS: OnLoadChildren.ALBUMARTIST 2");

            loadAlbumArtistTracksAsync(context, prefs, parentMediaId, result);
        }
        else if ("__BY_COMPILATION__".equals(parentMediaId)) {
            Logger.info("MPS: MBS: OnLoadChildren.COMPILATION");

            loadCompilationsAsync(context, prefs, result);
        }
        else if (parentMediaId.startsWith("__BY_COMPILATION__")) {
            Logger.info("MPS: MBS: OnLoadChildren.COMPILATION 2");

            // Ids under the compilation prefix load as album tracks. The compilation list itself
            // gives its items "__BY_ALBUM__" ids, so opening one goes through the album branch.
            loadAlbumTracksAsync(context, prefs, parentMediaId, result);
        }
        else if ("__BY_COMPOSER__".equals(parentMediaId)) {
            Logger.info("MPS: MBS: OnLoadChildren.COMPOSER");

            loadComposersAsync(context, prefs, result);
        }
        else if (parentMediaId.startsWith("__BY_COMPOSER__")) {
            Logger.info("MPS: MBS: OnLoadChildren.COMPOSER 2");

            loadComposerTracksAsync(context, prefs, parentMediaId, result);
        }
        else if ("__BY_GENRE__".equals(parentMediaId)) {
            Logger.info("MPS: MBS: OnLoadChildren.GENRE");

            loadGenresAsync(context, prefs, result);
        }
        else if (parentMediaId.startsWith("__BY_GENRE__")) {
            Logger.info("MPS: MBS: OnLoadChildren.GENRE 2");

            loadGenreTracksAsync(context, prefs, parentMediaId, result);
        }
        else if (parentMediaId.startsWith("__BY_FOLDER__")) {
            // Folder and network have only a prefix test, so the bare category id reaches the
            // loader too. The loader then starts from an empty decoded path: the music root for
            // folders, the saved shortcuts for network.
            Logger.info("MPS: MBS: OnLoadChildren.FOLDER -> " + parentMediaId);

            loadFolderAsync(context, prefs, parentMediaId, result);
        }
        else if (parentMediaId.startsWith("__BY_NETWORK__")) {
            Logger.info("MPS: MBS: OnLoadChildren.NETWORK -> " + parentMediaId);

            loadNetworkAsync(context, prefs, parentMediaId, result);
        }
        else {
            // Unknown ids get an empty list rather than no reply, which would break the rule that
            // onLoadChildren must send or detach before returning.
            Logger.info("MPS: MBS: Skipping unmatched parentMediaId: " + parentMediaId);

            mediaItems = new ArrayList<>();
        }
        if (mediaItems != null) {
            // Trimmed here because synchronous results skip the trimming done in the asynchronous
            // loaders' onPostExecute.
            trimToLimit(mediaItems);

            result.sendResult(mediaItems);
        }
    }

    /**
     * Synchronous album list for one artist, called inside loadArtistAlbumsAsync's background
     * work. Its body matches loadAlbumsAsync's. Each album becomes a browsable "__BY_ALBUM__" item
     * whose children come from loadAlbumTracksAsync. On error, the albums built so far are
     * returned, and the cursor is closed either way.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static List<MediaItem> loadAlbumItems(Context context, SharedPreferences prefs, long artistId)
    {
        List<MediaItem> list = new ArrayList<>();

        Cursor c = null;

        try {
            c = AlbumBrowserActivity.queryAlbumsSorted(context, artistId, true);
            if (c != null) {
                String strCharset = prefs.getString("CharacterSet_Flag", "8859_1");
                String strUnknownAlbum = context.getString(R.string.unknown_album_name);
                String strUnknownArtist = context.getString(R.string.unknown_artist_name);
                // ALBUM_ID is taken as the album key when the cursor has it. Otherwise _ID is
                // required.
                int idColIndex = c.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ID);
                if (idColIndex < 0) {
                    idColIndex = c.getColumnIndexOrThrow(BaseColumns._ID);
                }
                int nArtistColIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST);
                int albumColIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM);
                int nYearColIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Albums.FIRST_YEAR);
                // The song count is looked up under "numsongs_by_artist" first, then "numsongs".
                int numsongsColIndex = c.getColumnIndex("numsongs_by_artist");
                if (numsongsColIndex < 0) {
                    numsongsColIndex = c.getColumnIndex("numsongs");
                }

                int cNumArtists = c.getCount();
                c.moveToFirst();
                for (int i=0; i<cNumArtists; i++) {
                    long id = c.getLong(idColIndex);
                    String strArtistName = c.getString(nArtistColIndex);
                    String strAlbumName = c.getString(albumColIndex);
                    int nFirstYear = c.getInt(nYearColIndex);
                    int nNumSongs = c.getInt(numsongsColIndex);

                    strAlbumName = TextHelper.repairEncodingOrDefaultTrimmed(strAlbumName, strUnknownAlbum, strCharset);
                    strArtistName = TextHelper.repairEncodingOrDefaultTrimmed(strArtistName, strUnknownArtist, strCharset);

                    // The subtitle is the repaired artist name combined with the album's
                    // FIRST_YEAR by TextHelper.appendCount.
                    strArtistName = TextHelper.appendCount(strArtistName, nFirstYear);

                    Uri albumUri = JAutoContentProvider.contentUri;
                    albumUri = Uri.withAppendedPath(albumUri, "album/" + id);

                    // FLAG_BROWSABLE: selecting an album opens its track list through
                    // loadAlbumTracksAsync instead of playing it.
                    MediaItem item = new MediaItem(
                            new MediaDescriptionCompat.Builder()
                                    .setMediaId(MediaIds.encode("__BY_ALBUM__", Long.toString(id)))
                                    .setTitle(strAlbumName)
                                    .setSubtitle(strArtistName)
                                    .setIconUri(albumUri)
                                    .build(),
                            MediaItem.FLAG_BROWSABLE);
                    list.add(item);

                    c.moveToNext();
                }
            }
        }
        catch (Exception e1) {
            Logger.error(e1.toString());
        }
        finally {
            if (c != null) {
                // Closing in finally also releases the cursor when a column lookup throws.
                c.close();
            }
        }

        return list;
    }

    //OnLoadChildren - BY_ALBUM

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void loadAlbumsAsync(Context context,
                                       SharedPreferences prefs,
                                       long artistId,
                                       MediaBrowserServiceCompat.Result<List<MediaItem>> result)
    {
        // detach tells MediaBrowserServiceCompat the reply comes later; returning from
        // onLoadChildren without it, or without a result, throws IllegalStateException. The
        // callback's doInBackground fills the list, and onPostExecute trims and sends it.
        // doInBackground returns true even after an error, so a partial or empty list is still
        // sent.
        result.detach();

        BackgroundTask.execute(true, new BackgroundTask.TaskCallback() {
            // Held as a callback field and set back to null after closing, so the callback keeps
            // no closed cursor.
            private Cursor c;

            private List<MediaItem> list = new ArrayList<>();

            @Override
            public boolean doInBackground() {
                try {
                    // All albums: -1 in place of an artist id. Columns and item layout are the
                    // same as loadAlbumItems.
                    c = AlbumBrowserActivity.queryAlbumsSorted(context, artistId, true);
                    if (c != null) {
                        String strCharset = prefs.getString("CharacterSet_Flag", "8859_1");
                        String strUnknownAlbum = context.getString(R.string.unknown_album_name);
                        String strUnknownArtist = context.getString(R.string.unknown_artist_name);
                        int idColIndex = c.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ID);
                        if (idColIndex < 0) {
                            idColIndex = c.getColumnIndexOrThrow(BaseColumns._ID);
                        }
                        int nArtistColIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST);
                        int albumColIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM);
                        int nYearColIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Albums.FIRST_YEAR);
                        int numsongsColIndex = c.getColumnIndex("numsongs_by_artist");
                        if (numsongsColIndex < 0) {
                            numsongsColIndex = c.getColumnIndex("numsongs");
                        }

                        int cNumArtists = c.getCount();
                        c.moveToFirst();
                        for (int i=0; i<cNumArtists; i++) {
                            long id = c.getLong(idColIndex);
                            String strArtistName = c.getString(nArtistColIndex);
                            String strAlbumName = c.getString(albumColIndex);
                            int nFirstYear = c.getInt(nYearColIndex);
                            int nNumSongs = c.getInt(numsongsColIndex);

                            strAlbumName = TextHelper.repairEncodingOrDefaultTrimmed(strAlbumName, strUnknownAlbum, strCharset);
                            strArtistName = TextHelper.repairEncodingOrDefaultTrimmed(strArtistName, strUnknownArtist, strCharset);

                            strArtistName = TextHelper.appendCount(strArtistName, nFirstYear);

                            Uri albumUri = JAutoContentProvider.contentUri;
                            albumUri = Uri.withAppendedPath(albumUri, "album/" + id);

                            MediaItem item = new MediaItem(
                                    new MediaDescriptionCompat.Builder()
                                            .setMediaId(MediaIds.encode("__BY_ALBUM__", Long.toString(id)))
                                            .setTitle(strAlbumName)
                                            .setSubtitle(strArtistName)
                                            .setIconUri(albumUri)
                                            .build(),
                                    MediaItem.FLAG_BROWSABLE);
                            list.add(item);

                            c.moveToNext();
                        }
                    }
                }
                catch (Exception e1) {
                    Logger.error(e1.toString());
                }
                finally {
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
                return true;
            }

            @Override
            public void onPostExecute(boolean success) {
                trimToLimit(list);
                result.sendResult(list);
            }
        });
    }

    //OnLoadChildren - BY_ALBUMARTIST

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void loadAlbumArtistsAsync(Context context,
                                             SharedPreferences prefs,
                                             MediaBrowserServiceCompat.Result<List<MediaItem>> result)
    {
        // Lists album artists as browsable items keyed by name. Children come from
        // loadAlbumArtistTracksAsync.
        result.detach();

        BackgroundTask.execute(true, new BackgroundTask.TaskCallback() {
            private List<MediaItem> list = new ArrayList<>();

            @Override
            public boolean doInBackground() {
                try {
                    // Integer.valueOf on the stored string: a value that is not a number throws,
                    // is logged, and the list goes out empty. Style 1 shows only the album count,
                    // and any other value shows albums and songs.
                    int browserStyle = Integer.valueOf(prefs.getString("auto_layout_style_albumartist", "1"));
                    int flagPlay = MediaItem.FLAG_BROWSABLE;

                    // Type 2 with no name filter, the type loadPlayItems also uses for
                    // album-artist shuffles. Each returned entry becomes one item.
                    ArrayList<MediaListLoader.ArtistEntry> artistEntries = MediaListLoader.loadArtists(context, 2, null, null);

                    String strCharset = prefs.getString("CharacterSet_Flag", "8859_1");
                    String strUnknownArtist = context.getString(R.string.unknown_artist_name);
                    for (MediaListLoader.ArtistEntry artistEntry : artistEntries) {
                        String strArtistName = TextHelper.repairEncodingOrDefaultTrimmed(artistEntry.Name, strUnknownArtist, strCharset);
                        String strSubtitle;
                        if (browserStyle == 1) {
                            strSubtitle = TextHelper.formatAlbumCount(context,artistEntry.Albums.size());
                        } else {
                            strSubtitle = TextHelper.formatAlbumsAndSongs(context,artistEntry.Albums.size(), artistEntry.TrackCount);
                        }
                        // The icon URI path carries an id list from buildIdList(100), not one id,
                        // for JAutoContentProvider to resolve.
                        String strIdList = artistEntry.buildIdList(100);
                        Uri uri = JAutoContentProvider.contentUri;
                        uri = Uri.withAppendedPath(uri, "albumartist/" + strIdList);

                        // The media id holds artistEntry.Name as stored, not the repaired display
                        // name, so albumsOf can look the entry up by the same value.
                        MediaItem item = new MediaItem(
                                new MediaDescriptionCompat.Builder()
                                        .setMediaId(MediaIds.encode("__BY_ALBUMARTIST__", artistEntry.Name))
                                        .setTitle(strArtistName)
                                        .setSubtitle(strSubtitle)
                                        .setIconUri(uri)
                                        .build(),
                                flagPlay);
                        list.add(item);
                    }
                }
                catch (Exception e1) {
                    Logger.error(e1.toString());
                }
                return true;
            }

            @Override
            public void onPostExecute(boolean success) {
                trimToLimit(list);
                result.sendResult(list);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void loadAlbumArtistTracksAsync(Context context,
                                                  SharedPreferences prefs,
                                                  String strParentMediaId,
                                                  MediaBrowserServiceCompat.Result<List<MediaItem>> result)
    {
        // Shows one album artist's albums, headed by a shuffle entry. If decoding or the lookup
        // fails, the list goes out empty or without the shuffle entry.
        result.detach();

        BackgroundTask.execute(true, new BackgroundTask.TaskCallback() {
            private String albumartistName;
            private List<MediaItem> list = new ArrayList<>();

            @Override
            public boolean doInBackground() {
                try {
                    albumartistName = MediaIds.decode(strParentMediaId);
                    // The list is replaced by albumsOf's ArrayList, which insert-at-0 and
                    // trimToLimit both handle.
                    list = albumsOf(context, prefs, albumartistName, 2);

                    // The shuffle parent is rebuilt from the decoded name under the same category,
                    // so loadPlayItems's album-artist branch loads that name's tracks with type 2.
                    String strParentId = MediaIds.encode("__BY_ALBUMARTIST__", albumartistName);
                    MediaItem item = new MediaItem(
                            new MediaDescriptionCompat.Builder()
                                    .setMediaId(MediaIds.encodeWithParent("__SHUFFLE_ALL__", strParentId))
                                    .setTitle(context.getString(R.string.play_shuffle))
                                    .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                            + context.getResources().getResourceEntryName(R.drawable.auto_icon_shuffle_all)))
                                    .build(),
                            MediaItem.FLAG_PLAYABLE);
                    // Inserted at index 0 so the shuffle entry heads the albums.
                    list.add(0, item);
                }
                catch (Exception e1) {
                    Logger.error(e1.toString());
                }
                return true;
            }

            @Override
            public void onPostExecute(boolean success) {
                trimToLimit(list);
                result.sendResult(list);
            }
        });
    }

    //OnLoadChildren - BY_COMPILATION

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void loadCompilationsAsync(Context context,
                                             SharedPreferences prefs,
                                             MediaBrowserServiceCompat.Result<List<MediaItem>> result)
    {
        // Lists compilation albums as browsable "__BY_ALBUM__" items, so each opens like any other
        // album.
        result.detach();

        BackgroundTask.execute(true, new BackgroundTask.TaskCallback() {
            private List<MediaItem> list = new ArrayList<>();

            @Override
            public boolean doInBackground() {
                try {
                    int flagPlay = MediaItem.FLAG_BROWSABLE;

                    // Type 4 with no name filter. Only the first returned entry's albums are
                    // listed, and any further entries are ignored.
                    ArrayList<MediaListLoader.ArtistEntry> artistEntries = MediaListLoader.loadArtists(context, 4, null, null);

                    // An empty result returns early with an empty list. onPostExecute still sends
                    // it, so the client gets a reply.
                    if (artistEntries == null || artistEntries.size() == 0) {
                        return true;
                    }

                    String strCharset = prefs.getString("CharacterSet_Flag", "8859_1");
                    String strUnknownAlbum = context.getString(R.string.unknown_album_name);
                    String strUnknownArtist = context.getString(R.string.unknown_artist_name);
                    for (MediaListLoader.AlbumEntry albumEntry : artistEntries.get(0).Albums) {
                        String strAlbumName = TextHelper.repairEncodingOrDefaultTrimmed(albumEntry.AlbumName, strUnknownAlbum, strCharset);
                        String strArtistName = TextHelper.repairEncodingOrDefaultTrimmed(albumEntry.ArtistName, strUnknownArtist, strCharset);
                        long albumId = albumEntry.albumId;

                        // As in albumsOf, the subtitle is the artist name combined with the album
                        // year by TextHelper.appendCount.
                        strArtistName = TextHelper.appendCount(strArtistName, albumEntry.Year);

                        Uri albumUri = JAutoContentProvider.contentUri;
                        albumUri = Uri.withAppendedPath(albumUri, "album/" + albumId);

                        MediaItem item = new MediaItem(
                                new MediaDescriptionCompat.Builder()
                                        .setMediaId(MediaIds.encode("__BY_ALBUM__", Long.toString(albumId)))
                                        .setTitle(strAlbumName)
                                        .setSubtitle(strArtistName)
                                        .setIconUri(albumUri)
                                        .build(),
                                flagPlay);
                        list.add(item);
                    }
                }
                catch (Exception e1) {
                    Logger.error(e1.toString());
                }
                return true;
            }

            @Override
            public void onPostExecute(boolean success) {
                trimToLimit(list);
                result.sendResult(list);
            }
        });
    }

    //OnLoadChildren - BY_COMPOSER

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void loadComposersAsync(Context context,
                                          SharedPreferences prefs,
                                          MediaBrowserServiceCompat.Result<List<MediaItem>> result)
    {
        // Lists composers like loadAlbumArtistsAsync lists album artists, using type 3, the
        // "auto_layout_style_composer" style and "composer/" icon paths.
        result.detach();

        BackgroundTask.execute(true, new BackgroundTask.TaskCallback() {
            private List<MediaItem> list = new ArrayList<>();

            @Override
            public boolean doInBackground() {
                try {
                    // A style value that is not a number throws, is logged, and the list goes out
                    // empty.
                    int browserStyle = Integer.valueOf(prefs.getString("auto_layout_style_composer", "1"));
                    int flagPlay = MediaItem.FLAG_BROWSABLE;

                    ArrayList<MediaListLoader.ArtistEntry> artistEntries = MediaListLoader.loadArtists(context, 3, null, null);

                    String strCharset = prefs.getString("CharacterSet_Flag", "8859_1");
                    String strUnknownArtist = context.getString(R.string.unknown_artist_name);
                    for (MediaListLoader.ArtistEntry artistEntry : artistEntries) {
                        String strArtistName = TextHelper.repairEncodingOrDefaultTrimmed(artistEntry.Name, strUnknownArtist, strCharset);
                        String strSubtitle;
                        if (browserStyle == 1) {
                            strSubtitle = TextHelper.formatAlbumCount(context,artistEntry.Albums.size());
                        } else {
                            strSubtitle = TextHelper.formatAlbumsAndSongs(context,artistEntry.Albums.size(), artistEntry.TrackCount);
                        }
                        String strIdList = artistEntry.buildIdList(100);
                        Uri uri = JAutoContentProvider.contentUri;
                        uri = Uri.withAppendedPath(uri, "composer/" + strIdList);

                        // Keyed by the stored name, which loadComposerTracksAsync decodes and
                        // passes to albumsOf with type 3.
                        MediaItem item = new MediaItem(
                                new MediaDescriptionCompat.Builder()
                                        .setMediaId(MediaIds.encode("__BY_COMPOSER__", artistEntry.Name))
                                        .setTitle(strArtistName)
                                        .setSubtitle(strSubtitle)
                                        .setIconUri(uri)
                                        .build(),
                                flagPlay);
                        list.add(item);
                    }
                }
                catch (Exception e1) {
                    Logger.error(e1.toString());
                }
                return true;
            }

            @Override
            public void onPostExecute(boolean success) {
                trimToLimit(list);
                result.sendResult(list);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void loadComposerTracksAsync(Context context,
                                               SharedPreferences prefs,
                                               String strParentMediaId,
                                               MediaBrowserServiceCompat.Result<List<MediaItem>> result)
    {
        // Shows one composer's albums, headed by a shuffle entry whose parent loadPlayItems maps
        // to that composer's tracks.
        result.detach();

        BackgroundTask.execute(true, new BackgroundTask.TaskCallback() {
            private String composerName;
            private List<MediaItem> list = new ArrayList<>();

            @Override
            public boolean doInBackground() {
                try {
                    composerName = MediaIds.decode(strParentMediaId);
                    // Type 3 matches the type loadPlayItems uses for "__BY_COMPOSER__", so
                    // browsing and playing look up the same entry.
                    list = albumsOf(context, prefs, composerName, 3);

                    String strParentId = MediaIds.encode("__BY_COMPOSER__", composerName);
                    MediaItem item = new MediaItem(
                            new MediaDescriptionCompat.Builder()
                                    .setMediaId(MediaIds.encodeWithParent("__SHUFFLE_ALL__", strParentId))
                                    .setTitle(context.getString(R.string.play_shuffle))
                                    .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                            + context.getResources().getResourceEntryName(R.drawable.auto_icon_shuffle_all)))
                                    .build(),
                            MediaItem.FLAG_PLAYABLE);
                    // Inserted at index 0 so the shuffle entry heads the albums.
                    list.add(0, item);
                }
                catch (Exception e1) {
                    Logger.error(e1.toString());
                }
                return true;
            }

            @Override
            public void onPostExecute(boolean success) {
                trimToLimit(list);
                result.sendResult(list);
            }
        });
    }

    /**
     * Lists the albums of the first entry loadArtists returns for the given name and type (this
     * class passes 2 for album artist and 3 for composer). Each album becomes a browsable
     * "__BY_ALBUM__" item. An ArrayList is returned in all cases, empty when nothing matches or on
     * error, so callers can insert at 0 and trim it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static List<MediaItem> albumsOf(Context context, SharedPreferences prefs, String artistAlbum, int artistAlbumType)
    {
        List<MediaItem> list = new ArrayList<>();

        try {
            // The name goes in as the filter argument, unlike the category lists, which pass null.
            ArrayList<MediaListLoader.ArtistEntry> artistEntries = MediaListLoader.loadArtists(context, artistAlbumType, artistAlbum, null);
            if (artistEntries == null || artistEntries.size() == 0) {
                return list;
            }

            String strCharset = prefs.getString("CharacterSet_Flag", "8859_1");
            String strUnknownAlbum = context.getString(R.string.unknown_album_name);
            String strUnknownArtist = context.getString(R.string.unknown_artist_name);
            for (MediaListLoader.AlbumEntry albumEntry : artistEntries.get(0).Albums) {
                String strAlbumName = TextHelper.repairEncodingOrDefaultTrimmed(albumEntry.AlbumName, strUnknownAlbum, strCharset);
                String strArtistName = TextHelper.repairEncodingOrDefaultTrimmed(albumEntry.ArtistName, strUnknownArtist, strCharset);
                long albumId = albumEntry.albumId;

                strArtistName = TextHelper.appendCount(strArtistName, albumEntry.Year);

                Uri albumUri = JAutoContentProvider.contentUri;
                albumUri = Uri.withAppendedPath(albumUri, "album/" + albumId);

                MediaItem item = new MediaItem(
                        new MediaDescriptionCompat.Builder()
                                .setMediaId(MediaIds.encode("__BY_ALBUM__", Long.toString(albumId)))
                                .setTitle(strAlbumName)
                                .setSubtitle(strArtistName)
                                .setIconUri(albumUri)
                                .build(),
                        MediaItem.FLAG_BROWSABLE);
                list.add(item);
            }
        }
        catch (Exception e1) {
            Logger.error(e1.toString());
        }
        return list;
    }

    //OnLoadChildren - BY_ARTIST

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void loadArtistsAsync(Context context,
                                        SharedPreferences prefs,
                                        MediaBrowserServiceCompat.Result<List<MediaItem>> result)
    {
        // Lists artists as browsable items keyed by numeric artist id. Children come from
        // loadArtistAlbumsAsync.
        result.detach();

        BackgroundTask.execute(true, new BackgroundTask.TaskCallback() {
            private Cursor c;

            private List<MediaItem> list = new ArrayList<>();

            @Override
            public boolean doInBackground() {
                try {
                    // A style value that is not a number throws and leaves the list empty. Style 1
                    // shows the album count, and any other value shows albums and songs.
                    int browserStyle = Integer.valueOf(prefs.getString("auto_layout_style_artist", "1"));

                    c = ArtistBrowserActivity.queryBrowseCursorSorted(context, 0, true);
                    if (c != null) {
                        String strCharset = prefs.getString("CharacterSet_Flag", "8859_1");
                        String strUnknownArtist = context.getString(R.string.unknown_artist_name);
                        int idColIndex = c.getColumnIndexOrThrow(BaseColumns._ID);
                        int nameColIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST);
                        int nAlbumIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
                        int nTracksIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);

                        int cNumArtists = c.getCount();
                        c.moveToFirst();
                        for (int i=0; i<cNumArtists; i++) {
                            long id = c.getLong(idColIndex);
                            String strName = c.getString(nameColIndex);
                            int nAlbumCount = c.getInt(nAlbumIndex);
                            int nTrackCount = c.getInt(nTracksIndex);

                            strName = TextHelper.repairEncodingOrDefaultTrimmed(strName, strUnknownArtist, strCharset);
                            String strSubtitle;
                            if (browserStyle == 1) {
                                strSubtitle = TextHelper.formatAlbumCount(context,nAlbumCount);
                            } else {
                                strSubtitle = TextHelper.formatAlbumsAndSongs(context,nAlbumCount, nTrackCount);
                            }

                            Uri albumUri = JAutoContentProvider.contentUri;
                            albumUri = Uri.withAppendedPath(albumUri, "artist/" + id);

                            MediaItem item = new MediaItem(
                                    new MediaDescriptionCompat.Builder()
                                            .setMediaId(MediaIds.encode("__BY_ARTIST__", Long.toString(id)))
                                            .setTitle(strName)
                                            .setSubtitle(strSubtitle)
                                            .setIconUri(albumUri)
                                            .build(),
                                    MediaItem.FLAG_BROWSABLE);
                            list.add(item);

                            c.moveToNext();
                        }
                    }
                }
                catch (Exception e1) {
                    Logger.error(e1.toString());
                }
                finally {
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
                return true;
            }

            @Override
            public void onPostExecute(boolean success) {
                trimToLimit(list);
                result.sendResult(list);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void loadArtistAlbumsAsync(Context context,
                                             SharedPreferences prefs,
                                             String strParentMediaId,
                                             MediaBrowserServiceCompat.Result<List<MediaItem>> result)
    {
        // Lists one artist's albums through loadAlbumItems, headed by a shuffle entry.
        result.detach();

        BackgroundTask.execute(true, new BackgroundTask.TaskCallback() {
            private List<MediaItem> list = new ArrayList<>();

            @Override
            public boolean doInBackground() {
                try {
                    String strArtistId = MediaIds.decode(strParentMediaId);
                    list = loadAlbumItems(context, prefs, Long.parseLong(strArtistId));

                    // The shuffle parent uses "__BY_ARTIST_BY_ALBUM__", not the browse category
                    // "__BY_ARTIST__". loadPlayItems matches this prefix to
                    // MediaActions.getArtistTracks, so the two strings must stay in step.
                    String strParentId = MediaIds.encode("__BY_ARTIST_BY_ALBUM__", strArtistId);
                    MediaItem item = new MediaItem(
                            new MediaDescriptionCompat.Builder()
                                    .setMediaId(MediaIds.encodeWithParent("__SHUFFLE_ALL__", strParentId))
                                    .setTitle(context.getString(R.string.play_shuffle))
                                    .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                            + context.getResources().getResourceEntryName(R.drawable.auto_icon_shuffle_all)))
                                    .build(),
                            MediaItem.FLAG_PLAYABLE);
                    // Inserted at index 0 so the shuffle entry heads the albums.
                    list.add(0, item);
                }
                catch (Exception e1) {
                    Logger.error(e1.toString());
                }
                return true;
            }

            @Override
            public void onPostExecute(boolean success) {
                trimToLimit(list);
                result.sendResult(list);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void loadAlbumTracksAsync(Context context,
                                            SharedPreferences prefs,
                                            String strParentMediaId,
                                            MediaBrowserServiceCompat.Result<List<MediaItem>> result)
    {
        // Lists an album's tracks through appendCursorItems, with a shuffle entry and track-number
        // prefixes (mode 2).
        result.detach();

        BackgroundTask.execute(true, new BackgroundTask.TaskCallback() {
            private List<MediaItem> list = new ArrayList<>();

            @Override
            public boolean doInBackground() {
                Cursor c = null;
                try {
                    String albumId = MediaIds.decode(strParentMediaId);
                    // Called with the same arguments as loadPlayItems's album branch, so the
                    // listed tracks and the rebuilt play list agree in ids and order. A
                    // non-numeric album id throws in Long.valueOf and leaves the list empty.
                    c = TrackBrowserActivity.queryTracksSorted(context, s_projection, (long) -1, Long.valueOf(albumId), (long) -1, true, false);
                    appendCursorItems(context, prefs, c, MediaIds.encode("__BY_ALBUM__", albumId), list, true, 2);
                }
                catch (Exception e1) {
                    Logger.error(e1.toString());
                }
                finally {
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
                return true;
            }

            @Override
            public void onPostExecute(boolean success) {
                trimToLimit(list);
                result.sendResult(list);
            }
        });
    }

    /**
     * Browses local folders: the music-root sentinel lists the music folders, and a real path
     * lists its subfolders then its files, headed by a shuffle entry when it has files. Only paths
     * inside the music folders or the public Music directory are listed, and any other path gets
     * an empty list. The listed path is saved as "music_browser_last_path", or cleared when the
     * listing fails.
     */
    public static void loadFolderAsync(Context context,
                                       SharedPreferences prefs,
                                       String strParentMediaId,
                                       MediaBrowserServiceCompat.Result<List<MediaItem>> result)
    {
        result.detach();

        BackgroundTask.execute(true, new BackgroundTask.TaskCallback() {
            private List<MediaItem> list = new ArrayList<>();

            @Override
            public boolean doInBackground() {
                try {
                    String strBrowsePath = MediaIds.decode(strParentMediaId);
                    // An empty decoded path starts at the music-root sentinel.
                    if (TextUtils.isEmpty(strBrowsePath)) {
                        strBrowsePath = musicRootPath(context);
                    }
                    Logger.info("MPS: MBS: OnLoadChildren.FOLDER -> path: " + strBrowsePath);
                    // Only with the music-root option on can the sentinel be swapped for a real
                    // folder. Otherwise the sentinel always lists the configured music folders.
                    if (AppSettings.isMusicRootEnabled()) {
                        if (strBrowsePath.equals("/$$_music_root_$$")) {
                            File[] files = context.getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
                            // With the music root option on and only one storage volume reported,
                            // the music folder chosen in the settings, or else the public Music
                            // directory, is browsed directly. With several volumes the sentinel
                            // stays, and the list of music folders is shown.
                            if (files.length == 1) {
                                File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                                String root = prefs.getString("root_music_folder", "");
                                strBrowsePath = TextUtils.isEmpty(root) ? file.getAbsolutePath() : root;
                            }
                        }
                    }
                    // The sentinel goes to listFolders. A real path must be non-empty and pass
                    // isInsideMusicFolders, whose IOException is caught below and gives an empty
                    // list.
                    if (strBrowsePath.equals("/$$_music_root_$$")) {
                        list = listFolders(context);
                    } else if (!TextUtils.isEmpty(strBrowsePath) && isInsideMusicFolders(context, new File(strBrowsePath))) {
                        File browseFile = new File(strBrowsePath);

                        JFolderBrowserWnd.FolderListing folderListing = JFolderBrowserWnd.listFolder(context, browseFile, false, null);
                        if (folderListing != null) {
                            // The canonical path is saved, so the stored value names the real
                            // directory even when the request used a relative or linked form.
                            MediaActions.savePreference(context, "music_browser_last_path", browseFile.getCanonicalPath());
                            if (folderListing.entries != null) {
                                // loadPlayItems calls listFileEntries with the same arguments
                                // (true, 2, 0, null, false) for a folder parent, so "$index"
                                // leaves point at the same entries there. Change both calls
                                // together.
                                ArrayList<BrowserEntry> list2 = MediaActions.listFileEntries(context, browseFile, true, 2, 0, null, false);
                                // A folder holding only subfolders gets no shuffle entry. The
                                // shuffle parent carries strBrowsePath as resolved above, not its
                                // canonical form.
                                if (list2.size() > 0) {
                                    MediaItem item = new MediaItem(
                                            new MediaDescriptionCompat.Builder()
                                                    .setMediaId(MediaIds.encodeWithParent("__SHUFFLE_ALL__", MediaIds.encode("__BY_FOLDER__", strBrowsePath)))
                                                    .setTitle(context.getString(R.string.play_shuffle))
                                                    .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                                            + context.getResources().getResourceEntryName(R.drawable.auto_icon_shuffle_all)))
                                                    .build(),
                                            MediaItem.FLAG_PLAYABLE);
                                    list.add(item);
                                }

                                // Add sub-folders
                                for (int i=0; i<folderListing.entries.size(); i++) {
                                    JFolderBrowserWnd.FolderEntry folderEntry = folderListing.entries.get(i);
                                    // Each subfolder has its own try, so one failing entry is
                                    // logged and skipped while the rest are still listed.
                                    try {
                                        String strTitle;
                                        File file = folderEntry.file;
                                        strTitle = file.getName();
                                        // Subfolders are keyed by canonical path and titled with
                                        // their own name. listFolders instead shows the full path.
                                        String strId2 = file.getCanonicalPath();
                                        // When hasParentEntry is set, entry 0 is the parent folder.
                                        // Entries from folderCount onward are not shown. Both are
                                        // skipped, but i still counts them.
                                        if (i == 0 && folderListing.hasParentEntry) {
                                            // skip parent folder
                                        } else if (i >= folderListing.folderCount) {
                                            // not a visible entry
                                        } else {
                                            String strSubtitle = "";
                                            try {
                                                int numEntries = folderEntry.count;
                                                // A count of zero or less leaves the subtitle empty.
                                                if (numEntries > 0) {
                                                    strSubtitle = TextHelper.formatFileCount(context, numEntries);
                                                }
                                            } catch (Exception ex) {
                                            }

                                            Uri folderUri = JAutoContentProvider.contentUri;
                                            folderUri = Uri.withAppendedPath(folderUri, "folder_path/" + strId2);

                                            MediaItem item = new MediaItem(
                                                    new MediaDescriptionCompat.Builder()
                                                            .setMediaId(MediaIds.encode("__BY_FOLDER__", strId2))
                                                            .setTitle(strTitle)
                                                            .setSubtitle(strSubtitle)
                                                            .setIconUri(folderUri)
                                                            .build(),
                                                    MediaItem.FLAG_BROWSABLE);

                                            list.add(item);
                                        }
                                    } catch (Exception ex1) {
                                        Logger.error(ex1.toString());
                                    }
                                }

                                // Add music files
                                try {
                                    // One try covers the whole file loop, so a failure stops the
                                    // remaining files but keeps those already added.
                                    String strCharset = prefs.getString("CharacterSet_Flag", "8859_1");
                                    // index counts every entry in list2, tracks included, so
                                    // "$index" equals the entry's position in the list
                                    // loadPlayItems rebuilds. Example: list2 = [track with id 42,
                                    // file a.mp3] gives leaves "42" and "$1".
                                    int index = 0;
                                    int flagPlayable = MediaItem.FLAG_PLAYABLE;
                                    String browsePathId = MediaIds.encode("__BY_FOLDER__", strBrowsePath);
                                    for (BrowserEntry entry : list2) {
                                        String strMediaId;
                                        String strArtist = entry.getArtist();
                                        String strAlbum = entry.getAlbum();
                                        strArtist = TextHelper.fixMojibakeTrimmed(strArtist, strCharset);
                                        strAlbum = TextHelper.fixMojibakeTrimmed(strAlbum, strCharset);
                                        String strSubtitle = strArtist;
                                        // The subtitle is the artist alone, or "artist / album"
                                        // when both are non-empty.
                                        if (!TextUtils.isEmpty(strArtist) && !TextUtils.isEmpty(strAlbum)) {
                                            strSubtitle = strArtist + " / " + strAlbum;
                                        }
                                        String strTitle = entry.getTitle();

                                        if (entry.isTrack()) {
                                            strMediaId = Long.toString(entry.getId());
                                        } else {
                                            strMediaId = "$" + index;
                                        }

                                        Uri trackUri = JAutoContentProvider.contentUri;
                                        trackUri = Uri.withAppendedPath(trackUri, "song/" + entry.getId());
                                        // Entries that are not tracks get a "file_path/" icon URI
                                        // in place of "song/<id>".
                                        if (!entry.isTrack()) {
                                            trackUri = Uri.withAppendedPath(JAutoContentProvider.contentUri, "file_path/" + entry.getPath());
                                        }

                                        MediaItem item = new MediaItem(
                                                new MediaDescriptionCompat.Builder()
                                                        .setMediaId(MediaIds.encodeWithParent(strMediaId, browsePathId))
                                                        .setTitle(strTitle)
                                                        .setSubtitle(strSubtitle)
                                                        .setIconUri(trackUri)
                                                        .build(),
                                                flagPlayable);
                                        list.add(item);

                                        index++;
                                    }
                                } catch (Exception ex) {
                                    Logger.error(ex.toString());
                                }
                            }
                        } else {
                            // A failed listing clears the saved last path.
                            MediaActions.savePreference(context, "music_browser_last_path", "");
                        }
                    }
                }
                catch (Exception e1) {
                    Logger.error(e1.toString());
                }
                return true;
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onPostExecute(boolean success) {
                trimToLimit(list);
                result.sendResult(list);
            }
        });
    }

    /**
     * Both sides are canonicalized, so ".." segments and linked paths compare by real location.
     * The bases are the configured music folders, if any, plus the public Music directory.
     * Example: base /storage/Music matches /storage/Music and /storage/Music/Rock but not
     * /storage/Music2, since the prefix must end with the separator. IOException from
     * getCanonicalPath goes to the caller.
     */
    private static boolean isInsideMusicFolders(Context context, File file) throws IOException
    {
        String target = file.getCanonicalPath();
        List<String> bases = new ArrayList<>();
        String[] folders = MediaActions.getMusicFolders(context, false);
        if (folders != null) {
            bases.addAll(Arrays.asList(folders));
        }
        bases.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath());
        for (String base : bases) {
            // Empty entries are skipped rather than canonicalized.
            if (TextUtils.isEmpty(base)) {
                continue;
            }
            String basePath = new File(base).getCanonicalPath();
            // The separator is added only when missing, so a base that already ends in one is not
            // doubled.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (target.equals(basePath) || target.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Top of folder browsing: one browsable item per configured music folder whose
     * MediaActions.scanFolder count is above zero. Folders with nothing counted are left out.
     * Items are titled and keyed with the full canonical path, and their children come from
     * loadFolderAsync. Errors are logged and the items built so far are returned.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static List<MediaItem> listFolders(Context context)
    {
        List<MediaItem> list = new ArrayList<>();

        try {
            JFolderBrowserWnd.FolderListing folderListing = new JFolderBrowserWnd.FolderListing();
            String[] folders = MediaActions.getMusicFolders(context, false);
            folderListing.entries = new ArrayList<>();
            for (int i=0; i<folders.length; i++) {
                String folderPath = folders[i];
                File file = new File(folderPath);
                PlaylistIds idList = MediaActions.scanFolder(context, file, false, false, false, false, false);
                int nCount = idList.count;
                if (nCount > 0) {
                    // folderCount rises with each added entry, so it equals entries.size() and the
                    // visibility check below passes for every entry. The loop keeps the same shape
                    // as loadFolderAsync's subfolder loop.
                    folderListing.folderCount++;
                    JFolderBrowserWnd.FolderEntry entry = new JFolderBrowserWnd.FolderEntry(file, nCount, idList.totalLength);
                    folderListing.entries.add(entry);
                }
            }

            if (folderListing.entries == null) {
                return list;
            }

            // Add sub-folders
            for (int i=0; i<folderListing.entries.size(); i++) {
                JFolderBrowserWnd.FolderEntry folderEntry = folderListing.entries.get(i);
                try {
                    String strTitle;
                    File file = folderEntry.file;
                    // The title is the full canonical path rather than the folder's name, unlike
                    // subfolders inside loadFolderAsync.
                    strTitle = file.getCanonicalPath();
                    String strId2 = file.getCanonicalPath();

                    if (i >= folderListing.folderCount) {
                        // not a visible entry
                    } else {
                        String strSubtitle = "";
                        try {
                            int numEntries = folderEntry.count;
                            if (numEntries > 0) {
                                strSubtitle = TextHelper.formatFileCount(context, numEntries);
                            }
                        } catch (Exception ex) {
                        }

                        Uri folderUri = JAutoContentProvider.contentUri;
                        folderUri = Uri.withAppendedPath(folderUri, "folder_path/" + strId2);

                        MediaItem item = new MediaItem(
                                new MediaDescriptionCompat.Builder()
                                        .setMediaId(MediaIds.encode("__BY_FOLDER__", strId2))
                                        .setTitle(strTitle)
                                        .setSubtitle(strSubtitle)
                                        .setIconUri(folderUri)
                                        .build(),
                                MediaItem.FLAG_BROWSABLE);

                        list.add(item);
                    }
                } catch (Exception ex1) {
                    Logger.error(ex1.toString());
                }
            }
        }
        catch (Exception e1) {
            Logger.error(e1.toString());
        }
        return list;
    }

    //OnLoadChildren - BY_GENRE

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void loadGenresAsync(Context context,
                                       SharedPreferences prefs,
                                       MediaBrowserServiceCompat.Result<List<MediaItem>> result)
    {
        // Lists genres as browsable items keyed by the genre row's _ID, with no icon or subtitle.
        // Children come from loadGenreTracksAsync.
        result.detach();

        BackgroundTask.execute(true, new BackgroundTask.TaskCallback() {
            private List<MediaItem> list = new ArrayList<>();

            @Override
            public boolean doInBackground() {
                Cursor c = null;
                try {
                    c = GenreBrowserActivity.queryGenres(context);
                    if (c != null) {
                        String strCharset = prefs.getString("CharacterSet_Flag", "8859_1");
                        String strUnknownGenre = context.getString(R.string.unknown_genre_name);
                        int rawGenreColIndex = c.getColumnIndexOrThrow(BaseColumns._ID);
                        int genreColIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
                        int cNumGenres = c.getCount();
                        c.moveToFirst();
                        for (int i=0; i<cNumGenres; i++) {
                            long rawGenreId = c.getLong(rawGenreColIndex);
                            String genre = c.getString(genreColIndex);
                            // The stored name passes through MediaActions.getGenreName first, then
                            // the charset repair, which uses the unknown-genre string when the
                            // result is blank.
                            genre = MediaActions.getGenreName(context, genre);
                            String strTitle = TextHelper.repairEncodingOrDefaultTrimmed(genre, strUnknownGenre, strCharset);
                            Uri genreUri = JAutoContentProvider.contentUri;
                            genreUri = Uri.withAppendedPath(genreUri, "genre/" + rawGenreId);

                            MediaItem item = new MediaItem(
                                    new MediaDescriptionCompat.Builder()
                                            .setMediaId(MediaIds.encode("__BY_GENRE__", Long.toString(rawGenreId)))
                                            .setTitle(strTitle)
                                            .build(),
                                    MediaItem.FLAG_BROWSABLE);
                            list.add(item);

                            c.moveToNext();
                        }
                    }
                }
                catch (Exception e1) {
                    Logger.error(e1.toString());
                }
                finally {
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
                return true;
            }

            @Override
            public void onPostExecute(boolean success) {
                trimToLimit(list);
                result.sendResult(list);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void loadGenreTracksAsync(Context context,
                                            SharedPreferences prefs,
                                            String strParentMediaId,
                                            MediaBrowserServiceCompat.Result<List<MediaItem>> result)
    {
        // Lists a genre's tracks with a shuffle entry. Mode 0 keeps plain titles and track-id
        // leaves.
        result.detach();

        BackgroundTask.execute(true, new BackgroundTask.TaskCallback() {
            private List<MediaItem> list = new ArrayList<>();

            @Override
            public boolean doInBackground() {
                Cursor c = null;
                try {
                    String genreId = MediaIds.decode(strParentMediaId);
                    // Same query and arguments as loadPlayItems's genre branch, so listing and
                    // playback see the same tracks. A non-numeric id throws in Long.valueOf and
                    // leaves the list empty.
                    c = TrackBrowserActivity.queryGenreTracks(context, s_projection, Long.valueOf(genreId), true, false);
                    appendCursorItems(context, prefs, c, MediaIds.encode("__BY_GENRE__", genreId), list, true, 0);
                }
                catch (Exception e1) {
                    Logger.error(e1.toString());
                }
                finally {
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
                return true;
            }

            @Override
            public void onPostExecute(boolean success) {
                trimToLimit(list);
                result.sendResult(list);
            }
        });
    }

    //OnLoadChildren - BY_NETWORK

    @SuppressLint("StaticFieldLeak")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void loadNetworkAsync(Context context,
                                        SharedPreferences prefs,
                                        String strParentMediaId,
                                        MediaBrowserServiceCompat.Result<List<MediaItem>> result)
    {
        // An empty path lists the saved shortcuts, which send their result before this call
        // returns, so no detach is needed there. Any other path is detached and listed in the
        // background.
        try {
            String strPath = MediaIds.decode(strParentMediaId);
            Logger.info("MPS: MBS: AUTO: OnLoadChildren.NETWORK -> path: " + strPath);
            if (TextUtils.isEmpty(strPath)) {
                loadNetworkShortcuts(context, result);
            } else {
                result.detach();

                BackgroundTask.execute(true, new BackgroundTask.TaskCallback() {
                    private List<MediaItem> list = new ArrayList<>();

                    @Override
                    public boolean doInBackground() {
                        try {
                            // The TagReader built from the path is passed to JDavUtils.listFiles
                            // as the server description.
                            TagReader serverInfo = new TagReader(strPath, false);

                            ListResult folderListing = null;
                            // Only DAV paths are listed. Other paths leave folderListing null, and
                            // the early return sends an empty list.
                            if (FileUtils.isDavPath(strPath)) {
                                folderListing = JDavUtils.listFiles(context, serverInfo, strPath);
                            }

                            if (folderListing == null || folderListing.entries == null) {
                                return true;
                            }
                            ArrayList<NetworkItem> localList = new ArrayList<>(Arrays.asList(folderListing.entries));
                            // The shuffle entry is offered when any entry is not a directory. This
                            // test does not consult FileTypeUtil, unlike the file loop below.
                            boolean hasMusicFile = false;
                            if (localList.size() > 0) {
                                for (NetworkItem item : localList) {
                                    if (!item.isDirectory()) {
                                        hasMusicFile = true;
                                        break;
                                    }
                                }
                                if (hasMusicFile) {
                                    MediaItem mediaItem = new MediaItem(
                                            new MediaDescriptionCompat.Builder()
                                                    .setMediaId(MediaIds.encodeWithParent("__SHUFFLE_ALL__", MediaIds.encode("__BY_NETWORK__", strPath)))
                                                    .setTitle(context.getString(R.string.play_shuffle))
                                                    .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                                            + context.getResources().getResourceEntryName(R.drawable.auto_icon_shuffle_all)))
                                                    .build(),
                                            MediaItem.FLAG_PLAYABLE);
                                    list.add(mediaItem);
                                }
                            }

                            try {
                                // Sorted with the same FileComparator(2, 0) that loadPlayItems
                                // uses. A sort failure is logged and the listing order kept.
                                Collections.sort(localList, new JNetworkBrowserActivity.FileComparator(2, 0));
                            }
                            catch (Exception ex) {
                                Logger.error("SORT: " + ex.toString());
                            }

                            String browsePathId = MediaIds.encode("__BY_NETWORK__", strPath);
                            for (NetworkItem entry : localList) {
                                if (entry.isDirectory()) {
                                    String strName = entry.getName();
                                    // Directories whose names start with "." and any "lost.dir"
                                    // (in any case) are not shown.
                                    if (strName.startsWith(".")) {
                                        continue;
                                    } else if (strName.equalsIgnoreCase("lost.dir")) {
                                        continue;
                                    }

                                    String browseId = MediaIds.encode("__BY_NETWORK__", entry.getPath());

                                    Uri folderUri = JAutoContentProvider.contentUri;
                                    folderUri = Uri.withAppendedPath(folderUri, "folder_path/" + entry.getPath());

                                    MediaItem item = new MediaItem(
                                            new MediaDescriptionCompat.Builder()
                                                    .setMediaId(MediaIds.encode("__BY_NETWORK__", entry.getPath()))
                                                    .setTitle(entry.getName())
                                                    .setIconUri(folderUri)
                                                    .build(),
                                            MediaItem.FLAG_BROWSABLE);

                                    list.add(item);
                                } else {
                                    int nMediaType = FileTypeUtil.getMediaType(entry.getName());
                                    // Files whose FileTypeUtil media type is 0 get no item.
                                    // loadPlayItems applies the same filter when rebuilding the
                                    // list.
                                    if (nMediaType != 0) {
                                        // The leaf is the file's path, which loadPlayItems matches
                                        // against each rebuilt item's getPath to find the start
                                        // position.
                                        String id = entry.getPath();

                                        Uri trackUri = JAutoContentProvider.contentUri;
                                        trackUri = Uri.withAppendedPath(trackUri, "file_path/" + entry.getPath());

                                        MediaItem item = new MediaItem(
                                                new MediaDescriptionCompat.Builder()
                                                        .setMediaId(MediaIds.encodeWithParent(id, browsePathId))
                                                        .setTitle(entry.getName())
                                                        .setIconUri(trackUri)
                                                        .build(),
                                                MediaItem.FLAG_PLAYABLE);
                                        list.add(item);
                                    }
                                }
                            }
                        } catch (Exception e1) {
                            Logger.error(e1.toString());
                        }
                        return true;
                    }

                    @Override
                    public void onPostExecute(boolean success) {
                        trimToLimit(list);
                        result.sendResult(list);
                    }
                });
            }
        }
        catch (Exception e1) {
            Logger.error(e1.toString());
        }
    }

    /**
     * Lists saved network shortcuts with a DAV path as browsable "__BY_NETWORK__" items, which
     * loadNetworkAsync then lists. Other shortcuts are skipped. The subtitle is displayPath when
     * FileUtils.needsAuthorization says so, otherwise the root. sendResult is called directly, so
     * this must run within the onLoadChildren call that received result.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void loadNetworkShortcuts(Context context, MediaBrowserServiceCompat.Result<List<MediaItem>> result)
    {
        List<MediaItem> list = new ArrayList<>();

        try {
            ArrayList<TagReader> items = NetworkShortcuts.load(context);
            if (items != null ) {
                for (TagReader tagReader : items) {
                    NetworkItem currentEntry = new NetworkItem(tagReader);
                    currentEntry.displayPath = tagReader.getDisplayName();

                    String strTitle = currentEntry.getName();
                    if (FileUtils.isDavPath(currentEntry.getPath())) {
                        String withoutExtension;
                        if (FileUtils.needsAuthorization(currentEntry.getPath())) {
                            withoutExtension = currentEntry.displayPath;
                        } else {
                            withoutExtension = currentEntry.getRoot();
                        }

                        Uri folderUri = JAutoContentProvider.contentUri;
                        folderUri = Uri.withAppendedPath(folderUri, "net_shortcut/" + currentEntry.getPath());

                        MediaItem item = new MediaItem(
                                new MediaDescriptionCompat.Builder()
                                        .setMediaId(MediaIds.encode("__BY_NETWORK__", currentEntry.getPath()))
                                        .setTitle(strTitle)
                                        .setSubtitle(withoutExtension)
                                        .setIconUri(folderUri)
                                        .build(),
                                MediaItem.FLAG_BROWSABLE);
                        list.add(item);
                    }
                }
            }
        }
        catch (Exception e1) {
            Logger.error(e1.toString());
        }
        result.sendResult(list);
    }

    //OnLoadChildren - BY_PLAYLIST

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void loadPlaylistsAsync(Context context,
                                          MediaBrowserServiceCompat.Result<List<MediaItem>> result)
    {
        // Lists playlists as browsable items keyed by playlist id. Names are shown as stored,
        // without the charset repair applied elsewhere.
        result.detach();

        BackgroundTask.execute(true, new BackgroundTask.TaskCallback() {
            private List<MediaItem> list = new ArrayList<>();

            @Override
            public boolean doInBackground() {
                Cursor c = null;
                try {
                    c = PlaylistBrowserActivity.queryPlaylists(context, false, true, true, false);
                    if (c != null) {
                        int playlistIdColIndex = c.getColumnIndexOrThrow(BaseColumns._ID);
                        int playlistNameColIndex = c.getColumnIndexOrThrow(MediaStore.Audio.PlaylistsColumns.NAME);
                        int cNumPlaylists = c.getCount();
                        c.moveToFirst();
                        for (int i=0; i<cNumPlaylists; i++) {
                            long playlistId = c.getLong(playlistIdColIndex);
                            String playlistName = c.getString(playlistNameColIndex);

                            Uri plistUri = JAutoContentProvider.contentUri;
                            plistUri = Uri.withAppendedPath(plistUri, "playlist/" + playlistId);

                            MediaItem item = new MediaItem(
                                    new MediaDescriptionCompat.Builder()
                                            .setMediaId(MediaIds.encode("__BY_PLAYLIST__", Long.toString(playlistId)))
                                            .setTitle(playlistName)
                                            .setIconUri(plistUri)
                                            .build(),
                                    MediaItem.FLAG_BROWSABLE);
                            list.add(item);

                            c.moveToNext();
                        }
                    }
                }
                catch (Exception e1) {
                    Logger.error(e1.toString());
                }
                finally {
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
                return true;
            }

            @Override
            public void onPostExecute(boolean success) {
                trimToLimit(list);
                result.sendResult(list);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void loadPlaylistTracksAsync(Context context,
                                               SharedPreferences prefs,
                                               String strParentMediaId,
                                               MediaBrowserServiceCompat.Result<List<MediaItem>> result)
    {
        // Lists a playlist's members in mode 1: numbered titles and "$i" position leaves, headed
        // by a shuffle entry.
        result.detach();

        BackgroundTask.execute(true, new BackgroundTask.TaskCallback() {
            private List<MediaItem> list = new ArrayList<>();

            @Override
            public boolean doInBackground() {
                Cursor c = null;
                try {
                    String playlistId = MediaIds.decode(strParentMediaId);
                    c = MediaActions.queryPlaylistMembers(context, s_projection, Long.valueOf(playlistId), true);
                    // Position leaves give a track that appears twice two distinct ids.
                    // loadPlayItems reads the position back as an index into the list from
                    // MediaActions.getPlaylistItems.
                    appendCursorItems(context, prefs, c, MediaIds.encode("__BY_PLAYLIST__", playlistId), list, true, 1);
                }
                catch (Exception e1) {
                    Logger.error(e1.toString());
                }
                finally {
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
                return true;
            }

            @Override
            public void onPostExecute(boolean success) {
                trimToLimit(list);
                result.sendResult(list);
            }
        });
    }

    //OnLoadChildren - RECENT

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static List<MediaItem> loadRecentItems(Context context,
                                                  SharedPreferences prefs)
    {
        // Offers the current item of the saved play queue as the one recent entry, or a
        // shuffle-all entry when there is none. Errors are logged, and whatever list was built is
        // returned.
        List<MediaItem> list = new ArrayList<>();

        try {
            ArrayList<unnamed.MediaItem> currentPlayList = MediaPlaybackService.getQueue(context);
            // "curpos" outside the queue falls back to 0. Example: a queue of 3 with curpos 5
            // gives index 0.
            int nCurrentTrackIndex = prefs.getInt("curpos", 0);
            if (currentPlayList != null) {
                if (currentPlayList.size() > 0) {
                    if (nCurrentTrackIndex < 0 || nCurrentTrackIndex >= currentPlayList.size()) {
                        nCurrentTrackIndex = 0;
                    }
                    unnamed.MediaItem mediaItem = currentPlayList.get(nCurrentTrackIndex);
                    TrackInfo trackInfo = new TrackInfo(context, null, mediaItem, false);
                    if (trackInfo.isValid()) {
                        String strCharset = prefs.getString("CharacterSet_Flag", "8859_1");
                        String strUnknownArtist = context.getString(R.string.unknown_artist_name);
                        String strTitle = trackInfo.getTitle();
                        strTitle = TextHelper.fixMojibakeTrimmed(strTitle, strCharset);
                        String strArtistName = trackInfo.getArtist();
                        strArtistName = TextHelper.repairEncodingOrDefaultTrimmed(strArtistName, strUnknownArtist, strCharset);
                        String strAlbumName = trackInfo.getAlbum();
                        if (!TextHelper.isBlankOrUnknown(strAlbumName)) {
                            strAlbumName = TextHelper.fixMojibakeTrimmed(strAlbumName, strCharset);
                            strArtistName += " / " + strAlbumName;
                        }

                        Uri trackUri = JAutoContentProvider.contentUri;
                        trackUri = Uri.withAppendedPath(trackUri, "song/" + trackInfo.getMediaId());
                        // Without a media id, the icon URI uses the file path instead of
                        // "song/<id>".
                        if (!trackInfo.hasMediaId()) {
                            trackUri = Uri.withAppendedPath(JAutoContentProvider.contentUri, "file_path/" + trackInfo.getFilePath());
                        }

                        // Parent "__BY_PLAYLIST__" with -4 is mapped by loadPlayItems to
                        // MediaPlaybackService.getQueue, and the "$index" leaf starts playback at
                        // that queue position.
                        String strParentId = MediaIds.encode("__BY_PLAYLIST__", Long.toString(-4L));
                        String strMediaId = "$" + nCurrentTrackIndex;
                        Logger.info("MPS: MBS: loadChildrent_recent: " + strTitle + ", " + strParentId + ", " + strMediaId);
                        MediaItem item = new MediaItem(
                                new MediaDescriptionCompat.Builder()
                                        .setMediaId(MediaIds.encodeWithParent(strMediaId, strParentId))
                                        .setTitle(strTitle)
                                        .setSubtitle(strArtistName)
                                        .setIconUri(trackUri)
                                        .build(),
                                MediaItem.FLAG_PLAYABLE);
                        list.add(item);
                    }
                }
            }
            // Reached when the queue is null or empty or TrackInfo is invalid. An exception above
            // skips this fallback, because the catch comes after it.
            if (list.size() == 0) {
                Logger.info("MPS: MBS: loadChildrent_recent: DEFAULT");
                MediaItem item = new MediaItem(
                        new MediaDescriptionCompat.Builder()
                                .setMediaId("__SHUFFLE_ALL__")
                                .setTitle(context.getString(R.string.shuffle_all))
                                .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                        + context.getResources().getResourceEntryName(R.drawable.auto_icon_shuffle_all)))
                                .build(),
                        MediaItem.FLAG_PLAYABLE);
                list.add(item);
            }
        }
        catch (Exception e1) {
            Logger.error(e1.toString());
        }

        return list;
    }

    /**
     * Content-style extras keys read by browsing clients. The values 1 and 2 set list and grid
     * layout.
     */
    private static final String BUFFER_STYLE_BROWSABLE_HINT     = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    private static final String BUFFER_STYLE_PLAYABLE_HINT      = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";

    // Layout style 1 shows browsable children as a grid (2), anything else as a list (1).
    public static void putBrowseStyleHints(Bundle bundle, SharedPreferences prefs, String strKey, String strDefault) {
        // A style value that is not a number throws, is logged, and leaves the bundle without
        // hints. Playable children are hinted as a list in both cases.
        try {
            String strStyle = prefs.getString(strKey, strDefault);
            int style = Integer.valueOf(strStyle);
            if (style == 1) {
                bundle.putInt(BUFFER_STYLE_BROWSABLE_HINT, 2);
                bundle.putInt(BUFFER_STYLE_PLAYABLE_HINT,  1);
            } else {
                bundle.putInt(BUFFER_STYLE_BROWSABLE_HINT, 1);
                bundle.putInt(BUFFER_STYLE_PLAYABLE_HINT,  1);
            }
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
    }

    // Categories enabled in the settings come first; the disabled ones are listed after them.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static List<MediaItem> buildRootMenu(Context context, SharedPreferences prefs) {
        // Play all and shuffle all always come first. Each category appears exactly once: in the
        // first group when its switch is on, in the second when off. Defaults are on for artists,
        // albums and playlists, and off for songs, genre, folder and network. Only the artist,
        // album and flagged categories carry style hints.
        List list = new ArrayList<>();

        // "__PLAY_ALL__" is handled by loadPlayItems's final branch, which plays every track in
        // order.
        list.add(new MediaItem(
                new MediaDescriptionCompat.Builder()
                        .setMediaId("__PLAY_ALL__")
                        .setTitle(context.getString(R.string.play_all))
                        .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                + context.getResources().getResourceEntryName(R.drawable.auto_icon_play_all)))
                        .build(),
                MediaItem.FLAG_PLAYABLE));

        list.add(new MediaItem(
                new MediaDescriptionCompat.Builder()
                        .setMediaId("__SHUFFLE_ALL__")
                        .setTitle(context.getString(R.string.shuffle_all))
                        .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                + context.getResources().getResourceEntryName(R.drawable.auto_icon_shuffle_all)))
                        .build(),
                MediaItem.FLAG_PLAYABLE));

        if (prefs.getBoolean("auto_display_artists", true)) {
            Bundle bundle = new Bundle();
            putBrowseStyleHints(bundle, prefs, "auto_layout_style_artist", "1");
            list.add(new MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId("__BY_ARTIST__")
                            .setTitle(context.getString(R.string.artists_title))
                            .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                    + context.getResources().getResourceEntryName(R.drawable.auto_icon_artist)))
                            .setExtras(bundle)
                            .build(),
                    MediaItem.FLAG_BROWSABLE));
        }

        if (prefs.getBoolean("auto_display_albums", true)) {
            Bundle bundle = new Bundle();
            putBrowseStyleHints(bundle, prefs, "auto_layout_style_album", "1");
            list.add(new MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId("__BY_ALBUM__")
                            .setTitle(context.getString(R.string.albums_title))
                            .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                    + context.getResources().getResourceEntryName(R.drawable.auto_icon_album)))
                            .setExtras(bundle)
                            .build(),
                    MediaItem.FLAG_BROWSABLE));
        }

        if (prefs.getBoolean("auto_display_songs", false)) {
            list.add(new MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId("__BY_SONG__")
                            .setTitle(context.getString(R.string.tracks_title))
                            .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                    + context.getResources().getResourceEntryName(R.drawable.auto_icon_track)))
                            .build(),
                    MediaItem.FLAG_BROWSABLE));
        }

        if (prefs.getBoolean("auto_display_playlists", true)) {
            list.add(new MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId("__BY_PLAYLIST__")
                            .setTitle(context.getString(R.string.playlists_title))
                            .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                    + context.getResources().getResourceEntryName(R.drawable.auto_icon_playlist_2)))
                            .build(),
                    MediaItem.FLAG_BROWSABLE));
        }

        if (prefs.getBoolean("auto_display_genre", false)) {
            list.add(new MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId("__BY_GENRE__")
                            .setTitle(context.getString(R.string.genre_title))
                            .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                    + context.getResources().getResourceEntryName(R.drawable.auto_icon_genre)))
                            .build(),
                    MediaItem.FLAG_BROWSABLE));
        }

        if (prefs.getBoolean("auto_display_folder", false)) {
            list.add(new MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId("__BY_FOLDER__")
                            .setTitle(context.getString(R.string.folder_menu))
                            .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                    + context.getResources().getResourceEntryName(R.drawable.auto_icon_folder)))
                            .build(),
                    MediaItem.FLAG_BROWSABLE));
        }

        if (prefs.getBoolean("auto_display_network", false)) {
            list.add(new MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId("__BY_NETWORK__")
                            .setTitle(context.getString(R.string.cloud_menu))
                            .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                    + context.getResources().getResourceEntryName(R.drawable.auto_icon_cloud)))
                            .build(),
                    MediaItem.FLAG_BROWSABLE));
        }
        // Index just past the last enabled category. The flagged categories below are inserted
        // here when their switch is on.
        int enabledEnd = list.size();

        // Each test here is the negation of the one above with the same default, so a category
        // lands in exactly one group.
        if (!prefs.getBoolean("auto_display_artists", true)) {
            Bundle bundle = new Bundle();
            putBrowseStyleHints(bundle, prefs, "auto_layout_style_artist", "1");
            list.add(new MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId("__BY_ARTIST__")
                            .setTitle(context.getString(R.string.artists_title))
                            .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                    + context.getResources().getResourceEntryName(R.drawable.auto_icon_artist)))
                            .setExtras(bundle)
                            .build(),
                    MediaItem.FLAG_BROWSABLE));
        }

        if (!prefs.getBoolean("auto_display_albums", true)) {
            Bundle bundle = new Bundle();
            putBrowseStyleHints(bundle, prefs, "auto_layout_style_album", "1");
            list.add(new MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId("__BY_ALBUM__")
                            .setTitle(context.getString(R.string.albums_title))
                            .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                    + context.getResources().getResourceEntryName(R.drawable.auto_icon_album)))
                            .setExtras(bundle)
                            .build(),
                    MediaItem.FLAG_BROWSABLE));
        }

        if (!prefs.getBoolean("auto_display_songs", false)) {
            list.add(new MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId("__BY_SONG__")
                            .setTitle(context.getString(R.string.tracks_title))
                            .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                    + context.getResources().getResourceEntryName(R.drawable.auto_icon_track)))
                            .build(),
                    MediaItem.FLAG_BROWSABLE));
        }

        if (!prefs.getBoolean("auto_display_playlists", true)) {
            list.add(new MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId("__BY_PLAYLIST__")
                            .setTitle(context.getString(R.string.playlists_title))
                            .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                    + context.getResources().getResourceEntryName(R.drawable.auto_icon_playlist_2)))
                            .build(),
                    MediaItem.FLAG_BROWSABLE));
        }

        if (!prefs.getBoolean("auto_display_genre", false)) {
            list.add(new MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId("__BY_GENRE__")
                            .setTitle(context.getString(R.string.genre_title))
                            .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                    + context.getResources().getResourceEntryName(R.drawable.auto_icon_genre)))
                            .build(),
                    MediaItem.FLAG_BROWSABLE));
        }

        if (!prefs.getBoolean("auto_display_folder", false)) {
            list.add(new MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId("__BY_FOLDER__")
                            .setTitle(context.getString(R.string.folder_menu))
                            .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                    + context.getResources().getResourceEntryName(R.drawable.auto_icon_folder)))
                            .build(),
                    MediaItem.FLAG_BROWSABLE));
        }

        if (!prefs.getBoolean("auto_display_network", false)) {
            list.add(new MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId("__BY_NETWORK__")
                            .setTitle(context.getString(R.string.cloud_menu))
                            .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                    + context.getResources().getResourceEntryName(R.drawable.auto_icon_cloud)))
                            .build(),
                    MediaItem.FLAG_BROWSABLE));
        }

        // Album artist, compilation and composer appear only when their feature flag is on. They
        // are placed here, at the end of the enabled group when their switch is on.
        if (FeatureFlags.supportsAlbumArtist()) {
            Bundle bundle = new Bundle();
            putBrowseStyleHints(bundle, prefs, "auto_layout_style_albumartist", "1");
            // Example with default switches: the list is [play, shuffle, artists, albums,
            // playlists], so enabledEnd is 5, and songs, genre, folder and network follow. Album
            // artist switched on is inserted at 5 and enabledEnd becomes 6. With its switch off it
            // is appended at the end. The post-increment keeps the flagged items in their written
            // order.
            list.add(prefs.getBoolean("auto_display_albumartist", false) ? enabledEnd++ : list.size(), new MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId("__BY_ALBUMARTIST__")
                            .setTitle(context.getString(R.string.albumartist_menu))
                            .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                    + context.getResources().getResourceEntryName(R.drawable.auto_icon_albumartist)))
                            .setExtras(bundle)
                            .build(),
                    MediaItem.FLAG_BROWSABLE));
        }

        if (FeatureFlags.supportsCompilation()) {
            Bundle bundle = new Bundle();
            putBrowseStyleHints(bundle, prefs, "auto_layout_style_compilation", "1");
            // Same placement rule: at enabledEnd when "auto_display_compilation" is on, otherwise
            // appended last.
            list.add(prefs.getBoolean("auto_display_compilation", false) ? enabledEnd++ : list.size(), new MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId("__BY_COMPILATION__")
                            .setTitle(context.getString(R.string.compilation_menu))
                            .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                    + context.getResources().getResourceEntryName(R.drawable.auto_icon_compilation)))
                            .setExtras(bundle)
                            .build(),
                    MediaItem.FLAG_BROWSABLE));
        }

        if (FeatureFlags.supportsComposer()) {
            Bundle bundle = new Bundle();
            putBrowseStyleHints(bundle, prefs, "auto_layout_style_composer", "1");
            // Same placement rule for composer, after album artist and compilation when more than
            // one is switched on.
            list.add(prefs.getBoolean("auto_display_composer", false) ? enabledEnd++ : list.size(), new MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId("__BY_COMPOSER__")
                            .setTitle(context.getString(R.string.composer_menu))
                            .setIconUri(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/"
                                    + context.getResources().getResourceEntryName(R.drawable.auto_icon_composer)))
                            .setExtras(bundle)
                            .build(),
                    MediaItem.FLAG_BROWSABLE));
        }

        return list;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void loadSongsAsync(Context context,
                                      SharedPreferences prefs,
                                      MediaBrowserServiceCompat.Result<List<MediaItem>> result)
    {
        // Lists every track in mode 0, headed by a shuffle entry.
        result.detach();

        BackgroundTask.execute(true, new BackgroundTask.TaskCallback() {
            private List<MediaItem> list = new ArrayList<>();

            @Override
            public boolean doInBackground() {
                Cursor c = null;
                try {
                    // Same arguments as loadPlayItems's final branch, so a track-id leaf from this
                    // list is found in the rebuilt list. Parent "__BY_SONG__" matches none of that
                    // method's prefixes and falls through to it.
                    c = TrackBrowserActivity.queryTracksSorted(context, s_projection, (long) -1, (long) -1, (long) -1, true, true);
                    appendCursorItems(context, prefs, c, "__BY_SONG__", list, true, 0);
                }
                catch (Exception e1) {
                    Logger.error(e1.toString());
                }
                finally {
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
                return true;
            }

            @Override
            public void onPostExecute(boolean success) {
                trimToLimit(list);
                result.sendResult(list);
            }
        });
    }

    //OnPlayFromMediaId

    /**
     * The tracks behind a playable id, as its parent lists them, for the playback service's
     * session. start[0] gets the chosen track's position; a shuffle entry gets its list shuffled.
     */
    public static ArrayList<unnamed.MediaItem> loadPlayItems(Context context, String mediaId, int[] start)
    {
        // The id decoded from the parent is an album, genre, playlist or artist id, a name, a
        // folder path or a network path, depending on the parent's prefix.
        String leaf = MediaIds.leaf(mediaId);
        String parent = MediaIds.parent(mediaId);
        String id = MediaIds.decode(parent);
        ArrayList<unnamed.MediaItem> items = new ArrayList<>();
        if (parent.startsWith("__BY_ALBUM__")) {
            // Same query and arguments as loadAlbumTracksAsync, so ids and order match the browsed
            // list.
            items = MediaActions.tracksFromCursor(TrackBrowserActivity.queryTracksSorted(context, s_projection, (long) -1, Long.valueOf(id), (long) -1, true, false));
        } else if (parent.startsWith("__BY_GENRE__")) {
            items = MediaActions.tracksFromCursor(TrackBrowserActivity.queryGenreTracks(context, s_projection, Long.valueOf(id), true, false));
        } else if (parent.startsWith("__BY_PLAYLIST__")) {
            // -4 is the recent entry: a position in the saved play queue.
            items = id.equals("-4") ? MediaPlaybackService.getQueue(context)
                    : MediaActions.getPlaylistItems(context, Long.valueOf(id), true);
        } else if (parent.startsWith("__BY_ARTIST_BY_ALBUM__")) {
            // Reached through the shuffle entry of loadArtistAlbumsAsync, whose parent uses this
            // prefix.
            items = MediaActions.getArtistTracks(context, Long.valueOf(id));
        } else if (parent.startsWith("__BY_ALBUMARTIST__") || parent.startsWith("__BY_COMPOSER__")) {
            // The same types albumsOf lists them with: 2 album artist, 3 composer.
            ArrayList<MediaListLoader.ArtistEntry> entries = MediaListLoader.loadArtists(context, parent.startsWith("__BY_COMPOSER__") ? 3 : 2, id, null);
            // No matching entry gives an empty list. Otherwise the first entry's track ids are
            // wrapped as items.
            for (long trackId : entries.isEmpty() ? new long[0] : entries.get(0).getTrackIds()) {
                items.add(new unnamed.MediaItem(trackId));
            }
        } else if (parent.startsWith("__BY_FOLDER__")) {
            // Same listFileEntries arguments as loadFolderAsync, so "$index" leaves from that
            // listing point at the same entries.
            for (BrowserEntry entry : MediaActions.listFileEntries(context, new File(id), true, 2, 0, null, false)) {
                items.add(new unnamed.MediaItem(entry));
            }
        } else if (parent.startsWith("__BY_NETWORK__")) {
            ListResult listing = FileUtils.isDavPath(id) ? JDavUtils.listFiles(context, new TagReader(id, false), id) : null;
            // Repeats loadNetworkAsync's listing: DAV paths only, the same comparator and the same
            // media-type filter. Directories are excluded here, so positions differ from the
            // browse list, which is why network leaves are paths.
            ArrayList<NetworkItem> files = new ArrayList<>(Arrays.asList(listing != null && listing.entries != null ? listing.entries : new NetworkItem[0]));
            Collections.sort(files, new JNetworkBrowserActivity.FileComparator(2, 0));
            for (NetworkItem file : files) {
                if (!file.isDirectory() && FileTypeUtil.getMediaType(file.getName()) != 0) {
                    items.add(new unnamed.MediaItem(file.getPath(), file.getName()));
                }
            }
        } else {
            // "__PLAY_ALL__", the bare "__SHUFFLE_ALL__" and the songs list: every track.
            items = MediaActions.tracksFromCursor(TrackBrowserActivity.queryTracksSorted(context, s_projection, (long) -1, (long) -1, (long) -1, true, true));
        }
        // Starts at the first item unless the leaf says otherwise.
        start[0] = 0;
        // Shuffle entries shuffle the rebuilt list in place and start at 0.
        if (leaf.equals("__SHUFFLE_ALL__")) {
            Collections.shuffle(items);
        } else if (leaf.startsWith("$")) {
            // Position leaves are used as given. Example: "$3" starts at index 3.
            start[0] = Integer.parseInt(leaf.substring(1));
        } else {
            // Walking from last to first overwrites start at each match, so the lowest matching
            // index wins, and no match leaves 0. Example: ids [7, 9, 7] with leaf "7" give 0. The
            // leaf is compared with both id and path, covering track ids and file or network
            // paths.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (leaf.equals(Long.toString(items.get(i).getId())) || leaf.equals(items.get(i).getPath())) {
                    start[0] = i;
                }
            }
        }
        return items;
    }

    // MediaBrowserServiceCompat

    public final void connectMainService()
    {
        // A connection that exists while playbackService is still null is released first, so a
        // fresh bind replaces it. A binding that has delivered the service is kept, and nothing
        // more happens.
        try {
            if (playbackService == null && serviceConnection != null) {
                MediaActions.unbindFromService(serviceConnection);
                serviceConnection = null;
            }
            if (serviceConnection == null) {
                // Binds with this service as the context. The arguments 1 and false are passed as
                // given to MediaActions.bindToService.
                serviceConnection = MediaActions.bindToService(this, new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        Logger.info("MPS: MBS: Main service is connected.");
                        try {
                            MediaPlaybackService.LocalBinder binder = (MediaPlaybackService.LocalBinder) service;
                            // Takes the playback service from its local binder and marks it
                            // auto-connected. Its session token is then published through
                            // setSessionToken, so browsing clients control that session.
                            playbackService = binder.getService();
                            playbackService.setAutoConnected(true);
                            setSessionToken(playbackService.getSessionToken());
                        } catch (Exception ex) {
                            Logger.error(ex.toString());
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        Logger.info("MPS: MBS: Main service is disconnected.");
                        // Only playbackService is cleared. The next full-root onGetRoot then finds
                        // a connection without a service, unbinds it and binds again.
                        playbackService = null;
                    }
                }, 1, false);
            }
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Delegates to MediaBrowserServiceCompat, which returns its browser binder for browse
        // intents.
        return super.onBind(intent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate()
    {
        super.onCreate();
        Logger.info("MPS: MBS: onCreate");
        // Runs before any onGetRoot or onLoadChildren, so prefs is set when loadChildrenFor
        // receives it. Mode 0 opens the file privately.
        prefs = getSharedPreferences(MediaActions.getPrefsName(getBaseContext()), 0);
    }

    @Override
    public void onDestroy()
    {
        // The playback service is told it is no longer auto-connected before the unbind. Both
        // fields are then cleared, so a later connectMainService would bind anew.
        super.onDestroy();
        Logger.info("MPS: MBS: onDestroy");
        if (playbackService != null) {
            try {
                playbackService.setAutoConnected(false);
            } catch (Exception ex) {
                Logger.error(ex.toString());
            }
        }
        if (serviceConnection != null) {
            MediaActions.unbindFromService(serviceConnection);
        }
        serviceConnection = null;
        playbackService = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Logger.info("MPS: MBS: onStartCommand: id: " + startId + ", intent: " + intent);
        // START_NOT_STICKY: the system does not recreate the service for start commands after
        // killing it. Browsing keeps it alive through bindings.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Delegates to MediaBrowserServiceCompat.
        return super.onUnbind(intent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints)
    {
        BrowserRoot root;
        Logger.info("MPS: MBS: OnGetRoot: clientPackageName=" + clientPackageName + "; clientUid=" + clientUid + " ; rootHints=" + rootHints);
        // Only logged: the root is chosen the same way whether or not the playback service is
        // bound yet.
        if (playbackService == null) {
            Logger.info("MPS: MBS: OnGetRoot: Main service is not running yet");
        } else {
            Logger.info("MPS: MBS: OnGetRoot: Main service is running");
        }
        root = buildRootResult(getBaseContext(), clientPackageName, clientUid, rootHints);
        // Only the full root binds the playback service. Clients given the empty root do not start
        // it.
        if (root.getRootId() == "__ROOT__") {
            connectMainService();
        }
        return root;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onLoadChildren(String strParentMediaId,
                               MediaBrowserServiceCompat.Result<List<MediaItem>> result)
    {
        // Uses the base context and the prefs loaded in onCreate. Every parent id goes through
        // loadChildrenFor's dispatch.
        loadChildrenFor(getBaseContext(), prefs, strParentMediaId, result);
    }
}
