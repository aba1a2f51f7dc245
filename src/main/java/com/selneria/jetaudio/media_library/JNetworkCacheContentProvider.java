/*
 * Keeps media info read from network files in a SQLite table behind a ContentProvider. The
 * provider's query, insert, update and delete pass straight to the "cache" table and ignore the
 * Uri's path. The static helpers go through the ContentResolver. loadInfo reads the row for a url
 * and file_id. saveInfo replaces that row with a fresh save_time, then trim deletes every row
 * beyond the newest getCachedCount.
 */
package com.selneria.jetaudio.media_library;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import unnamed.MediaInfo;

/**
 * What was read from network files (title, artist, album, picture ...), kept so that a share's
 * lists show it without opening every file again. The settings give the number of files kept
 * ("network_cache_count"; none while "use_network_cache" is off); the least recently stored go
 * first.
 */
public class JNetworkCacheContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.selneria.jetaudioplut.media_library.JNetworkCacheContentProvider";
    public static final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/cache");

    private static final String TABLE_NAME = "cache";

    public static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Raising this version number makes onUpgrade drop the table, so every cached entry is
            // lost.
            super(context, "networkCache", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // No unique key covers url and file_id, so saveInfo deletes before it inserts to keep
            // one row per pair. save_time holds milliseconds and orders the rows for trim.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL,"
                    + " file_id INTEGER NOT NULL, title TEXT, artist TEXT, album TEXT, source TEXT, position INTEGER,"
                    + " thumbnail BLOB, extra BLOB, save_time INTEGER NOT NULL);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        // Only the helper is built here; SQLiteOpenHelper opens or creates the database on the
        // first getReadableDatabase or getWritableDatabase call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, which becomes null. Row 7, for example,
        // gives contentUri with "/7" appended.
        return id < 0 ? null : Uri.withAppendedPath(contentUri, Long.toString(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE_NAME, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** How many files may be kept: the setting, 0 when caching is off. */
    public static int getCachedCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When neither setting has been stored, caching is on and 100 files are kept.
        if (!prefs.getBoolean("use_network_cache", true)) {
            return 0;
        }
        return prefs.getInt("network_cache_count", 100);
    }

    /** The stored info of url (fileId: which file behind it, 0 for the url itself); null if none. */
    public static MediaInfo loadInfo(Context context, String url, long fileId) {
        // ContentResolver.query can return null, for example when the provider cannot be reached.
        // That case is treated like a miss.
        Cursor c = context.getContentResolver().query(contentUri,
                new String[] {"title", "artist", "album", "source", "position", "thumbnail", "extra"},
                "url=? AND file_id=?", new String[] {url, Long.toString(fileId)}, null);
        if (c == null) {
            return null;
        }
        try {
            // With no matching row the result is null. The finally block closes the cursor on
            // every path, including this early return.
            if (!c.moveToFirst()) {
                return null;
            }
            MediaInfo info = new MediaInfo();
            // The indices 0 to 6 follow the order of the projection above, so both must change
            // together.
            info.title = c.getString(0);
            info.artist = c.getString(1);
            info.album = c.getString(2);
            info.source = c.getString(3);
            info.position = c.getInt(4);
            byte[] thumbnail = c.getBlob(5);
            if (thumbnail != null) {
                // The blob is decoded only when one was stored; otherwise info.thumbnail keeps its
                // default.
                info.thumbnail = MediaInfo.readThumbnail(new DataInputStream(new ByteArrayInputStream(thumbnail)));
            }
            info.extra = c.getBlob(6);
            return info;
        } finally {
            c.close();
        }
    }

    /** Stores (or replaces) the info of url, then drops the oldest entries past the limit. */
    public static void saveInfo(Context context, String url, MediaInfo info, long fileId) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("file_id", fileId);
        values.put("title", info.title);
        values.put("artist", info.artist);
        values.put("album", info.album);
        values.put("source", info.source);
        values.put("position", info.position);
        values.put("thumbnail", thumbnailBytes(info.thumbnail));
        values.put("extra", info.extra);
        values.put("save_time", System.currentTimeMillis());
        // The old row for the same url and file_id goes first, so a re-save leaves one row with
        // the new save_time.
        context.getContentResolver().delete(contentUri, "url=? AND file_id=?", new String[] {url, Long.toString(fileId)});
        context.getContentResolver().insert(contentUri, values);
        // Trimming after each save keeps the table within the current limit, including a limit
        // lowered since the last save.
        trim(context);
    }

    private static byte[] thumbnailBytes(Bitmap thumbnail) {
        if (thumbnail == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The thumbnail is serialized with the same MediaInfo helper whose readThumbnail loadInfo
        // uses to decode it.
        MediaInfo.writeThumbnail(new DataOutputStream(bytes), thumbnail, false);
        return bytes.toByteArray();
    }

    /** Keeps the newest getCachedCount entries (none when caching is off). */
    public static void trim(Context context) {
        int limit = getCachedCount(context);
        // The subquery keeps the ids of the newest rows by save_time. With a limit of 100 and 103
        // rows, the 3 oldest are deleted; a limit of 0 deletes all rows. Math.max matters because
        // in SQLite a negative LIMIT means no limit, which would keep everything.
        context.getContentResolver().delete(contentUri, "_id NOT IN (SELECT _id FROM " + TABLE_NAME
                + " ORDER BY save_time DESC LIMIT ?)", new String[] {Integer.toString(Math.max(limit, 0))});
    }

    /** Forgets every stored entry. */
    public static void clear(Context context) {
        // A null selection matches every row, so the whole table is emptied.
        context.getContentResolver().delete(contentUri, null, null);
    }
}
