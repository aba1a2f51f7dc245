package com.selneria.jetaudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudio.preferences.JBasePreferencesFragment;
import com.selneria.jetaudioplut.R;

import org.jaudiotagger.tag.reference.GenreTypes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Locale;

import unnamed.AlbumArtLoader;
import unnamed.BrowserEntry;
import unnamed.ColorUtils;
import unnamed.FileDeleter;
import unnamed.FileTypeUtil;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.PermissionUtils;
import unnamed.PlaylistIds;
import unnamed.PlaylistUtils;
import unnamed.TextHelper;
import unnamed.ThemeUtils;
import unnamed.WhereClause;

/**
 * The app's central static helper: it holds the bound playback service and wraps the actions the
 * screens offer on tracks, playlists, settings and windows.
 */
public class MediaActions {

    /** The bound playback service; null while no binding is connected. */
    public static MediaPlaybackService service = null;

    /** The application context, kept at the first bind for code that has no Context of its own. */
    public static ContextWrapper contextWrapper = null;

    /** Theme flag of the whole app, set by MusicBrowserActivity at start. */
    public static boolean isLightTheme = false;

    /** Favourite button icons: [0] dark theme, [1] light theme; [..][0] off, [..][1] on. */
    public static final int[][] favoriteButtonIcons = {
            {R.drawable.widget_def_v3_btn_dark_fav_off_selector, R.drawable.widget_def_v3_btn_dark_fav_on_selector},
            {R.drawable.widget_def_v3_btn_light_fav_off_selector, R.drawable.widget_def_v3_btn_light_fav_on_selector}};

    /** Repeat button icons by theme and repeat mode: 0 off, 1 current, 2 all, 3 stop. */
    public static final int[][] repeatButtonIcons = {
            {R.drawable.widget_def_v2_btn_repeat_off_selector, R.drawable.widget_def_v2_btn_repeat_once_selector,
                    R.drawable.widget_def_v2_btn_repeat_all_selector, R.drawable.widget_def_v2_btn_repeat_stop_selector},
            {R.drawable.widget_def_v2_btn_repeat_off_selector, R.drawable.widget_def_v2_btn_repeat_once_selector,
                    R.drawable.widget_def_v2_btn_repeat_all_selector, R.drawable.widget_def_v2_btn_repeat_stop_selector}};

    /** Shuffle button icons by theme and shuffle mode: 0 off, 1 and 2 on. */
    public static final int[][] shuffleButtonIcons = {
            {R.drawable.widget_def_v2_btn_shuffle_off_selector, R.drawable.widget_def_v2_btn_shuffle_on_selector,
                    R.drawable.widget_def_v2_btn_shuffle_on_selector},
            {R.drawable.widget_def_v2_btn_shuffle_off_selector, R.drawable.widget_def_v2_btn_shuffle_on_selector,
                    R.drawable.widget_def_v2_btn_shuffle_on_selector}};

    /** Returned by bindToService and given back to unbindFromService. */
    public static class ServiceToken {
        public final ContextWrapper wrappedContext;

        ServiceToken(ContextWrapper context) {
            wrappedContext = context;
        }
    }

    /** Answer of the play/enqueue choice: 1 = add to the queue and play, 2 = replace the queue. */
    public interface ChoiceListener {
        void onChoice(int choice);
    }

    /**
     * Result of a confirmed action (delete, library rebuild). onComplete gets true when the action
     * still waits for the system (a delete request on Android 11+); onCancel when it was declined.
     */
    public interface ActionCallback {
        void onComplete(boolean pending);

        void onCancel();
    }

    // ---------------------------------------------------------------- service binding

    /** The connections made by bindToService, by the context that made them. */
    private static final HashMap<Context, ServiceBinder> connectionMap = new HashMap<Context, ServiceBinder>();

    private static Context aliveActivity = null;

    /** Keeps the service reference up to date, then passes the event on to the caller's connection. */
    private static class ServiceBinder implements ServiceConnection {
        private final ServiceConnection callback;

        ServiceBinder(ServiceConnection callback) {
            this.callback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ((MediaPlaybackService.LocalBinder) binder).getService();
            if (callback != null) {
                callback.onServiceConnected(className, binder);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (callback != null) {
                callback.onServiceDisconnected(className);
            }
            service = null;
        }
    }

    /** Starts the playback service and binds the caller to it. */
    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        return bindToService(context, callback, Context.BIND_AUTO_CREATE, true);
    }

    /**
     * Binds the caller to the playback service with the given bind flags, starting the service
     * first when start is set. Returns null when the binding fails.
     */
    public static ServiceToken bindToService(Context context, ServiceConnection callback, int flags, boolean start) {
        if (contextWrapper == null) {
            contextWrapper = new ContextWrapper(context.getApplicationContext());
        }
        ContextWrapper wrapper = new ContextWrapper(context);
        if (start) {
            wrapper.startService(new Intent(wrapper, MediaPlaybackService.class));
        }
        ServiceBinder binder = new ServiceBinder(callback);
        if (wrapper.bindService(new Intent(wrapper, MediaPlaybackService.class), binder, flags)) {
            connectionMap.put(wrapper, binder);
            return new ServiceToken(wrapper);
        }
        return null;
    }

