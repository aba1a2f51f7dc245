// Stand-in for Android's media provider (authority "media") under Robolectric: SQLite tables filled by scanning a folder with jaudiotagger.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves content://media/<volume>/audio/{media[/#[/albumart]], albums[/#], artists[/#], genres[/#[/members]],
 * playlists[/#[/members[/#]]], albumart/#} with MediaStore's column names. Albums, artists and genre members
 * are views over the audio table; audio, genres, playlists and playlist members take inserts, updates and deletes.
 */
public class MediaStoreStandIn extends ContentProvider {
    static final Logger TAG_LOG = Logger.getLogger("org.jaudiotagger");

    private static final String AUDIO_COLUMNS = "_data TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT,"
            + " title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT,"
            + " album_id INTEGER, album_key TEXT, album_artist TEXT, composer TEXT, genre TEXT, genre_id INTEGER,"
            + " track INTEGER, year INTEGER, duration INTEGER, date_added INTEGER, date_modified INTEGER,"
            + " is_music INTEGER DEFAULT 1, is_podcast INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0,"
            + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, bookmark INTEGER, album_art TEXT,"
            + " compilation INTEGER DEFAULT 0";

    /** kind (third path segment) -> table read, table written, default sort */
    private static final Map<String, String[]> KINDS = new HashMap<>();
    static {
        KINDS.put("media", new String[] {"audio", "audio", "title_key"});
        KINDS.put("albums", new String[] {"albums", null, "album_key"});
        KINDS.put("artists", new String[] {"artists", null, "artist_key"});
        KINDS.put("genres", new String[] {"genres", "genres", "name"});
        KINDS.put("playlists", new String[] {"playlists", "playlists", "name"});
    }

    private SQLiteDatabase db;

    /** Registers a new stand-in as the "media" provider and fills it from the audio files under folder. */
    public static MediaStoreStandIn install(Context context, File folder) {
        MediaStoreStandIn provider = new MediaStoreStandIn();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        info.exported = true;
        provider.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
        provider.scan(folder);
        // The system's scanner: a scan request for a file or folder (re)reads its files and tells the observers.
        IntentFilter scanRequests = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanRequests.addDataScheme("file");
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                provider.scanRequest(new File(intent.getData().getPath()));
            }
        }, scanRequests, Context.RECEIVER_EXPORTED);
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder memberColumns = new StringBuilder();
        for (String def : AUDIO_COLUMNS.split(",")) {
            String col = def.trim().split(" ")[0];
            memberColumns.append(", a.").append(col).append(" AS ").append(col);
        }
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + AUDIO_COLUMNS + ")");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        // Here numsongs_by_artist always equals numsongs, and both views count only rows with
        // is_music=1.
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, album_key, artist, artist_id,"
                + " artist_key, count(*) AS numsongs, count(*) AS numsongs_by_artist, min(year) AS minyear,"
                + " max(year) AS maxyear, min(year) AS first_year, max(year) AS last_year, max(album_art) AS album_art"
                + " FROM audio WHERE is_music=1 GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                + " count(DISTINCT album_id) AS number_of_albums, count(*) AS number_of_tracks"
                + " FROM audio WHERE is_music=1 GROUP BY artist_id");
        db.execSQL("CREATE VIEW genre_members AS SELECT *, _id AS audio_id FROM audio");
        db.execSQL("CREATE VIEW playlist_members_audio AS SELECT m._id AS _id, m.playlist_id AS playlist_id,"
                + " m.audio_id AS audio_id, m.play_order AS play_order" + memberColumns
                + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
        return true;
    }

    /**
     * The system's media scanner connection (a shadow, named in @Config(shadows)): scanFile scans each path into the
     * installed stand-in on the main looper, then calls the client back with the path's row URI (null if none).
     */
    @Implements(MediaScannerConnection.class)
    public static class Scanner extends ShadowMediaScannerConnection {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback); // still recorded
            ContentProvider store = ShadowContentResolver.getProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            // The scan and the callbacks wait until the main looper runs this posted task, so a
            // test sees neither before the looper has run.
            new Handler(Looper.getMainLooper()).post(() -> {
                for (String path : paths) {
                    Uri uri = store instanceof MediaStoreStandIn ? ((MediaStoreStandIn) store).scanRequest(new File(path)) : null;
                    if (callback != null) {
                        callback.onScanCompleted(path, uri);
                    }
                }
            });
        }
    }

    /** A scan request for path (file or folder): scans it, tells the observers and returns path's row URI or null. */
    Uri scanRequest(File path) {
        scan(path);
        getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        long id = rowId(path);
        return id == 0 ? null : ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    private long rowId(File f) {
        return DatabaseUtils.longForQuery(db, "SELECT coalesce(max(_id), 0) FROM audio WHERE _data=?",
                new String[] {f.getAbsolutePath()});
    }

    /** Reads the tags of every readable audio file under folder (or the file itself), sorted by path, into its row. */
    public void scan(File folder) {
        TAG_LOG.setLevel(Level.OFF);
        List<File> files = new ArrayList<>();
        collect(folder, files);
        if (folder.isFile()) {
            files.add(folder);
        }
        for (File f : files) {
            AudioFile af;
            try {
                af = AudioFileIO.read(f);
            } catch (Exception e) {
                continue;
            }
            Tag tag = af.getTag();
            String name = f.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            String title = field(tag, FieldKey.TITLE, name.substring(0, name.lastIndexOf('.')));
            String artist = field(tag, FieldKey.ARTIST, MediaStore.UNKNOWN_STRING);
            String album = field(tag, FieldKey.ALBUM, f.getParentFile().getName());
            String genre = field(tag, FieldKey.GENRE, null);
            ContentValues v = new ContentValues();
            v.put("_data", f.getAbsolutePath());
            v.put("_display_name", name);
            v.put("_size", f.length());
            v.put("mime_type", "audio/" + (ext.equals("mp3") ? "mpeg" : ext.equals("wav") ? "x-wav" : ext.equals("m4a") ? "mp4" : ext));
            v.put("title", title);
            v.put("title_key", key(title));
            v.put("artist", artist);
            v.put("artist_id", nameId("artist_id", "artist", artist));
            v.put("artist_key", key(artist));
            v.put("album", album);
            v.put("album_id", nameId("album_id", "album", album));
            v.put("album_key", key(album));
            v.put("album_artist", field(tag, FieldKey.ALBUM_ARTIST, null));
            v.put("composer", field(tag, FieldKey.COMPOSER, null));
            Integer track = number(field(tag, FieldKey.TRACK, null)), disc = number(field(tag, FieldKey.DISC_NO, null));
            v.put("track", disc == null ? track : Integer.valueOf(disc * 1000 + (track == null ? 0 : track % 1000)));
            String compilation = field(tag, FieldKey.IS_COMPILATION, "0");
            v.put("compilation", compilation.equals("1") || compilation.equalsIgnoreCase("true") ? 1 : 0);
            v.put("year", number(field(tag, FieldKey.YEAR, null)));
            int duration = (int) Math.round(af.getAudioHeader().getPreciseTrackLength() * 1000);
            v.put("duration", duration);
            v.put("date_modified", f.lastModified() / 1000);
            v.put("genre", genre);
            v.put("genre_id", genre == null ? null : genreId(genre));
            v.putNull("album_art");
            long id = rowId(f);
            if (id == 0) {
                v.put("date_added", f.lastModified() / 1000);
                id = db.insert("audio", null, v);
            } else {
                db.update("audio", v, "_id=?", new String[] {String.valueOf(id)});
            }
            Artwork art = tag == null ? null : tag.getFirstArtwork();
            if (art != null && art.getBinaryData() != null) {
                File out = new File(getContext().getCacheDir(), "media-art/" + id);
                out.getParentFile().mkdirs();
                try (FileOutputStream os = new FileOutputStream(out)) {
                    os.write(art.getBinaryData());
                    db.execSQL("UPDATE audio SET album_art = ? WHERE _id = ?", new Object[] {out.getPath(), id});
                    artStream(Uri.parse("content://media/external/audio/albumart/" + v.getAsLong("album_id")));
                    artStream(Uri.parse("content://media/external/audio/media/" + id + "/albumart"));
                } catch (IOException e) {
                    // no art then
                }
            }
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getContext(), Uri.fromFile(f)), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getContext(),
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)), info);
        }
    }

    private static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory()) {
                collect(f, out);
            } else if (f.getName().lastIndexOf('.') > 0) {
                out.add(f);
            }
        }
    }

    private static String field(Tag tag, FieldKey key, String dflt) {
        String s = null;
        try {
            s = tag == null ? null : tag.getFirst(key);
        } catch (RuntimeException e) {
            // field not supported by this format
        }
        return s == null || s.trim().isEmpty() ? dflt : s.trim();
    }

    private static Integer number(String s) {
        int n = 0, i = 0;
        while (s != null && i < s.length() && Character.isDigit(s.charAt(i))) {
            n = n * 10 + s.charAt(i++) - '0';
        }
        return i == 0 ? null : n;
    }

    private static String key(String s) {
        // A key here is only the lower-cased name, unlike MediaStore.Audio.keyFor, which also
        // drops leading articles and punctuation, so sorting by title_key, artist_key or album_key
        // can order rows differently than on a device.
        return s.toLowerCase(Locale.ROOT);
    }

    /** The id that rows named name already have in idColumn, or for a new name the highest id + 1. */
    private long nameId(String idColumn, String nameColumn, String name) {
        long id = DatabaseUtils.longForQuery(db, "SELECT coalesce(max(" + idColumn + "), 0) FROM audio WHERE "
                + nameColumn + " = ?", new String[] {name});
        return id != 0 ? id : DatabaseUtils.longForQuery(db, "SELECT coalesce(max(" + idColumn + "), 0) + 1 FROM audio", null);
    }

    private long genreId(String name) {
        long id = DatabaseUtils.longForQuery(db, "SELECT coalesce(max(_id), 0) FROM genres WHERE name = ?",
                new String[] {name});
        if (id == 0) {
            ContentValues v = new ContentValues();
            v.put("name", name);
            id = db.insert("genres", null, v);
        }
        return id;
    }

    /** What a URI names: table read, table written, default sort, and the conditions its path adds. */
    private static class Target {
        String read, write, sort;
        String where = "";
        final List<String> args = new ArrayList<>();

        void add(String column, String value) {
            where += (where.isEmpty() ? "" : " AND ") + column + "=?";
            args.add(value);
        }

        String where(String selection) {
            if (selection == null || selection.isEmpty()) {
                return where.isEmpty() ? null : where;
            }
            return where.isEmpty() ? selection : where + " AND (" + selection + ")";
        }

        String[] args(String[] selectionArgs) {
            List<String> all = new ArrayList<>(args);
            if (selectionArgs != null) {
                all.addAll(Arrays.asList(selectionArgs));
            }
            return all.toArray(new String[0]);
        }
    }

    private static Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        String[] kind = s.size() >= 3 && "audio".equals(s.get(1)) ? KINDS.get(s.get(2)) : null;
        if (kind == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Target t = new Target();
        if (s.size() >= 5 && "members".equals(s.get(4))) {
            boolean genre = "genres".equals(s.get(2));
            t.read = genre ? "genre_members" : "playlist_members_audio";
            t.write = genre ? null : "playlist_members";
            t.sort = genre ? "title_key" : "play_order";
            t.add(genre ? "genre_id" : "playlist_id", s.get(3));
            if (s.size() == 6) {
                t.add("_id", s.get(5));
            }
        } else {
            t.read = kind[0];
            t.write = kind[1];
            t.sort = kind[2];
            if (s.size() == 4) {
                t.add("_id", s.get(3));
            }
        }
        return t;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri);
        String sort = sortOrder == null || sortOrder.isEmpty() ? t.sort : sortOrder;
        Cursor c = db.query(t.read, projection, t.where(selection), t.args(selectionArgs), null, null, sort);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets null here, unlike Android's media provider, which answers audio URIs with
        // MIME types such as MediaStore.Audio.Media.CONTENT_TYPE.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = writable(uri);
        ContentValues v = new ContentValues(values);
        List<String> s = uri.getPathSegments();
        if ("playlist_members".equals(t.write)) {
            v.put("playlist_id", Long.parseLong(s.get(3)));
        } else if ("playlists".equals(t.write) && !v.containsKey("date_added")) {
            v.put("date_added", System.currentTimeMillis() / 1000);
        }
        long id = db.insert(t.write, null, v);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = writable(uri);
        int n;
        if ("true".equals(uri.getQueryParameter("move"))) {
            n = move(Long.parseLong(uri.getPathSegments().get(3)), Integer.parseInt(uri.getLastPathSegment()),
                    values.getAsInteger("play_order"));
        } else {
            n = db.update(t.write, values, t.where(selection), t.args(selectionArgs));
        }
        if (n > 0) {
            notifyChange(uri);
        }
        return n;
    }

    /** Members.moveItem: the member at position from (in play order) goes to position to; positions are renumbered. */
    private int move(long playlistId, int from, int to) {
        List<Long> ids = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT _id FROM playlist_members WHERE playlist_id=? ORDER BY play_order",
                new String[] {String.valueOf(playlistId)});
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        if (from < 0 || from >= ids.size() || to < 0 || to >= ids.size()) {
            return 0;
        }
        ids.add(to, ids.remove(from));
        for (int i = 0; i < ids.size(); i++) {
            db.execSQL("UPDATE playlist_members SET play_order=? WHERE _id=?", new Object[] {i, ids.get(i)});
        }
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = writable(uri);
        // No delete cascades here: deleting a playlist leaves its playlist_members rows in place,
        // whereas Android's provider also removes a deleted playlist's member rows.
        int n = db.delete(t.write, t.where(selection), t.args(selectionArgs));
        if (n > 0) {
            notifyChange(uri);
        }
        return n;
    }

    private static Target writable(Uri uri) {
        Target t = target(uri);
        if (t.write == null) {
            throw new UnsupportedOperationException("Read-only URI " + uri);
        }
        return t;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * openInputStream on an art URI is answered from the file directly: closing a ParcelFileDescriptor's
     * stream fails on Java 17 unless java.io is opened to Robolectric.
     */
    private void artStream(final Uri uri) {
        shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(artFile(uri));
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored and only the two album-art path shapes resolve, so audio/media/<id>
        // throws FileNotFoundException here, whereas Android's provider opens the track's audio
        // file itself.
        return ParcelFileDescriptor.open(artFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** albumart/<album id> and media/<id>/albumart: the picture embedded in the album's (the track's) file. */
    private File artFile(Uri uri) throws FileNotFoundException {
        List<String> s = uri.getPathSegments();
        String sql = null;
        if (s.size() == 4 && "albumart".equals(s.get(2))) {
            sql = "SELECT album_art FROM albums WHERE _id=?";
        } else if (s.size() == 5 && "media".equals(s.get(2)) && "albumart".equals(s.get(4))) {
            sql = "SELECT album_art FROM audio WHERE _id=?";
        }
        String path = null;
        if (sql != null) {
            Cursor c = db.rawQuery(sql, new String[] {s.get(3)});
            path = c.moveToFirst() ? c.getString(0) : null;
            c.close();
        }
        if (path == null) {
            throw new FileNotFoundException("No album art for " + uri);
        }
        return new File(path);
    }
}