    /** Releases the binding behind the token; the service reference is dropped with the last one. */
    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        ContextWrapper wrapper = token.wrappedContext;
        ServiceBinder binder = connectionMap.remove(wrapper);
        if (binder == null) {
            return;
        }
        wrapper.unbindService(binder);
        if (connectionMap.isEmpty()) {
            service = null;
        }
    }

    /** Starts a service in the foreground-service way where the system asks for it. */
    public static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Marks an activity as shown (alive) or gone. */
    public static void setActivityAlive(Context activity, boolean alive) {
        if (alive) {
            aliveActivity = activity;
        } else if (aliveActivity == activity) {
            aliveActivity = null;
        }
    }

    // ---------------------------------------------------------------- now playing

    /** The current item of the service queue; null when none. */
    public static MediaItem getCurrentItem() {
        return service != null ? service.getCurrentItem() : null;
    }

    /** MediaStore id of the current track; -1 when none. */
    public static long getCurrentAudioId() {
        return service != null ? service.getAudioId() : -1;
    }

    public static String getCurrentTitle() {
        return service != null ? service.getTrackName() : null;
    }

    public static String getCurrentArtistName() {
        return service != null ? service.getArtistName() : null;
    }

    public static String getAlbumName() {
        return service != null ? service.getAlbumName() : null;
    }

    public static String getAlbumExtraInfo() {
        return service != null ? service.getAlbumExtraInfo() : null;
    }

    public static long getCurrentAlbumId() {
        return service != null ? service.getAlbumId() : -1;
    }

    public static long getCurrentArtistId() {
        return service != null ? service.getArtistId() : -1;
    }

    /** Path or URL of the current track; rows of the folder browser on that path are highlighted. */
    public static String getNowPlayingPath() {
        return service != null ? service.getFilePath() : null;
    }

    /** "n / total" position of the current track in the queue. */
    public static String getPositionText() {
        return service != null ? service.getQueuePositionText() : null;
    }

    public static boolean hasTrack() {
        return service != null && service.hasCurrentTrack();
    }

    public static boolean isMuted() {
        return service != null && service.getOption("Mute") > 0;
    }

    /** Identifies the current track (its path, else its id) so that a change can be noticed. */
    public static String getCurrentTrackKey() {
        MediaItem item = getCurrentItem();
        if (item == null) {
            return null;
        }
        return item.getPath() != null ? item.getPath() : String.valueOf(item.getId());
    }

    /** Album artist of the current track, from the media library. */
    public static String getCurrentAlbumArtist() {
        return readCurrentTrackColumn("album_artist");
    }

    public static String getCurrentComposer() {
        return readCurrentTrackColumn(MediaStore.Audio.AudioColumns.COMPOSER);
    }

    /** Genre of the current track; -1 when it has none or nothing plays. */
    public static long getCurrentGenreId() {
        String id = readCurrentTrackColumn(MediaStore.Audio.AudioColumns.GENRE_ID);
        return id != null ? Long.parseLong(id) : -1;
    }

    private static String readCurrentTrackColumn(String column) {
        long id = getCurrentAudioId();
        if (service == null || id < 0) {
            return null;
        }
        Cursor c = query(service, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {column},
                MediaStore.Audio.Media._ID + "=?", new String[] {String.valueOf(id)}, null);
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /** Album art of the current track; style 1 for the night theme, 2 for the day theme. */
    public static Bitmap getAlbumArt(int style) {
        return service != null ? service.getAlbumArtScaled(style, -1) : null;
    }

    /** Pauses playback (before the playing file is rewritten); false does nothing. */
    public static void setPlaybackPaused(boolean pause) {
        if (pause && service != null && service.isPlaying()) {
            service.pause();
        }
    }

    /** Stops playback and the playback service, and closes the app's screens. */
    public static void exitApp(Activity activity) {
        if (service != null) {
            service.stop();
        }
        activity.stopService(new Intent(activity, MediaPlaybackService.class));
        activity.finishAffinity();
    }

    // ---------------------------------------------------------------- sleep timer (kept by the service)

    /** behavior 0 pauses playback after seconds; 1 starts playback then. */
    public static void startTimer(int seconds, int behavior) {
        if (service != null) {
            service.startTimer(seconds, behavior);
        }
    }

    public static void cancelTimer(Context context) {
        if (service != null) {
            service.cancelTimer();
        }
    }

    public static boolean isTimerRunning(Context context) {
        return service != null && service.isTimerRunning();
    }

    /** ms left. */
    public static long getTimerRemaining() {
        return service != null ? service.getTimerRemaining() : 0;
    }

    /** The timer needs the playback service. */
    public static boolean isTimerUnavailable(Context context) {
        return service == null;
    }

    // ---------------------------------------------------------------- playback of lists

    /**
     * Replaces the queue with the list and starts it at index start (-1: from the first item),
     * then opens the player when openPlayer is set. Returns true when playback was started.
     */
    public static boolean playTracks(Activity activity, ArrayList<MediaItem> list, int start, boolean openPlayer) {
        if (service == null || list == null || list.isEmpty()) {
            return false;
        }
        boolean started = service.open(list, start);
        if (started && openPlayer) {
            showPlayerActivity(activity, false);
        }
        return started;
    }

    /** Plays library tracks given by their ids. */
    public static boolean playTracks(Activity activity, long[] ids, int start, boolean openPlayer) {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        for (long id : ids) {
            list.add(new MediaItem(id));
        }
        return playTracks(activity, list, start, openPlayer);
    }

    /**
     * Adds the list to the queue. action 1 inserts it after the current track and plays its first
     * item, 2 inserts it after the current track ("play next"), 3 appends it to the queue.
     */
    public static boolean enqueueTracks(Activity activity, ArrayList<MediaItem> list, int action) {
        if (service == null || list == null || list.isEmpty()) {
            return false;
        }
        return service.enqueue(list, action);
    }

    /**
     * Like enqueueTracks, but playback (action 1) starts at index start of the list instead of its
     * first item; openPlayer then opens the player.
     */
    public static boolean enqueueTracksAt(Activity activity, ArrayList<MediaItem> list, int action, int start, boolean openPlayer) {
        if (service == null || list == null || list.isEmpty()) {
            return false;
        }
        if (start > 0 && start < list.size()) {
            ArrayList<MediaItem> rotated = new ArrayList<MediaItem>(list.subList(start, list.size()));
            rotated.addAll(list.subList(0, start));
            list = rotated;
        }
        boolean added = service.enqueue(list, action);
        if (added && openPlayer) {
            showPlayerActivity(activity, false);
        }
        return added;
    }

    /** Empties the queue and stops playback. */
    public static void clearNowPlaying(Activity activity) {
        if (service != null) {
            service.clearQueue();
        }
    }

    /** Opens the player screen; animate slides it in from the bottom. */
    public static void showPlayerActivity(Activity activity, boolean animate) {
        Intent intent = new Intent();
        intent.setClassName(activity, "com.selneria.jetaudio.MediaPlaybackActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        if (animate) {
            activity.overridePendingTransition(R.anim.slide_down_top_in, R.anim.still);
        }
    }

    /** Screens of the library tabs, in the order of Activity_Base.tabIds (the saved tab index, pref active_tab_v2). */
    private static final String[] TAB_CLASSES = {
            "com.selneria.jetaudio.ArtistBrowserActivity", "com.selneria.jetaudio.AlbumBrowserActivity",
            "com.selneria.jetaudio.TrackBrowserActivity", "com.selneria.jetaudio.PlaylistBrowserActivity",
            "com.selneria.jetaudio.GenreBrowserActivity", "com.selneria.jetaudio.folderBrowser.JFolderBrowserWnd",
            "com.selneria.jetaudio.ArtistBrowserActivity", "com.selneria.jetaudio.ArtistBrowserActivity",
            "com.selneria.jetaudio.AlbumBrowserActivity", "com.selneria.jetaudio.networkBrowser.JNetworkBrowserActivity"};
    private static final int[] TAB_BROWSE_MODES = {0, 0, 0, 0, 0, 0, 2, 3, 1, 0};

    /**
     * Opens the library browser on tab index (an unknown index opens the first tab). With
     * finishCaller the calling screen closes, so the browser takes its place.
     */
    public static void showBrowserTab(Activity activity, int index, boolean finishCaller) {
        if (index < 0 || index >= Activity_Base.tabIds.length) {
            index = 0;
        }
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setClassName(activity, TAB_CLASSES[index]);
        intent.putExtra("tabname", Activity_Base.tabIds[index]);
        intent.putExtra("browse_mode", TAB_BROWSE_MODES[index]);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        if (finishCaller) {
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }
    }

    // ---------------------------------------------------------------- library queries

    private static boolean libraryBuilding = false;

    /** ContentResolver query that gives null instead of throwing. */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        try {
            return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            return null;
        }
    }

    /** Marks the media library as being rebuilt (or done). */
    public static void setLibraryBuilding(Context context, boolean building) {
        libraryBuilding = building;
    }

    public static Uri getSongUri(long id) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    /** A file's uri that another app may open (the app's file provider), for sharing a file the library lacks. */
    public static Uri getSharedFileUri(Context context, String path) {
        return androidx.core.content.FileProvider.getUriForFile(context, "com.selneria.jetaudioplut.fileprovider", new File(path));
    }

    /** Sorts names the way the user's language does, ignoring case. */
    public static Collator getCollator() {
        Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.SECONDARY);
        return collator;
    }

    /** The character set old tags of the user's language are usually written in. */
    public static String getSystemCharacterSet() {
        String lang = Locale.getDefault().getLanguage();
        if ("ko".equals(lang)) return "EUC-KR";
        if ("ja".equals(lang)) return "Shift_JIS";
        if ("zh".equals(lang)) return "TW".equals(Locale.getDefault().getCountry()) ? "Big5" : "GBK";
        if ("ru".equals(lang) || "uk".equals(lang) || "bg".equals(lang)) return "Cp1251";
        return "8859_1";
    }

    /** MediaStore id of the track at path, -1 when the library does not know it. */
    public static long findMediaIdByPath(Context context, String path) {
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + "=?", new String[] {path}, null);
        try {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            if (c != null) c.close();
        }
    }

    /** File path of a library track, null when unknown. */
    public static String getTrackPath(Context context, long id) {
        Cursor c = query(context, getSongUri(id), new String[] {MediaStore.Audio.Media.DATA}, null, null, null);
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /** File path behind a content: or file: address; other text comes back as it is. */
    public static String resolveContentPath(Context context, String data) {
        if (data == null) {
            return null;
        }
        Uri uri = Uri.parse(data);
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equals(uri.getScheme())) {
            return data;
        }
        Cursor c = query(context, uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /** Display name of a genre: ID3v1 numbers such as "(17)" or "17" become their names. */
    public static String getGenreName(Context context, String name) {
        if (name == null) {
            return null;
        }
        String s = name.trim();
        if (s.startsWith("(") && s.endsWith(")")) {
            s = s.substring(1, s.length() - 1);
        }
        try {
            String genre = GenreTypes.getInstanceOf().getValueForId(Integer.parseInt(s));
            return genre != null ? genre : name;
        } catch (NumberFormatException e) {
            return name;
        }
    }

    /** {album, artist} of an album id; null when the library does not know it. */
    public static String[] getAlbumInfo(Context context, long albumId) {
        Cursor c = query(context, ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumId),
                new String[] {MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST}, null, null, null);
        try {
            return c != null && c.moveToFirst() ? new String[] {c.getString(0), c.getString(1)} : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /** Name of an artist id; null when the library does not know it. */
    public static String getArtistName(Context context, long artistId) {
        Cursor c = query(context, ContentUris.withAppendedId(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, artistId),
                new String[] {MediaStore.Audio.Artists.ARTIST}, null, null, null);
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /** Album ids of an artist, in album order. */
    public static long[] getAlbumIdsForArtist(Context context, long artistId) {
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Media.ALBUM_ID},
                MediaStore.Audio.Media.ARTIST_ID + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1",
                new String[] {String.valueOf(artistId)}, MediaStore.Audio.Media.ALBUM);
        LinkedHashSet<Long> ids = new LinkedHashSet<Long>();
        if (c != null) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
            c.close();
        }
        long[] result = new long[ids.size()];
        int i = 0;
        for (Long id : ids) {
            result[i++] = id;
        }
        return result;
    }

    /** Tracks of an album (of one artist when artistId is given), in track order. */
    public static ArrayList<MediaItem> getAlbumTracks(Context context, long albumId, String artistId) {
        String where = MediaStore.Audio.Media.ALBUM_ID + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
        String[] args = {String.valueOf(albumId)};
        if (artistId != null) {
            where += " AND " + MediaStore.Audio.Media.ARTIST_ID + "=?";
            args = new String[] {String.valueOf(albumId), artistId};
        }
        return tracksFromCursor(query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS, where, args,
                MediaStore.Audio.Media.TRACK + ", " + MediaStore.Audio.Media.TITLE_KEY));
    }

    public static long[] getAlbumTrackIds(Context context, long albumId, String artistId) {
        return MediaItem.toIdArray(getAlbumTracks(context, albumId, artistId));
    }

    /** Tracks of an artist, by album and track. */
    public static ArrayList<MediaItem> getArtistTracks(Context context, long artistId) {
        return tracksFromCursor(query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS,
                MediaStore.Audio.Media.ARTIST_ID + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1",
                new String[] {String.valueOf(artistId)},
                MediaStore.Audio.Media.ALBUM + ", " + MediaStore.Audio.Media.TRACK));
    }

    public static long[] getArtistTrackIds(Context context, long artistId) {
        return MediaItem.toIdArray(getArtistTracks(context, artistId));
    }

    /** Tracks of a genre; sorted by title, else in the library's order. */
    public static ArrayList<MediaItem> getGenreTracks(Context context, long genreId, boolean sorted) {
        return tracksFromCursor(query(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                new String[] {MediaStore.Audio.Genres.Members.AUDIO_ID, MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media.IS_MUSIC + "=1", null,
                sorted ? MediaStore.Audio.Media.TITLE_KEY : null));
    }

    public static long[] getGenreTrackIds(Context context, long genreId, boolean sorted) {
        return MediaItem.toIdArray(getGenreTracks(context, genreId, sorted));
    }

    private static final String[] SUMMARY_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};

    /** Track summary (ids, album ids, paths, total length) of the rows of a track cursor, which it closes. */
    private static PlaylistIds summaryFromCursor(Cursor c) {
        int n = c != null ? c.getCount() : 0;
        long[] ids = new long[n];
        long[] albumIds = new long[n];
        String[] paths = new String[n];
        long length = 0;
        for (int i = 0; i < n && c.moveToPosition(i); i++) {
            ids[i] = c.getLong(0);
            albumIds[i] = c.getLong(1);
            paths[i] = c.getString(2);
            length += c.getLong(3);
        }
        if (c != null) c.close();
        PlaylistIds summary = new PlaylistIds(ids, albumIds, paths);
        summary.totalLength = length;
        return summary;
    }

    /** Track summary of an album (of one artist when artistId is given). */
    public static PlaylistIds getTracksForAlbum(Context context, long albumId, String artistId) {
        String where = MediaStore.Audio.Media.ALBUM_ID + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
        String[] args = artistId != null ? new String[] {String.valueOf(albumId), artistId} : new String[] {String.valueOf(albumId)};
        if (artistId != null) {
            where += " AND " + MediaStore.Audio.Media.ARTIST_ID + "=?";
        }
        return summaryFromCursor(query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SUMMARY_COLUMNS, where, args,
                MediaStore.Audio.Media.TRACK));
    }

    public static PlaylistIds getTracksForArtist(Context context, long artistId) {
        return summaryFromCursor(query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SUMMARY_COLUMNS,
                MediaStore.Audio.Media.ARTIST_ID + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1",
                new String[] {String.valueOf(artistId)}, MediaStore.Audio.Media.ALBUM + ", " + MediaStore.Audio.Media.TRACK));
    }

    public static PlaylistIds getTracksForGenre(Context context, long genreId) {
        return summaryFromCursor(query(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                new String[] {MediaStore.Audio.Genres.Members.AUDIO_ID, MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.IS_MUSIC + "=1", null, MediaStore.Audio.Media.TITLE_KEY));
    }

    /** Columns read into MediaItems by tracksFromCursor. */
    private static final String[] TRACK_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE};

    /**
     * Reads the rows of a track cursor into MediaItems (audio_id is taken before _id, for playlist
     * and genre member rows) and closes it. A null cursor gives an empty list.
     */
    public static ArrayList<MediaItem> tracksFromCursor(Cursor cursor) {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        if (cursor == null) {
            return list;
        }
        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        if (idColumn < 0) {
            idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        }
        int pathColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        if (cursor.moveToFirst()) {
            do {
                list.add(new MediaItem(idColumn >= 0 ? cursor.getLong(idColumn) : -1,
                        pathColumn >= 0 ? cursor.getString(pathColumn) : null,
                        titleColumn >= 0 ? cursor.getString(titleColumn) : null));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /** Tells the screens that tags changed (rebuild: the library lists must be reloaded). */
    public static void notifyLibraryChanged(boolean rebuild) {
        if (contextWrapper != null) {
            notifyPreferenceChanged(contextWrapper, "TagChanged");
        }
    }

    /** Makes the library observers reload after files were rewritten. */
    public static void refreshMediaStore(Context context) {
        context.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
    }

    // ---------------------------------------------------------------- selection builders

    /** Appends "column LIKE ?" for text anywhere in the column. */
    public static void appendLikeClause(String column, String text, WhereClause where) {
        where.appendClause(column + " LIKE ?");
        where.addArg("%" + text + "%");
    }

    /**
     * For text of several words, appends " OR (...)" matching rows where every word is found in
     * one of the columns, whatever the order of the words.
     */
    public static void appendWordsClause(String[] columns, String text, WhereClause where) {
        String[] words = text.trim().split("\\s+");
        if (words.length < 2) {
            return;
        }
        StringBuilder clause = new StringBuilder(" OR (");
        for (int i = 0; i < words.length; i++) {
            clause.append(i > 0 ? " AND (" : "(");
            for (int j = 0; j < columns.length; j++) {
                clause.append(j > 0 ? " OR " : "").append(columns[j]).append(" LIKE ?");
                where.addArg("%" + words[i] + "%");
            }
            clause.append(")");
        }
        where.appendClause(clause.append(")").toString());
    }

    /** "column IN (id, ...)"; no ids match nothing. */
    public static String buildInClause(String column, long[] ids) {
        StringBuilder clause = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < ids.length; i++) {
            clause.append(i > 0 ? "," : "").append(ids[i]);
        }
        return clause.append(")").toString();
    }

    public static String buildInClause(String column, ArrayList<MediaItem> items) {
        return buildInClause(column, MediaItem.toIdArray(items));
    }

    /** Keeps the song lists inside the music folder chosen in the settings, when "Music folder only" is on. */
    public static void appendFolderFilter(Context context, WhereClause where) {
        String folder = getStringPref(context, "root_music_folder", "");
        if (!TextUtils.isEmpty(folder) && getBooleanPref(context, "root_music_folder_FLAG", false)) {
            where.appendClause(" AND " + MediaStore.Audio.Media.DATA + " LIKE ?");
            where.addArg(folder.endsWith("/") ? folder + "%" : folder + "/%");
        }
    }

    /** Hides songs shorter than the seconds set in the settings ("hide_short_music"). */
    public static String getExtraFilter(Context context) {
        int seconds = getIntPref(context, "hide_short_music", 0);
        return seconds > 0 ? " AND " + MediaStore.Audio.Media.DURATION + ">=" + (seconds * 1000) : null;
    }

    /** Songs added in the last weeks set for "recently added" (pref numweeks, 2 by default). */
    public static String getPodcastFilterClause(Context context) {
        long weeks = getIntPref(context, "numweeks", 2);
        return MediaStore.Audio.Media.DATE_ADDED + ">" + (System.currentTimeMillis() / 1000 - weeks * 7 * 24 * 3600);
    }

    // ---------------------------------------------------------------- delete, ringtone, podcast, share

    /** A delete waiting for the system's answer (request code 10). */
    private static ActionCallback pendingDeleteCallback = null;
    private static int pendingDeleteCount = 0;

    /** Asks for confirmation, then deletes the library tracks (files and rows). */
    public static void deleteTracks(final Activity activity, final long[] ids, String message, final ActionCallback callback) {
        deleteTracks(activity, ids, message, false, callback);
    }

    /** As deleteTracks; noConfirm deletes at once. */
    public static void deleteTracks(final Activity activity, final long[] ids, String message, boolean noConfirm,
                                    final ActionCallback callback) {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        for (long id : ids) {
            items.add(new MediaItem(id, getTrackPath(activity, id), null));
        }
        deleteItems(activity, items, message, noConfirm, callback);
    }

    /**
     * Deletes the items' files and library rows. From Android 11 the system asks the user and the
     * result comes to the activity as request code 10 (see onDeleteResult): then true is returned.
     * Otherwise the app asks first (unless noConfirm) and false is returned.
     */
    public static boolean deleteItems(final Activity activity, final ArrayList<MediaItem> items, String message,
                                      boolean noConfirm, final ActionCallback callback) {
        if (Build.VERSION.SDK_INT >= 30 && requestSystemDelete(activity, items, callback)) {
            return true;
        }
        if (noConfirm) {
            removeItems(activity, items, callback);
            return false;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.delete_item)
                .setMessage(message != null ? message : activity.getString(R.string.delete_item) + "?")
                .setPositiveButton(R.string.delete_confirm_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeItems(activity, items, callback);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) callback.onCancel();
                    }
                })
                .show();
        return false;
    }

    /** Hands library items to the system's delete confirmation; false when that cannot be used. */
    private static boolean requestSystemDelete(Activity activity, ArrayList<MediaItem> items, ActionCallback callback) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (MediaItem item : items) {
            if (!item.hasMediaId()) {
                return false;
            }
            uris.add(getSongUri(item.getId()));
        }
        try {
            PendingIntent request = MediaStore.createDeleteRequest(activity.getContentResolver(), uris);
            activity.startIntentSenderForResult(request.getIntentSender(), 10, null, 0, 0, 0);
        } catch (Exception e) {
            return false;
        }
        pendingDeleteCallback = callback;
        pendingDeleteCount = uris.size();
        return true;
    }

    private static void removeItems(Activity activity, ArrayList<MediaItem> items, ActionCallback callback) {
        int count = 0;
        int removed = 0;
        boolean wasPlaying = service != null && service.isPlaying();
        for (MediaItem item : items) {
            try {
                if (item.hasMediaId()) {
                    activity.getContentResolver().delete(getSongUri(item.getId()), null, null);
                }
                if (item.getPath() != null && !item.isRemote()) {
                    new File(item.getPath()).delete();
                }
                count++;
                if (service != null) removed += service.removeFromQueue(item);
            } catch (Exception e) {
                Logger.error(e.toString());
            }
        }
        if (service != null) service.onItemsRemoved(removed, wasPlaying, true);
        showDeletedToast(activity, count);
        if (callback != null) callback.onComplete(false);
    }

    private static void showDeletedToast(Context context, int count) {
        Toast.makeText(context, context.getResources().getQuantityString(R.plurals.NNNtracksdeleted, count, count),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes the result of the system's delete confirmation (request code 10). With runCallback the
     * waiting callback is told; the return value says whether it was.
     */
    public static boolean onDeleteResult(Activity activity, int resultCode, boolean runCallback) {
        ActionCallback callback = pendingDeleteCallback;
        pendingDeleteCallback = null;
        if (resultCode == Activity.RESULT_OK) {
            showDeletedToast(activity, pendingDeleteCount);
        }
        if (!runCallback || callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            callback.onComplete(false);
        } else {
            callback.onCancel();
        }
        return true;
    }

    /** True when the track is the phone's ringtone. */
    public static boolean isRingtone(Context context, long id) {
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        return ringtone != null && String.valueOf(id).equals(ringtone.getLastPathSegment())
                && ringtone.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString());
    }

    /** True when the track cannot be a ringtone: it is no local file of the library. */
    public static boolean isRingtoneBlocked(Context context, long id) {
        String path = getTrackPath(context, id);
        return path == null || FileUtils.isNetworkPath(path);
    }

    /**
     * Makes the track the ringtone, or, when it is one, puts back the ringtone it replaced. Without
     * the right to change system settings, the system screen that grants it opens instead.
     */
    public static void toggleRingtone(Activity activity, long id) {
        if (!PermissionUtils.canWriteSettings(activity)) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        SharedPreferences prefs = getPreferences(activity);
        if (isRingtone(activity, id)) {
            String previous = prefs.getString("previous_ringtone_uri", null);
            RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE,
                    previous != null ? Uri.parse(previous) : null);
            return;
        }
        Uri current = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        prefs.edit().putString("previous_ringtone_uri", current != null ? current.toString() : null).commit();
        RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, getSongUri(id));
    }

    /** Marks the track as a podcast (1) or not (0); true when the library took it. */
    public static boolean setPodcastFlag(Context context, long id, int flag) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_PODCAST, flag);
        try {
            return context.getContentResolver().update(getSongUri(id), values, null, null) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Shares text: subject, and the two parts joined as the message. */
    public static void shareText(Activity activity, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(text) ? subject
                : TextUtils.isEmpty(subject) ? text : subject + " - " + text);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /** Shares one audio file; withText adds subject and text as the message. */
    public static void shareAudioFile(Activity activity, String subject, String text, String path, boolean withText) {
        long id = findMediaIdByPath(activity, path);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, id >= 0 ? getSongUri(id) : getSharedFileUri(activity, path));
        if (withText) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(text) ? subject : subject + " - " + text);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /** Shares the audio files of the items (subject may be null). */
    public static void shareTracks(Activity activity, String subject, ArrayList<MediaItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (MediaItem item : items) {
            if (item.hasMediaId()) {
                uris.add(getSongUri(item.getId()));
            } else if (item.getPath() != null && !item.isRemote()) {
                uris.add(getSharedFileUri(activity, item.getPath()));
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("audio/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    // ---------------------------------------------------------------- dialogs and navigation

    /**
     * Asks how to play: choice 1 adds the tracks to the queue and plays them, choice 2 replaces
     * the queue. shuffle only changes the title.
     */
    public static void showPlayChoiceDialog(Activity activity, boolean shuffle, final ChoiceListener listener) {
        // the browser's swipe play action (browser_swipe_play_action): 1 or 2 chooses without asking
        int action = Integer.valueOf(getPreferences(activity).getString("browser_swipe_play_action", "0"));
        if (action > 0) {
            listener.onChoice(action);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(shuffle ? R.string.play_shuffle : R.string.play_selection)
                .setItems(new CharSequence[] {activity.getString(R.string.swipe_add_play),
                        activity.getString(R.string.swipe_clear_play)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onChoice(which + 1);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Tells that the feature is part of the paid edition only. */
    public static void showFeatureUnavailable(Activity activity, String feature) {
        new AlertDialog.Builder(activity)
                .setTitle(feature)
                .setMessage(R.string.feature_for_plus_only)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void showPreferences(Activity activity) {
        activity.startActivity(new Intent().setClassName(activity,
                "com.selneria.jetaudio.preferences.jetAudioSettingsActivity_v2").putExtra("isLightTheme", ThemeUtils.isLightTheme()));
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /** Shows title, artist, album, duration and file of a library track. */
    public static void showTrackDetails(Activity activity, long id) {
        Cursor c = query(activity, getSongUri(id), new String[] {MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA}, null, null, null);
        if (c == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        if (c.moveToFirst()) {
            long seconds = c.getLong(3) / 1000;
            text.append(c.getString(0)).append('\n').append(c.getString(1)).append('\n').append(c.getString(2))
                    .append('\n').append(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60))
                    .append('\n').append(c.getString(4));
        }
        c.close();
        new AlertDialog.Builder(activity).setTitle(R.string.file_info).setMessage(text)
                .setPositiveButton(R.string.ok, null).show();
    }

    // ---------------------------------------------------------------- layout styles

    /*
     * A layout style (pref layout_style_preferences_*) is 0..4 or 20 for lists (20 the most
     * compact, then 0 .. 4 with bigger rows and art), 5..9 for grids of the first kind and 10..14
     * for grids of the second kind, with smaller columns as the number grows.
     */
    private static final int[] LIST_ROW_DP = {48, 56, 64, 72, 88};
    private static final int[] GRID_COLUMN_DP = {160, 136, 120, 104, 88};

    /** 0 for a list style, 1 and 2 for the two kinds of grid. */
    public static int getLayoutType(int style) {
        if (style >= 5 && style <= 9) return 1;
        if (style >= 10 && style <= 14) return 2;
        return 0;
    }

    /** Row layout of a style. */
    public static int getLayoutResource(int style) {
        int type = getLayoutType(style);
        return type == 1 ? R.layout.grid_item_common : type == 2 ? R.layout.grid_item_common2 : R.layout.track_list_item;
    }

    /** Row height of a list style, or column width of a grid style, in pixels; textSize 0..2. */
    public static int getItemHeight(Context context, int style, int textSize) {
        int dp;
        if (getLayoutType(style) != 0) {
            dp = GRID_COLUMN_DP[(style - 5) % 5];
        } else {
            dp = (style >= 0 && style < LIST_ROW_DP.length ? LIST_ROW_DP[style] : 40) + 4 * textSize;
        }
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Sizes in sp of the first, second and third text line and of the duration for the text size setting 0..2. */
    public static int[] getTextSizes(Context context, int textSize) {
        return new int[] {14 + 2 * textSize, 12 + 2 * textSize, 12 + 2 * textSize, 12 + 2 * textSize};
    }

    /** List styles from 1 on show a second text line. */
    public static boolean isMultiLineLayout(Context context, int style) {
        return getLayoutType(style) == 0 && style >= 1 && style < LIST_ROW_DP.length;
    }

    /** The compact list styles (0 and 20). */
    public static boolean isMiniLayout(Context context, int style) {
        return style == 0 || style == 20;
    }

    /** List styles fill the width with one column. */
    public static boolean isWideLayout(Context context, int style) {
        return getLayoutType(style) == 0;
    }

    /** Every style but the compact lists shows album art. */
    public static boolean isAlbumArtShown(Context context, int style) {
        return !isMiniLayout(context, style);
    }

    /** Grids get the bigger gaps unless the small grid margin is chosen. */
    public static boolean isGridMarginEnabled(Context context, int style) {
        return getLayoutType(style) != 0 && !getBooleanPref(context, "layout_style_grid_margin", false);
    }

    /** True when album art is switched off in the settings (albumart_display_options2 "0"). */
    public static boolean isAlbumArtDisabled() {
        return contextWrapper != null && "0".equals(getStringPref(contextWrapper, "albumart_display_options2", "1"));
    }

    /** True when the player blurs the art behind it (playbackwindow_background_blur_FLAG). */
    public static boolean isBlurEnabled() {
        return contextWrapper != null && getBooleanPref(contextWrapper, "playbackwindow_background_blur_FLAG", true);
    }

    // ---------------------------------------------------------------- menu and label texts

    private static final int THEME_ICON_DARK = 0xff202020;
    private static final int THEME_ICON_LIGHT = 0xffe0e0e0;

    public static CharSequence makeMenuItem(Context context, int textId, int iconId) {
        return makeMenuItem(context, context.getString(textId), iconId);
    }

    /** Text led by an icon, for menu and dialog entries. */
    public static CharSequence makeMenuItem(Context context, String text, int iconId) {
        return withIcon(context, text, context.getResources().getDrawable(iconId, null).mutate());
    }

    /** As makeMenuItem, with the icon drawn in color (a color swatch entry). */
    public static CharSequence makeColorIconLabel(Context context, String text, int iconId, int color) {
        Drawable icon = context.getResources().getDrawable(iconId, null).mutate();
        icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return withIcon(context, text, icon);
    }

    /**
     * Button text led by an icon tinted with tint (0: dark on a light theme, light otherwise);
     * bold sets the text in bold.
     */
    public static CharSequence makeIconText(Context context, boolean lightTheme, String text, Drawable icon, int tint,
                                            boolean bold) {
        Drawable d = icon.mutate();
        d.setColorFilter(tint != 0 ? tint : lightTheme ? THEME_ICON_DARK : THEME_ICON_LIGHT, PorterDuff.Mode.SRC_ATOP);
        SpannableString label = (SpannableString) withIcon(context, text, d);
        if (bold) {
            label.setSpan(new StyleSpan(Typeface.BOLD), 2, label.length(), 0);
        }
        return label;
    }

    private static CharSequence withIcon(Context context, String text, Drawable icon) {
        int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        icon.setBounds(0, 0, size, size);
        SpannableString label = new SpannableString("  " + text);
        label.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, 0);
        return label;
    }

    /** A tinted copy of the drawable; color 0 with themed takes the theme's icon color. */
    public static Drawable tintDrawable(Context context, Drawable drawable, int color, boolean themed) {
        Drawable d = drawable.mutate();
        if (color == 0 && themed) {
            color = isLightTheme ? THEME_ICON_DARK : THEME_ICON_LIGHT;
        }
        d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    /** Gives the menu's icons the theme's icon color. */
    public static void styleMenu(Context context, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                menu.getItem(i).setIcon(tintDrawable(context, icon, 0, true));
            }
        }
    }

    /**
     * The "share" sub menu of the player: audio file (22) and picture with audio file (23) for
     * local files only, picture (21), text only (20).
     */
    public static void populateAttachmentMenu(Activity activity, SubMenu menu, boolean isLocal) {
        menu.clear();
        menu.add(0, 22, 0, R.string.audiofile_attachment).setEnabled(isLocal);
        menu.add(0, 23, 0, R.string.albumart_audio_attachment).setEnabled(isLocal);
        menu.add(0, 21, 0, R.string.albumart_attachment);
        menu.add(0, 20, 0, R.string.nothing_attachment);
    }

    // ---------------------------------------------------------------- window and system UI

    /** Display auto-off mode 0 lets the screen turn off as usual; other modes keep it on. */
    public static void applyDisplayAutoOff(Window window, int mode) {
        if (mode != 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** With a lock-screen mode (not 0), the window shows over the lock screen. */
    public static void applyLockscreenMode(Window window, int mode) {
        if (mode != 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    public static void setFullScreen(Window window, boolean fullScreen) {
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Window background: 1 black, else transparent. */
    public static void setWindowBackground(Window window, int mode) {
        window.setBackgroundDrawable(new ColorDrawable(mode == 1 ? Color.BLACK : Color.TRANSPARENT));
    }

    public static boolean hasSystemUiFlag(Activity activity, int flag) {
        return (activity.getWindow().getDecorView().getSystemUiVisibility() & flag) != 0;
    }

    /** Sets (on) or clears one system UI flag of the activity's window. */
    public static void setSystemUiFlag(Activity activity, boolean on, int flag) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }

    /** Lets the lock-screen player show over the keyguard and turn the screen on. */
    public static void prepareLockScreen(Activity activity) {
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    // ---------------------------------------------------------------- texts

    /** Spoken form of a "n / total" queue position. */
    public static String describeTrackNumber(Context context, String position) {
        if (position == null) {
            return null;
        }
        String[] parts = position.split("/");
        return parts.length == 2 ? context.getString(R.string.jacc_track_number, parts[0].trim(), parts[1].trim())
                : position;
    }

    /** Spoken form of a time in ms (the sign is dropped). */
    public static String formatTimeDescription(Context context, int ms) {
        int seconds = Math.abs(ms) / 1000;
        return context.getString(R.string.jacc_time, seconds / 60, seconds % 60);
    }




    /** Text for a web search on the lyrics: title and artist of the current track. */
    public static String normalizeQuery(String charset) {
        String title = TextHelper.fixMojibakeTrimmed(getCurrentTitle(), charset);
        String artist = TextHelper.fixMojibakeTrimmed(getCurrentArtistName(), charset);
        return TextUtils.isEmpty(artist) ? title : artist + " " + title;
    }

    /** Both texts with the tag character set repaired. */
    public static String[] decodeNames(Context context, String first, String second, String charset) {
        return new String[] {TextHelper.fixMojibakeTrimmed(first, charset), TextHelper.fixMojibakeTrimmed(second, charset)};
    }

    /** Header of the current track's context menu: "title - artist", character set repaired. */
    public static CharSequence getContextMenuTitle(String charset) {
        String[] names = decodeNames(null, getCurrentTitle(), getCurrentArtistName(), charset);
        return TextUtils.isEmpty(names[1]) ? names[0] : names[0] + " - " + names[1];
    }

    // ---------------------------------------------------------------- custom album art and lyrics

    /** Key of a user picture for an item: its type prefix and id, safe as a file name. */
    public static String getAlbumArtKey(Context context, String itemId, String itemType) {
        return (itemType + itemId).replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * File of the user picture for a key; create makes its folder. It is the stored art file the
     * loaders read for that key (AlbumArtLoader: "album_<id>" is an album's picture).
     */
    public static File getAlbumArtFileByKey(Context context, String key, boolean create) {
        File file = AlbumArtLoader.getDownloadedArtFile(context, key);
        if (create) {
            file.getParentFile().mkdirs();
        }
        return file;
    }

    public static File getAlbumArtFile(Context context, String itemId, String itemType, boolean create) {
        return getAlbumArtFileByKey(context, getAlbumArtKey(context, itemId, itemType), create);
    }

    /** True when the user set a picture (an empty file means "no picture"). */
    public static boolean hasCustomCover(Context context, String itemId, String itemType) {
        return getAlbumArtFile(context, itemId, itemType, false).exists();
    }

    /** The user picture, null when there is none. */
    public static Bitmap loadCustomCover(Context context, String itemId, String itemType) {
        File file = getAlbumArtFile(context, itemId, itemType, false);
        return file.length() > 0 ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /** Tells the player and the lists that album art changed. */
    public static void notifyAlbumArtChanged(Context context) {
        Logger.sendBroadcast(context, new Intent("com.selneria.jetaudioplut.metachanged")
                .putExtra("forceUpdateBackground", true));
    }

    /** Lyrics from a .lrc or .txt file beside the audio file; null when there is none. */
    public static byte[] loadLyricsFile(String audioPath) {
        if (audioPath == null) {
            return null;
        }
        int dot = audioPath.lastIndexOf('.');
        String base = dot > audioPath.lastIndexOf('/') ? audioPath.substring(0, dot) : audioPath;
        for (String ext : new String[] {".lrc", ".txt"}) {
            File file = new File(base + ext);
            if (file.isFile()) {
                try {
                    return Files.readAllBytes(file.toPath());
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- analytics, busy state

    /**
     * Usage event named after a settings command; no analytics service is linked, so it goes to the log,
     * and the command goes to the open screens as the settings screen sends it.
     */
    public static void logEvent(Context context, String name) {
        Logger.log("EVENT: " + name);
        Logger.sendBroadcast(context, new Intent(JBasePreferencesFragment.ACTION_SETTINGS_CHANGE).putExtra("command", name));
    }

    public static void logEventWithParams(Context context, String name, String key1, int value1, String key2, int value2) {
        Logger.log("EVENT: " + name + " " + key1 + "=" + value1 + (key2 != null ? " " + key2 + "=" + value2 : ""));
        Intent intent = new Intent(JBasePreferencesFragment.ACTION_SETTINGS_CHANGE).putExtra("command", name).putExtra(key1, value1);
        if (key2 != null)
            intent.putExtra(key2, value2);
        Logger.sendBroadcast(context, intent);
    }

    /** A setting changed outside the settings screen: its command with one value. */
    public static void logSettingChange(Context context, String command, String key, int value) {
        logEventWithParams(context, command, key, value, null, 0);
    }

    /** A setting switched outside the settings screen: its command alone. */
    public static void logSettingToggle(Context context, String command) {
        logEvent(context, command);
    }

    /** Shows or hides the progress indicator in the activity's title bar. */
    public static void setBusyIndicator(Activity activity, boolean busy) {
        activity.setProgressBarIndeterminateVisibility(busy);
    }

    // ---------------------------------------------------------------- sound effects

    /*
     * Sound-effect settings are kept per output profile (pref "sfx_profile_current"): profile 0
     * uses the plain keys, which the playback service reads; profile n puts "sfx_profile<n>_"
     * before them.
     */

    public static String getPrefPrefix(Context context) {
        int profile = getIntPref(context, "sfx_profile_current", 0);
        return profile > 0 ? "sfx_profile" + profile + "_" : "";
    }

    private static String sfxKey(Context context, String name) {
        return getPrefPrefix(context) + name;
    }

    public static String profileKey(Context context) {
        return "sfx_profile_current";
    }

    public static String routeKey(Context context) {
        return "sfx_audio_route_current";
    }

    public static String routeNameKey(Context context) {
        return "sfx_audio_route_current_name";
    }

    public static String profileEnabledKey(Context context) {
        return "sfx_profile_auto_switch";
    }

    public static String profileNameKey(Context context) {
        return sfxKey(context, "sfx_profile_name");
    }

    public static String sfxDeviceKey(Context context) {
        return sfxKey(context, "sfx_device");
    }

    public static String sfxDeviceNameKey(Context context) {
        return sfxKey(context, "sfx_device_name");
    }

    public static String eqPresetKey(Context context) {
        return sfxKey(context, "EQ_Preset");
    }

    public static String eqGainKey(Context context) {
        return sfxKey(context, "EQ_Gain");
    }

    public static String eqEnabledKey(Context context) {
        return sfxKey(context, "EQ_Flag");
    }

    public static String eqBassKey(Context context) {
        return sfxKey(context, "EQ_Bass");
    }

    public static String eqTrebleKey(Context context) {
        return sfxKey(context, "EQ_Treble");
    }

    public static String eqBalanceKey(Context context) {
        return sfxKey(context, "EQ_Balance");
    }

    public static String eqLoudnessKey(Context context) {
        return sfxKey(context, "EQ_Loudness");
    }

    public static String eqBandFreqKey(Context context, int band) {
        return sfxKey(context, "EQ_Band" + band + "_Freq");
    }

    public static String eqBandGainKey(Context context, int band) {
        return sfxKey(context, "EQ_Band" + band + "_Gain");
    }

    /** Balance seek bar, stored + 100 (100 is the centre). */
    public static String getPanPreferenceKey(Context context) {
        return sfxKey(context, "pan_seekbar");
    }

    public static String onOffKey(Context context) {
        return sfxKey(context, "XTAL_Flag");
    }

    public static String depthKey(Context context) {
        return sfxKey(context, "XTAL_Depth");
    }

    public static String modeKey(Context context) {
        return sfxKey(context, "XTAL_Mode");
    }

    public static String getAm3dEnabledKey(Context context) {
        return sfxKey(context, "AM3D_Flag");
    }

    public static String getAm3dPresetKey(Context context) {
        return sfxKey(context, "AM3D_Preset");
    }

    public static String getUserPresetKey(Context context) {
        return sfxKey(context, "SFX_UserPreset");
    }

    /** The BGV window's on/off switch (a boolean); the engine's own "BGV_Flag" is an int parameter. */
    public static String getBgvOnKey(Context context) {
        return sfxKey(context, "BGV_OnOff");
    }

    public static String getBgvHearKey(Context context) {
        return sfxKey(context, "BGV_Hear");
    }

    public static String getBgvWideKey(Context context) {
        return sfxKey(context, "BGV_Wide");
    }

    public static String getBgvOutputKey(Context context) {
        return sfxKey(context, "BGV_Output");
    }

    public static String getBgvHeadphonePresetKey(Context context) {
        return sfxKey(context, "BGV_headphone_preset");
    }

    public static String getBgvSpeakerPresetKey(Context context) {
        return sfxKey(context, "BGV_speaker_preset");
    }

    public static String getBgvBluetoothPresetKey(Context context) {
        return sfxKey(context, "BGV_bluetooth_preset");
    }

    public static String getBgvHpFlagKey(Context context, int output) {
        return sfxKey(context, "BGV_HP_Flag" + output);
    }

    public static String getBgvHpModeKey(Context context, int output) {
        return sfxKey(context, "BGV_HP_Mode" + output);
    }

    /** Stores a parameter of an effect engine and hands it to the player. */
    public static void setSfxIntParam(Context context, String name, int value) {
        putIntPreference(context, sfxKey(context, name), value);
        if (service != null) {
            service.setAudioOption(name, value);
        }
    }

    public static void setSfxStringParam(Context context, String name, String value) {
        savePreference(context, sfxKey(context, name), value);
        if (service != null) {
            service.setAudioOption(name, value);
        }
    }

    /**
     * The 19 values of the sound-effect screen for user preset n (-1: the selected preset); a
     * preset never saved gives the default values.
     */
    public static int[] loadSfxValues(Context context, int preset) {
        if (preset < 0) {
            preset = Integer.parseInt(getStringPref(context, getUserPresetKey(context), "0"));
        }
        int[] values = new int[19];
        resetSfxValues(values);
        return readValues(context, "SFX_UserPreset_Values" + preset, values);
    }

    public static void saveUserPreset(Context context, int preset, int[] values) {
        savePreference(context, sfxKey(context, "SFX_UserPreset_Values" + preset), joinValues(values));
    }

    /** Default sound-effect values: every effect off, depths at the middle. */
    public static void resetSfxValues(int[] values) {
        Arrays.fill(values, 0);
        for (int i : new int[] {5, 7, 9, 14}) {
            if (i < values.length) values[i] = 50;
        }
    }

    /** The 10 AM3D values of preset n (-1: the selected preset). */
    public static int[] loadAm3dValues(Context context, int preset) {
        if (preset < 0) {
            preset = Integer.parseInt(getStringPref(context, getAm3dPresetKey(context), "0"));
        }
        int[] values = {0, 50, 0, 50, 0, 50, 0, 0, 0, 0};
        return readValues(context, "AM3D_Preset_Values" + preset, values);
    }

    public static void saveAm3dValues(Context context, int preset, int[] values) {
        savePreference(context, sfxKey(context, "AM3D_Preset_Values" + preset), joinValues(values));
    }

    private static int[] readValues(Context context, String name, int[] values) {
        String stored = getStringPref(context, sfxKey(context, name), null);
        if (stored != null) {
            String[] parts = stored.split(",");
            for (int i = 0; i < parts.length && i < values.length; i++) {
                values[i] = Integer.parseInt(parts[i]);
            }
        }
        return values;
    }

    private static String joinValues(int[] values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            text.append(i > 0 ? "," : "").append(values[i]);
        }
        return text.toString();
    }

    /** Tells the sound-effect screens to show the settings of the (new) profile. */
    public static void refreshSfxState(Context context) {
        Logger.sendBroadcast(context, new Intent("com.selneria.jetaudioplut.SFXSettingChanged"));
    }

    /** After a reset the profile is the first one again; its screens are told. */
    public static void resetProfileState(Context context) {
        Logger.sendBroadcast(context, new Intent("com.selneria.jetaudioplut.sfxProfileChanged")
                .putExtra("cur_profile", 0));
    }

    /** After a reset no output route is known; the route listeners are told. */
    public static void resetRouteState(Context context) {
        Logger.sendBroadcast(context, new Intent("com.selneria.jetaudioplut.audioRouteChanged"));
    }

    /** After a reset the effects go back to the built-in device: the output is opened again. */
    public static void resetSfxDevice(Context context) {
        if (service != null) {
            service.restartAudio(true);
        }
    }

    /** Tells system equalizer apps that the player no longer hands them its audio. */
    public static void clearExternalSfx(Context context) {
        context.sendBroadcast(new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION)
                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName())
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0));
    }

    /** Sends a settings command with one int value, as the settings screens do. */
    public static void sendIntBroadcast(Context context, String command, String name, int value) {
        Logger.sendBroadcast(context, new Intent("com.selneria.jetaudioplut.settingsChange")
                .putExtra("command", command).putExtra(name, value));
    }

    /** Keeps the screen on while the tag editor saves. */
    public static void setSaving(Activity activity, boolean saving) {
        if (saving) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // ---------------------------------------------------------------- labels of the settings lists

    private static String[] getArray(Context context, int arrayId) {
        return context.getResources().getStringArray(arrayId);
    }

    public static String[] getAccentColorLabels(Context context) {
        return getArray(context, R.array.browser_accent_color_entries);
    }


    /** Accent colour names, each after a swatch of its colour. */
    public static CharSequence[] getAccentColorEntries(Context context, String[] labels) {
        CharSequence[] entries = new CharSequence[labels.length];
        for (int i = 0; i < labels.length; i++) {
            entries[i] = i < ColorUtils.accentColors.length
                    ? makeColorIconLabel(context, labels[i], R.drawable.ic_menu_theme_black, ColorUtils.accentColors[i][0][0])
                    : makeMenuItem(context, labels[i], R.drawable.ic_menu_theme_auto);
        }
        return entries;
    }

    public static String[] getLayoutThemeLabels(Context context) {
        return getArray(context, R.array.layout_theme_preference_entries3);
    }

    public static CharSequence[] getLayoutThemeEntries(Context context, String[] labels) {
        return withIcons(context, labels, R.drawable.ic_menu_theme);
    }

    public static String[] getPlayerBackgroundLabels(Context context) {
        return getArray(context, R.array.playbackwindow_background_preference_entries2);
    }

    public static CharSequence[] getPlayerBackgroundEntries(Context context, String[] labels) {
        return withIcons(context, labels, R.drawable.ic_menu_background_mode);
    }

    private static CharSequence[] withIcons(Context context, String[] labels, int iconId) {
        CharSequence[] entries = new CharSequence[labels.length];
        for (int i = 0; i < labels.length; i++) {
            entries[i] = makeMenuItem(context, labels[i], iconId);
        }
        return entries;
    }

    /** Album-art display modes of the player and the lock screen. */
    public static String[] getAlbumArtModeChoices(Context context) {
        return getArray(context, R.array.albumart_mode_for_lockscreen_entries);
    }

    /** Album-art display options of the player background, the notification and the widgets. */
    public static String[] getPlayerAlbumartModeLabels(Context context) {
        return getArray(context, R.array.albumart_display_options_entries);
    }

    public static String[] getBackgroundPictureLabels(Context context) {
        return getArray(context, R.array.lockscreen_background_picture_preference_entries);
    }

    public static String[] getDisplayAutoOffLabels(Context context) {
        return getArray(context, R.array.display_autooff_mode_entries);
    }

    public static String[] getGaplessLabels(Context context) {
        return getArray(context, R.array.gapless_mode_entries);
    }

    /** The player's auto-change modes 0..4: off, every track, every 15 / 30 / 60 s. */
    public static String[] getAutoChangeEntries(Context context) {
        String every = context.getString(R.string.visualization_auto_change_mode_entry_2);
        return new String[] {getArray(context, R.array.vis_autochange_entries)[0],
                context.getString(R.string.visualization_auto_change_mode_entry_1),
                String.format(every, 15), String.format(every, 30), String.format(every, 60)};
    }

    public static String[] getScreenModeEntries(Context context) {
        return getArray(context, R.array.vis_screen_mode_entries);
    }

    /**
     * What selecting an item does, by choice: ask each time, albums, albums and songs (artists
     * only), songs. The array starts with songs and albums, the labels of the item menus.
     */
    public static String[] getSelectActionLabels(Context context, boolean artistOptions) {
        String[] labels = getArray(context, R.array.show_when_selected_entries);
        return artistOptions ? new String[] {labels[3], labels[1], labels[2], labels[0]}
                : new String[] {labels[3], labels[1], labels[0]};
    }

    /**
     * Where the favourite button goes: with buttonChoices off / instead of previous / shuffle /
     * repeat (the player), else only off / on (the lists).
     */
    public static String[] getFavoriteChoices(Context context, boolean buttonChoices, boolean unused) {
        return getArray(context, buttonChoices ? R.array.favorite_button_entries : R.array.favorite_show_entries);
    }

    /** Labels of the layout styles items (the array lists them in the same order). */
    public static String[] getLayoutStyleLabels(Context context, int arrayId, ArrayList<Integer> items) {
        String[] labels = getArray(context, arrayId);
        String[] result = new String[items.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = i < labels.length ? labels[i] : String.valueOf(items.get(i));
        }
        return result;
    }

    /** Layout style labels led by a list or grid icon. */
    public static CharSequence[] makeLayoutStyleEntries(Context context, String[] labels, ArrayList<Integer> items) {
        CharSequence[] entries = new CharSequence[labels.length];
        for (int i = 0; i < labels.length; i++) {
            entries[i] = makeMenuItem(context, labels[i],
                    getLayoutType(items.get(i)) == 0 ? R.drawable.ic_menu_track : R.drawable.ic_menu_layout_grid1);
        }
        return entries;
    }

    // ---------------------------------------------------------------- playlists

    /*
     * MediaStore playlists (PlaylistIds.isMediaStorePlaylist) live in the media library, the app's
     * own playlist files are kept by PlaylistUtils, and the built-in lists come from the library
     * (recently added, podcasts) or from the app's play statistics (recently played, most played,
     * favorites).
     */

    private static Uri membersUri(long playlistId) {
        return MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
    }







    public static void addToPlaylist(Context context, long playlistId, ArrayList<MediaItem> items, boolean addToTop) {
        addToPlaylist(context, playlistId, items, addToTop, false, true, true);
    }

    public static void addToPlaylist(Context context, long playlistId, long[] ids, boolean addToTop) {
        addToPlaylist(context, playlistId, idsToItems(ids), addToTop, false, true, true);
    }

    public static void addToPlaylist(Context context, long playlistId, long[] ids, boolean addToTop,
                                     boolean checkForDups, boolean updateUi, boolean showToast) {
        addToPlaylist(context, playlistId, idsToItems(ids), addToTop, checkForDups, updateUi, showToast);
    }

    /**
     * Adds the items to a playlist, at its end or (addToTop, MediaStore playlists) at its start;
     * checkForDups skips items already in it; showToast tells how many were added.
     */
    public static void addToPlaylist(Context context, long playlistId, ArrayList<MediaItem> items, boolean addToTop,
                                     boolean checkForDups, boolean updateUi, boolean showToast) {
        if (items == null || items.isEmpty()) {
            return;
        }
        int added = PlaylistIds.isFilePlaylist(playlistId)
                ? PlaylistUtils.addItems(context, playlistId, items, checkForDups, updateUi)
                : addMembers(context, playlistId, items, addToTop, checkForDups);
        if (showToast) {
            Toast.makeText(context, context.getResources().getQuantityString(R.plurals.NNNtrackstoplaylist, added, added),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static int addMembers(Context context, long playlistId, ArrayList<MediaItem> items, boolean addToTop,
                                  boolean checkForDups) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = membersUri(playlistId);
        ArrayList<long[]> members = new ArrayList<long[]>();
        HashSet<Long> present = new HashSet<Long>();
        Cursor c = query(context, uri, new String[] {MediaStore.Audio.Playlists.Members._ID,
                MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        int nextOrder = 0;
        if (c != null) {
            while (c.moveToNext()) {
                members.add(new long[] {c.getLong(0), c.getLong(2)});
                present.add(c.getLong(1));
                nextOrder = Math.max(nextOrder, c.getInt(2) + 1);
            }
            c.close();
        }
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        for (MediaItem item : items) {
            if (!item.hasMediaId() || (checkForDups && !present.add(item.getId()))) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, item.getId());
            rows.add(values);
        }
        if (addToTop) {
            // the new tracks take orders 0..n-1 and the existing ones move down behind them
            for (long[] member : members) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, member[1] + rows.size());
                resolver.update(uri, values, MediaStore.Audio.Playlists.Members._ID + "=?",
                        new String[] {String.valueOf(member[0])});
            }
            nextOrder = 0;
        }
        for (ContentValues values : rows) {
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, nextOrder++);
        }
        return resolver.bulkInsert(uri, rows.toArray(new ContentValues[rows.size()]));
    }

    private static ArrayList<MediaItem> idsToItems(long[] ids) {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        for (long id : ids) {
            items.add(new MediaItem(id));
        }
        return items;
    }

    public static String getPlaylistName(Context context, long playlistId) {
        if (PlaylistIds.isFilePlaylist(playlistId)) {
            PlaylistIds playlist = PlaylistUtils.getPlaylist(context, playlistId);
            return playlist != null ? playlist.name : null;
        }
        Cursor c = query(context, ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId),
                new String[] {MediaStore.Audio.Playlists.NAME}, null, null, null);
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * The tracks of a playlist or a built-in list (sorted: in the order the list shows them, else
     * in the order they are stored).
     */
    public static ArrayList<MediaItem> getPlaylistItems(Context context, long playlistId, boolean sorted) {
        if (PlaylistIds.isFilePlaylist(playlistId)) {
            return PlaylistUtils.loadPlaylistItems(context, playlistId);
        }
        if (PlaylistIds.isMediaStorePlaylist(playlistId)) {
            return tracksFromCursor(queryPlaylistMembers(context, new String[] {MediaStore.Audio.Playlists.Members.AUDIO_ID,
                    MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE}, playlistId, true));
        }
        if (playlistId == -1) {
            return tracksFromCursor(query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS,
                    MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + getPodcastFilterClause(context), null,
                    MediaStore.Audio.Media.DATE_ADDED + " DESC"));
        }
        if (playlistId == -4) {
            return MediaPlaybackService.getQueue(context);
        }
        if (playlistId == -3) {
            return tracksFromCursor(query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS,
                    MediaStore.Audio.Media.IS_PODCAST + "=1", null, sorted ? MediaStore.Audio.Media.TITLE_KEY : null));
        }
        String field = playlistId == -10 ? JMediaContentProvider.CATEGORY_PLAY_TIME
                : playlistId == -11 ? JMediaContentProvider.CATEGORY_PLAY_COUNT
                : playlistId == -12 ? JMediaContentProvider.CATEGORY_RATING : null;
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        if (field == null) {
            return items;
        }
        // recently / most played: only songs played within the weeks set in WeekSelectorDialog (0: all)
        int weeks = playlistId == -12 ? 0 : getIntPref(context, playlistId == -10 ? "numweeks_recently_played" : "numweeks_most_played", playlistId == -10 ? 2 : 0);
        String since = String.valueOf(System.currentTimeMillis() / 1000 - weeks * 7L * 24 * 3600);
        Cursor c = query(context, JMediaContentProvider.contentUri, new String[] {JMediaContentProvider.CATEGORY_MEDIA_ID,
                JMediaContentProvider.CATEGORY_PATH, JMediaContentProvider.CATEGORY_NAME},
                field + ">0" + (weeks > 0 ? " AND " + JMediaContentProvider.CATEGORY_PLAY_TIME + ">?" : ""),
                weeks > 0 ? new String[] {since} : null, (playlistId == -12 ? JMediaContentProvider.CATEGORY_RATE_TIME : field) + " DESC");
        if (c != null) {
            while (c.moveToNext()) {
                items.add(new MediaItem(c.getLong(0), c.getString(1), c.getString(2)));
            }
            c.close();
        }
        return items;
    }

    /** Removes the items from a playlist. */
    public static void removeFromPlaylist(Context context, long playlistId, MediaItem[] items) {
        if (PlaylistIds.isFilePlaylist(playlistId)) {
            ArrayList<MediaItem> stored = PlaylistUtils.loadPlaylistItems(context, playlistId);
            ArrayList<Integer> positions = new ArrayList<Integer>();
            for (int i = 0; i < stored.size(); i++) {
                for (MediaItem item : items) {
                    if (stored.get(i).isSameItem(item)) {
                        positions.add(i);
                        break;
                    }
                }
            }
            int[] result = new int[positions.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = positions.get(i);
            }
            PlaylistUtils.removeItems(context, playlistId, result, true);
            return;
        }
        for (MediaItem item : items) {
            context.getContentResolver().delete(membersUri(playlistId),
                    MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[] {String.valueOf(item.getId())});
        }
    }

    /** Empties a playlist. */
    public static void clearPlaylist(Context context, long playlistId, boolean updateUi) {
        if (PlaylistIds.isFilePlaylist(playlistId)) {
            PlaylistUtils.clearPlaylist(context, playlistId, updateUi);
            return;
        }
        context.getContentResolver().delete(membersUri(playlistId), null, null);
        if (updateUi) {
            notifyPlaylistChanged(context);
        }
    }

    /** Id of the MediaStore playlist of that name, -1 when there is none. */
    public static long findPlaylistId(Context context, String name) {
        Cursor c = query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Playlists._ID},
                MediaStore.Audio.Playlists.NAME + "=?", new String[] {name}, null);
        try {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * The MediaStore playlist of that name, made when there is none; with clearExisting an existing
     * one is emptied first. Null when it could not be made.
     */
    public static Uri createPlaylist(Context context, String name, boolean clearExisting) {
        long id = findPlaylistId(context, name);
        if (id >= 0) {
            if (clearExisting) {
                context.getContentResolver().delete(membersUri(id), null, null);
            }
            return ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        try {
            return context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            return null;
        }
    }


    /** Cursor over the members of a MediaStore playlist; sorted gives the playlist's order. */
    public static Cursor queryPlaylistMembers(Context context, String[] projection, long playlistId, boolean sorted) {
        if (!PlaylistIds.isMediaStorePlaylist(playlistId)) {
            // built-in lists and the app's own playlists are not in the media store: their tracks in the same columns
            MatrixCursor c = new MatrixCursor(projection);
            for (MediaItem item : getPlaylistItems(context, playlistId, sorted)) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String col = projection[i];
                    row[i] = col.equals("_id") || col.equals("audio_id") ? (Object) item.getId() : col.equals("_data") ? item.getPath()
                            : col.equals("title") || col.equals("_display_name") ? item.getName() : null;
                }
                c.addRow(row);
            }
            return c;
        }
        return query(context, membersUri(playlistId), projection, null, null,
                sorted ? MediaStore.Audio.Playlists.Members.PLAY_ORDER : null);
    }




    /** Stamps a MediaStore playlist as modified now (other lists keep no such date). */
    public static void markPlaylistModified(Context context, long playlistId) {
        if (!PlaylistIds.isMediaStorePlaylist(playlistId)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        try {
            context.getContentResolver().update(
                    ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId), values, null, null);
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /** Makes the playlist lists reload. */
    public static void notifyPlaylistChanged(Context context) {
        context.getContentResolver().notifyChange(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null);
    }

    /** Makes the views of one playlist reload, its picture included. */
    public static void refreshPlaylistArt(Context context, long playlistId) {
        context.getContentResolver().notifyChange(
                ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId), null);
    }

    /** Opens the track list of a playlist or built-in list. */
    public static void openPlaylist(Activity activity, int playlistId) {
        String key = playlistId == -4 ? "nowplaying" : playlistId == -3 ? "podcasts" : playlistId == -1 ? "recentlyadded"
                : playlistId == -10 ? "recentlyplayed" : playlistId == -11 ? "mostplayed"
                : playlistId == -12 ? "favorites" : String.valueOf(playlistId);
        activity.startActivity(new Intent(Intent.ACTION_PICK).setClassName(activity,
                "com.selneria.jetaudio.TrackBrowserActivity").putExtra("playlist", key));
    }


    /**
     * Takes tracks out of a list kept by the play statistics: 0 recently played, 1 most played,
     * 2 favorites.
     */
    public static void updateSpecialList(Context context, int listId, MediaItem[] items) {
        if (listId == 0) {
            JMediaContentProvider.resetPlayTimes(context, items);
        } else if (listId == 1) {
            JMediaContentProvider.resetPlayCounts(context, items);
        } else if (listId == 2) {
            JMediaContentProvider.resetRatings(context, items);
        }
    }

    // ---------------------------------------------------------------- folders

    private static final String[] FILE_COLUMNS = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.COMPOSER};

    private static void collectAudioFiles(File folder, boolean recursive, ArrayList<File> files) {
        File[] list = folder.listFiles();
        if (list == null) {
            return;
        }
        for (File file : list) {
            if (file.isDirectory()) {
                if (recursive && !file.isHidden()) {
                    collectAudioFiles(file, true, files);
                }
            } else if (FileTypeUtil.getMediaType(file.getName()) == 1) {
                files.add(file);
            }
        }
    }

    /**
     * Song entries of a folder (recursive: with its sub folders), with what the library knows of
     * each file, keeping those whose name or title contains filter, sorted by sortMode (2 name,
     * 3 extension, 0 date, 1 size, 10 title, 11 artist and title, 12 artist and album, 14
     * duration, 15 date added, 16 artist and year, 17 year; -1 unsorted), descending with
     * sortOrder 1. filesOnly is what the folder browser asks for: folders are listed by itself.
     */
    public static ArrayList<BrowserEntry> listFileEntries(Context context, File folder, boolean filesOnly, final int sortMode,
                                                          final int sortOrder, String filter, boolean recursive) {
        ArrayList<File> files = new ArrayList<File>();
        collectAudioFiles(folder, recursive, files);
        HashMap<String, BrowserEntry> known = new HashMap<String, BrowserEntry>();
        final HashMap<BrowserEntry, Integer> years = new HashMap<BrowserEntry, Integer>();
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, FILE_COLUMNS,
                MediaStore.Audio.Media.DATA + " LIKE ?", new String[] {folder.getAbsolutePath() + "/%"}, null);
        if (c != null) {
            while (c.moveToNext()) {
                String path = c.getString(0);
                BrowserEntry entry = new BrowserEntry(new File(path).getName(), c.getString(3), path, false);
                entry.id = c.getLong(1);
                entry.title = c.getString(2);
                entry.album = c.getString(4);
                entry.albumId = c.getLong(5);
                entry.artistId = c.getLong(6);
                entry.duration = c.getLong(7);
                entry.size = c.getLong(8);
                entry.dateAdded = c.getLong(9);
                entry.composer = c.getString(12);
                years.put(entry, c.getInt(11));
                known.put(path, entry);
            }
            c.close();
        }
        ArrayList<BrowserEntry> entries = new ArrayList<BrowserEntry>();
        for (File file : files) {
            BrowserEntry entry = known.get(file.getAbsolutePath());
            if (entry == null) {
                entry = new BrowserEntry(file.getName(), null, file.getAbsolutePath(), false);
                entry.size = file.length();
                entry.dateAdded = file.lastModified() / 1000;
            }
            if (TextUtils.isEmpty(filter) || entry.getName().toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()))
                    || (entry.title != null && entry.title.toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault())))) {
                entries.add(entry);
            }
        }
        if (sortMode >= 0) {
            final Collator collator = getCollator();
            Collections.sort(entries, new Comparator<BrowserEntry>() {
                @Override
                public int compare(BrowserEntry a, BrowserEntry b) {
                    int r;
                    switch (sortMode) {
                        case 0: r = Long.compare(a.getFile().lastModified(), b.getFile().lastModified()); break;
                        case 1: r = Long.compare(a.getFile().length(), b.getFile().length()); break;
                        case 3: r = collator.compare(a.getFileExt(), b.getFileExt()); break;
                        case 10: r = collator.compare(a.getTitle(), b.getTitle()); break;
                        case 11: r = compareText(collator, a.getArtist(), b.getArtist(), a.getTitle(), b.getTitle()); break;
                        case 12: r = compareText(collator, a.getArtist(), b.getArtist(), a.getAlbum(), b.getAlbum()); break;
                        case 14: r = Long.compare(a.getDuration(), b.getDuration()); break;
                        case 15: r = Long.compare(a.getDateAdded(), b.getDateAdded()); break;
                        case 16: r = compareText(collator, a.getArtist(), b.getArtist(), null, null); break;
                        case 17: r = 0; break;
                        default: r = 0; break;
                    }
                    if (sortMode == 16 || sortMode == 17) {
                        Integer ya = years.get(a);
                        Integer yb = years.get(b);
                        r = r != 0 ? r : Integer.compare(ya != null ? ya : 0, yb != null ? yb : 0);
                    }
                    if (r == 0) {
                        r = collator.compare(a.getName(), b.getName());
                    }
                    return sortOrder == 1 ? -r : r;
                }
            });
        }
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).trackNumber = i;
        }
        return entries;
    }

    private static int compareText(Collator collator, String a1, String b1, String a2, String b2) {
        int r = collator.compare(a1 != null ? a1 : "", b1 != null ? b1 : "");
        return r != 0 || a2 == null ? r : collator.compare(a2, b2 != null ? b2 : "");
    }

    /** The songs of a folder (recursive: with its sub folders), sorted as in listFileEntries. */
    public static ArrayList<MediaItem> getSongsInFolder(Context context, File folder, boolean recursive, int sortMode,
                                                        int sortOrder) {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        for (BrowserEntry entry : listFileEntries(context, folder, true, sortMode, sortOrder, null, recursive)) {
            items.add(new MediaItem(entry));
        }
        return items;
    }

    /** Number of songs in a folder (recursive: with its sub folders). */
    public static int countSongs(Context context, File folder, boolean recursive) {
        ArrayList<File> files = new ArrayList<File>();
        collectAudioFiles(folder, recursive, files);
        return files.size();
    }

    /**
     * Track summary of a folder: its songs (with their library ids, album ids and paths; the sub
     * folders' too when recursive), their total length, and its sub folder count. Ids, album ids
     * and paths are always filled in, whatever the caller asks for.
     */
    public static PlaylistIds scanFolder(Context context, File folder, boolean recursive, boolean withIds,
                                         boolean withAlbumIds, boolean withPaths, boolean quick) {
        ArrayList<BrowserEntry> entries = listFileEntries(context, folder, true, -1, 0, null, recursive);
        long[] ids = new long[entries.size()];
        long[] albumIds = new long[entries.size()];
        String[] paths = new String[entries.size()];
        long length = 0;
        for (int i = 0; i < ids.length; i++) {
            BrowserEntry entry = entries.get(i);
            ids[i] = entry.getId();
            albumIds[i] = entry.getAlbumId();
            paths[i] = entry.getPath();
            length += entry.getDuration();
        }
        PlaylistIds summary = new PlaylistIds(ids, albumIds, paths);
        summary.totalLength = length;
        File[] list = folder.listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.isDirectory() && !file.isHidden()) {
                    summary.folderCount++;
                }
            }
        }
        return summary;
    }


    /**
     * The folders music is browsed from: the one chosen in the settings, and (all, or when none
     * is chosen) the Music folders of the storage volumes.
     */
    public static String[] getMusicFolders(Context context, boolean all) {
        ArrayList<String> folders = new ArrayList<String>();
        String root = getStringPref(context, "root_music_folder", "");
        if (!TextUtils.isEmpty(root)) {
            folders.add(root);
        }
        if (all || folders.isEmpty()) {
            for (String volume : FileDeleter.getStorageRoots(context)) {
                String music = volume + "/" + Environment.DIRECTORY_MUSIC;
                if (new File(music).isDirectory() && !folders.contains(music)) {
                    folders.add(music);
                }
            }
        }
        return folders.toArray(new String[folders.size()]);
    }

    // ---------------------------------------------------------------- preferences

    /** Name of the app's settings file, the one the settings screens write. */
    public static String getPrefsName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    /** The sound-effect settings share the app's settings file. */
    public static String getSfxPrefsName(Context context) {
        return getPrefsName(context);
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
    }

    public static int getIntPref(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static String getStringPref(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static void putIntPreference(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    /** A sound-effect setting of the current effect profile (stored under the profile's prefix). */
    public static void putBoolSetting(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(getPrefPrefix(context) + key, value).commit();
    }

    public static void putIntSetting(Context context, String key, int value) {
        putIntPreference(context, getPrefPrefix(context) + key, value);
    }

    public static void savePreference(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    /** A seek-bar setting; values kept as text by older versions are read as numbers too. */
    public static int getSeekBarValue(SharedPreferences prefs, String key) {
        try {
            return prefs.getInt(key, 0);
        } catch (ClassCastException e) {
            return Integer.parseInt(prefs.getString(key, "0"));
        }
    }

    /** Visualizer latency in ms for the output device key; 50 ms as the latency dialog defaults. */
    public static int getLatency(SharedPreferences prefs, String key) {
        return prefs.getInt(key, 50);
    }

    /** Tells the open screens that a setting changed, the way the settings screens do. */
    public static void notifyPreferenceChanged(Context context, String key) {
        Logger.sendBroadcast(context, new Intent("com.selneria.jetaudioplut.settingsChange").putExtra("command", key));
    }

    /** Clears every setting and tells the service and the screens. */
    public static void resetAllSettings(Context context) {
        getPreferences(context).edit().clear().commit();
        notifyPreferenceChanged(context, "ResetAllSettings");
    }
}
