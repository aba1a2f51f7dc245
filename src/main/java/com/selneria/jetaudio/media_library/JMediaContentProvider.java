/*
 * Keeps per-track play counts, last play time and ratings in one SQLite table, and serves that
 * table through an Android ContentProvider with static helpers that take a Context. The static
 * helpers never use the database field directly. They go through the ContentResolver with
 * contentUri, so each read or write reaches the query, insert or update override below, which work
 * on the database opened in onCreate. A track is keyed by its media_id, or by its path when the
 * MediaItem has no media id. Each write helper first reads the current value. It then updates the
 * existing row, or inserts a new one when that read reports -1. Failures are mostly caught and
 * turned into -1, null or zero counts rather than thrown.
 */
package com.selneria.jetaudio.media_library;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.selneria.jetaudio.MediaActions;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

import unnamed.MediaItem;
import unnamed.Logger;

public class JMediaContentProvider extends ContentProvider
{
	/**
	 * Opens the database and migrates it. Each schema step adds the columns that one version
	 * introduced.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "jetAudioMediaLibrary";
		public static final String TABLE_NAME = "file";
		/**
		 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, so each
		 * increase needs a matching step in onUpgrade.
		 */
		public static final int CURRENT_SCHEMA = 5;

        public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, CURRENT_SCHEMA);
			Logger.log("EXTDB: create: " + DATABASE_NAME);
		}

		@Override
        public void onCreate(SQLiteDatabase db) {
			Logger.log("EXTDB: creating...");
	    	// Used only for fresh installs or after the version-1 drop. It must list every column
	    	// that the upgrade steps add, or new and upgraded databases will differ.
	    	db.execSQL(" CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_id INTEGER NOT NULL, rating INTEGER NULL, rate_time INTEGER NULL, play_time INTEGER NULL, play_count INTEGER NULL, path TEXT NOT NULL, size INTEGER NULL, name TEXT, date_modified INTEGER NULL);");
		}

    	/**
    	 * The steps after the first are not exclusive, so an old database runs every later step in
    	 * order. For example, going from 3 to 5 runs the version-4 step (adds name) and then the
    	 * version-5 step (adds date_modified).
    	 */
    	@Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.log("EXTDB: upgrading: version " + oldVersion + " -> " + newVersion);

			// A version-1 table is not migrated. Its rows are dropped, and the return skips the
			// ALTER steps because the new table already has every column.
			if (oldVersion < 2) {
    	    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    	    	onCreate(db);
    	    	return;
    	    }

    	    // The ALTER defaults give older rows an empty path and zero size instead of NULL.
    	    if (oldVersion < 3) {
    	    	db.execSQL(" ALTER TABLE " + TABLE_NAME + " ADD COLUMN path TEXT DEFAULT '';");
    	    	db.execSQL(" ALTER TABLE " + TABLE_NAME + " ADD COLUMN size INTEGER DEFAULT 0;");
    	    }

    	    if (oldVersion < 4) {
    	    	db.execSQL(" ALTER TABLE " + TABLE_NAME + " ADD COLUMN name TEXT DEFAULT '';");
    	    }
    	    if (oldVersion < 5) {
    	    	db.execSQL(" ALTER TABLE " + TABLE_NAME + " ADD COLUMN date_modified INTEGER DEFAULT 0;");
		    }
		}
	}

	/**
	 * The authority here must match the one registered with uriMatcher, or the resolver calls made
	 * by the static helpers will not reach this provider's paths.
	 */
	public static final Uri contentUri =
		Uri.parse("content://com.selneria.jetaudioplut.media_library.JMediaContentProvider/jetAudioMediaLibrary");

	/**
	 * Set once in onCreate. It stays null if opening failed, and every override then returns 0 or
	 * null, or throws in insert.
	 */
	public SQLiteDatabase database;

	/**
	 * Passed to the query builder only for whole-table queries. The single-row path does not apply
	 * it.
	 */
	public static HashMap<String, String> projectionMap = null;

	public static final String CATEGORY_MEDIA_ID		 = "media_id";
	public static final String CATEGORY_RATING           = "rating";
	public static final String CATEGORY_RATE_TIME        = "rate_time";
	public static final String CATEGORY_PLAY_TIME        = "play_time";
	public static final String CATEGORY_PLAY_COUNT       = "play_count";
	public static final String CATEGORY_PATH             = "path";
	public static final String CATEGORY_SIZE             = "size";
	public static final String CATEGORY_NAME             = "name";
	public static final String CATEGORY_DATE_MODIFIED    = "date_modified";

	/**
	 * Projection used by queryById and queryByPath. It omits _id, so callers read fields by these
	 * names.
	 */
	public static final String[] columns = new String[] {
		CATEGORY_MEDIA_ID,
		CATEGORY_RATING,
		CATEGORY_RATE_TIME,
		CATEGORY_PLAY_TIME,
		CATEGORY_PLAY_COUNT,
		CATEGORY_PATH,
		CATEGORY_SIZE,
		CATEGORY_NAME,
		CATEGORY_DATE_MODIFIED,
	};

	/**
	 * Codes returned by uriMatcher: 1 for the whole table, 2 for the table path followed by a
	 * numeric segment.
	 */
	private static final int JETAUDIO_MEDIA_LIBRARY = 1;
	private static final int AN_JETAUDIO_MEDIA_LIBRARY = 2;
	public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// The "#" wildcard in the second pattern matches only digits. A path like
		// jetAudioMediaLibrary/42 gives code 2, and the 42 becomes segment 1.
		uriMatcher.addURI("com.selneria.jetaudioplut.media_library.JMediaContentProvider", "jetAudioMediaLibrary", JETAUDIO_MEDIA_LIBRARY);
		uriMatcher.addURI("com.selneria.jetaudioplut.media_library.JMediaContentProvider", "jetAudioMediaLibrary/#", AN_JETAUDIO_MEDIA_LIBRARY);
	}

	//
	// queries
	//
	public static Cursor queryByPath(Context context, String path) {
		// Returns a cursor already moved to its first row, or null when there is no match, no
		// cursor or an error. The caller owns a non-null cursor and must close it.
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			String selection = JMediaContentProvider.CATEGORY_PATH + "=?";
			String[] args = new String[] {path};
			cursor = resolver.query(JMediaContentProvider.contentUri, columns, selection, args, null);
			if (cursor != null) {
				// An empty result is closed here and reported as null, so callers need only a null
				// check to tell found from not found.
				if (cursor.getCount() <= 0) {
					cursor.close();
					return null;
				}
				cursor.moveToFirst();
			}
		} catch (Throwable e) {
		}
		return cursor;
	}

	/**
	 * Same contract as queryByPath, but matches media_id, which is sent as a string argument.
	 */
	public static Cursor queryById(Context context, long media_id) {
		Cursor cursor = null;
		ContentResolver resolver = context.getContentResolver();
		try {
			String selection = JMediaContentProvider.CATEGORY_MEDIA_ID + "=?";
			String[] args = new String[] {Long.toString(media_id)};
			cursor = resolver.query(JMediaContentProvider.contentUri, columns, selection, args, null);
			if (cursor != null) {
				if (cursor.getCount() <= 0) {
					cursor.close();
					return null;
				}
				cursor.moveToFirst();
			}
		} catch (Throwable e) {
		}
		return cursor;
	}

	/**
	 * Returns -1 when no row matches, the column is not in the projection, or anything throws.
	 * Callers read -1 as "no row yet". The cursor from queryById is always closed here.
	 */
	public static int getIntField(Context context, long media_id, String field) {
		int value = -1;
		Cursor cursor = null;
		try {
			cursor = queryById(context, media_id);
			if (cursor != null && cursor.getCount() > 0) {
				// getColumnIndex gives -1 for a name outside columns, so asking for "_id" yields
				// -1 instead of an exception.
				int idx = cursor.getColumnIndex(field);
				if (idx >= 0)
					value = cursor.getInt(idx);
			}
		} catch (Throwable e) {
			value = -1;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return value;
	}

	/**
	 * Path-keyed twin of getIntField, with the same -1 contract.
	 */
	public static int getIntFieldByPath(Context context, String path, String field) {
		int value = -1;
		Cursor cursor = null;
		try {
			cursor = queryByPath(context, path);
			if (cursor != null && cursor.getCount() > 0) {
				int idx = cursor.getColumnIndex(field);
				if (idx >= 0)
					value = cursor.getInt(idx);
			}
		} catch (Throwable e) {
			value = -1;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return value;
	}

	/**
	 * Same as getIntField but reads a long, which is used for play counts.
	 */
	public static long getLongField(Context context, long media_id, String field) {
		long value = -1;
		Cursor cursor = null;
		try {
			cursor = queryById(context, media_id);
			if (cursor != null && cursor.getCount() > 0) {
				int idx = cursor.getColumnIndex(field);
				if (idx >= 0)
					value = cursor.getLong(idx);
			}
		} catch (Throwable e) {
			value = -1;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return value;
	}

	/**
	 * Path-keyed twin of getLongField.
	 */
	public static long getLongFieldByPath(Context context, String path, String field) {
		long value = -1;
		Cursor cursor = null;
		try {
			cursor = queryByPath(context, path);
			if (cursor != null && cursor.getCount() > 0) {
				int idx = cursor.getColumnIndex(field);
				if (idx >= 0)
					value = cursor.getLong(idx);
			}
		} catch (Throwable e) {
			value = -1;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return value;
	}

	/**
	 * A track counts as a favorite only when its rating is exactly 5, the value that
	 * toggleRatingById and toggleRatingByPath write. A missing row gives -1 and so is not a
	 * favorite.
	 */
	public static boolean isFavorite(Context context, MediaItem mi) {
		boolean favorite = mi.hasMediaId() ?
			(getIntField(context, mi.getId(), JMediaContentProvider.CATEGORY_RATING) == 5)
		:
			(getIntFieldByPath(context, mi.getPath(), JMediaContentProvider.CATEGORY_RATING) == 5)
		;
		return favorite;
	}

	//
	// bulk actions
	//
	// reset playcount
	public static void resetPlayCount(Context context) {
		// A null id array makes resetField run without a selection, so play_count becomes 0 on
		// every row.
		resetField(context, JMediaContentProvider.CATEGORY_PLAY_COUNT, null);
	}
	/**
	 * Items with a media id are reset by id. Path-only items are reset by path. Either group is
	 * skipped when it is empty, so an empty id list never becomes a whole-table reset.
	 */
	public static void resetPlayCounts(Context context, MediaItem[] mis) {
		try {
			MediaIdSplitter splitter = new MediaIdSplitter(mis);
			if (splitter.ids.length > 0)
				resetField(context, JMediaContentProvider.CATEGORY_PLAY_COUNT, splitter.ids);
			if (splitter.paths.length > 0)
				resetFieldByPaths(context, JMediaContentProvider.CATEGORY_PLAY_COUNT, splitter.paths);
		} catch (Exception e) {}
	}

	// reset playtime
	public static void resetPlayTime(Context context) {
		resetField(context, JMediaContentProvider.CATEGORY_PLAY_TIME, null);
	}
	public static void resetPlayTimes(Context context, MediaItem[] mis) {
		try {
			MediaIdSplitter splitter = new MediaIdSplitter(mis);
			if (splitter.ids.length > 0)
				resetField(context, JMediaContentProvider.CATEGORY_PLAY_TIME, splitter.ids);
			if (splitter.paths.length > 0)
				resetFieldByPaths(context, JMediaContentProvider.CATEGORY_PLAY_TIME, splitter.paths);
		} catch (Exception e) {}
	}

	// reset rating/favorite
	public static void resetRating(Context context) {
		resetField(context, JMediaContentProvider.CATEGORY_RATING, null);
	}
	public static void resetRatings(Context context, MediaItem[] mis) {
		try {
			MediaIdSplitter splitter = new MediaIdSplitter(mis);
			if (splitter.ids.length > 0)
				resetField(context, JMediaContentProvider.CATEGORY_RATING, splitter.ids);
			if (splitter.paths.length > 0)
				resetFieldByPaths(context, JMediaContentProvider.CATEGORY_RATING, splitter.paths);
		} catch (Exception e) {}
	}

	/**
	 * Sets one column to 0. With null values it touches every row. Otherwise it touches only rows
	 * whose media_id is in values. The logged number is the count of updated rows.
	 */
	public static void resetField(Context context, String field, long[] values) {
		try {
			// No selection arguments are passed to update, so the clause built by
			// MediaActions.buildInClause must carry the ids itself.
			String selection = (null == values) ? null : MediaActions.buildInClause(JMediaContentProvider.CATEGORY_MEDIA_ID, values);
			ContentResolver resolver = context.getContentResolver();
			ContentValues v = new ContentValues();
			v.put(field, 0);
			Logger.log("EXTDB: reset playedInfo: " + field + ": " + resolver.update(JMediaContentProvider.contentUri, v, selection, null));
		} catch (Exception e) {}
	}

	/**
	 * Sets one column to 0 on rows whose path is in values. The paths are bound as arguments, so
	 * no path text is built into the SQL.
	 */
	public static void resetFieldByPaths(Context context, String field, String[] values)
	{
		try {
			StringBuilder selection = new StringBuilder();
			// With two paths the selection becomes "path IN (?,?,NULL)", and the two values fill
			// the two placeholders.
			selection.append(JMediaContentProvider.CATEGORY_PATH + " IN (");
			if (null != values && values.length > 0)
				for (int i = 0; i < values.length; i++)
					selection.append("?,");
			// The trailing NULL keeps the list valid when values is empty or null. "path IN
			// (NULL)" then matches no row, because a comparison with NULL is never true.
			selection.append("NULL)");
			ContentResolver resolver = context.getContentResolver();
			ContentValues v = new ContentValues();
			v.put(field, 0);
			Logger.log("EXTDB: reset playedInfo: " + field + ": " +
				resolver.update(JMediaContentProvider.contentUri, v, selection.toString(), values));
		} catch (Exception e) {}
	}

	/**
	 * Uses the media id when the item has one. Otherwise it falls back to path, name and
	 * modification date. It returns the new rating, or -1.
	 */
	public static int toggleRating(Context context, MediaItem mi)
	{
		return
			mi.hasMediaId() ?
				JMediaContentProvider.toggleRatingById(context, mi.getId(), mi.getPath(), mi.getName())
			:
				JMediaContentProvider.toggleRatingByPath(context, mi.getPath(), mi.getName(), mi.getDateModified())
		;
	}

	/**
	 * Flips a track between 5 and 0 by media id, creating the row on first use. The result is 0 or
	 * 5, or -1 when media_id is negative or an exception is caught.
	 */
	public static int toggleRatingById(Context context, long media_id, String path, String name)
	{
		int newRating = -1;

		if (media_id < 0)
			return -1;

		try {
			ContentResolver resolver = context.getContentResolver();
			// -1 here means no row was found, or the read failed. Either way the code takes the
			// insert branch.
			final int curRating = JMediaContentProvider.getIntField(context, media_id, JMediaContentProvider.CATEGORY_RATING);
			long now_seconds = System.currentTimeMillis()/1000;

			// Any stored rating other than 5 (for example 0 or 3) becomes 5, and 5 becomes 0.
			// rate_time is stored in seconds since the epoch.
			if (curRating >= 0) {
				newRating = (curRating >= 5) ? 0 : 5;
				ContentValues v = new ContentValues();
				v.put(JMediaContentProvider.CATEGORY_RATING, newRating);
				v.put(JMediaContentProvider.CATEGORY_RATE_TIME, now_seconds);
				if (TextUtils.isEmpty(path))
					v.put(JMediaContentProvider.CATEGORY_PATH, "");
				else
					v.put(JMediaContentProvider.CATEGORY_PATH, path);
				if (TextUtils.isEmpty(name))
					v.put(JMediaContentProvider.CATEGORY_NAME, "");
				else
					v.put(JMediaContentProvider.CATEGORY_NAME, name);
				String selection = JMediaContentProvider.CATEGORY_MEDIA_ID + "=?";
				String[] args = new String[] {Long.toString(media_id)};
				int updated = resolver.update(JMediaContentProvider.contentUri, v, selection, args);
				Logger.log("EXTDB: update:" + (updated > 0) + ", rating: " + newRating);
			} else {
				// First rating of an unseen track always marks it favorite. Play count and time
				// start at 0, so a later updatePlayedInfoById finds count 0 and makes it 1.
				newRating = 5;
				ContentValues v = new ContentValues();
				v.put(JMediaContentProvider.CATEGORY_MEDIA_ID, media_id);
				v.put(JMediaContentProvider.CATEGORY_RATING, newRating);
				v.put(JMediaContentProvider.CATEGORY_RATE_TIME, now_seconds);
				v.put(JMediaContentProvider.CATEGORY_PLAY_COUNT, 0);
				v.put(JMediaContentProvider.CATEGORY_PLAY_TIME, 0);
				if (TextUtils.isEmpty(path))
					v.put(JMediaContentProvider.CATEGORY_PATH, "");
				else
					v.put(JMediaContentProvider.CATEGORY_PATH, path);
				if (TextUtils.isEmpty(name))
					v.put(JMediaContentProvider.CATEGORY_NAME, "");
				else
					v.put(JMediaContentProvider.CATEGORY_NAME, name);
				Uri uri = resolver.insert(JMediaContentProvider.contentUri, v);
				if (uri != null) {
					Logger.log("EXTDB: inserted: " + media_id);
				} else {
					Logger.log("EXTDB: insert FAIL");
				}
			}
		} catch (Exception e) {
			newRating = -1;
		}
		return newRating;
    }

	/**
	 * Path-keyed toggle for items without a media id. An empty path returns -1 before any database
	 * access.
	 */
	public static int toggleRatingByPath(Context context, String path, String name, long moddate)
	{
		int newRating = -1;

		if (TextUtils.isEmpty(path))
			return -1;

		try {
			ContentResolver resolver = context.getContentResolver();
			final int curRating = JMediaContentProvider.getIntFieldByPath(context, path, JMediaContentProvider.CATEGORY_RATING);
			long now_seconds = System.currentTimeMillis()/1000;
			Logger.log("DEBUG: toggleFavorite: " + new Date(moddate));
			// Dividing by 1000 turns milliseconds into seconds. For example, 1700000000123 becomes
			// 1700000000, and anything under 1000 becomes 0.
			moddate /= 1000; // -> to seconds != 0 if mod. date present

			if (curRating >= 0) {
				newRating = (curRating >= 5) ? 0 : 5;
				ContentValues v = new ContentValues();
				v.put(JMediaContentProvider.CATEGORY_RATING, newRating);
				v.put(JMediaContentProvider.CATEGORY_RATE_TIME, now_seconds);
				// Rows matched by path get media_id -1, the same marker the path-only insert
				// writes.
				v.put(JMediaContentProvider.CATEGORY_MEDIA_ID, -1);  // let take -1 as default
				String selection = JMediaContentProvider.CATEGORY_PATH + "=?";
				String[] args = new String[] {path};
				int updated = resolver.update(JMediaContentProvider.contentUri, v, selection, args);
				Logger.log("EXTDB: update:" + (updated > 0) + ", rating: " + newRating);
			} else {
				newRating = 5;
				ContentValues v = new ContentValues();
				v.put(JMediaContentProvider.CATEGORY_MEDIA_ID, -1);
				v.put(JMediaContentProvider.CATEGORY_RATING, newRating);
				v.put(JMediaContentProvider.CATEGORY_RATE_TIME, now_seconds);
				v.put(JMediaContentProvider.CATEGORY_PLAY_COUNT, 0);
				v.put(JMediaContentProvider.CATEGORY_PLAY_TIME, 0);
				v.put(JMediaContentProvider.CATEGORY_PATH, path);
				v.put(JMediaContentProvider.CATEGORY_NAME, name);
				// Only path-keyed inserts store date_modified. The id-keyed insert leaves that
				// column out.
				v.put(JMediaContentProvider.CATEGORY_DATE_MODIFIED, moddate);
				Uri uri = resolver.insert(JMediaContentProvider.contentUri, v);
				if (uri != null) {
					Logger.log("EXTDB: inserted: " + path);
				} else {
					Logger.log("EXTDB: insert FAIL");
				}
			}
		} catch (Exception e) {
			newRating = -1;
		}
		return newRating;
    }

	/**
	 * Records one play, keyed the same way as toggleRating: by media id when present, otherwise by
	 * path.
	 */
	public static void updatePlayedInfo(Context context, MediaItem mi) {
		if (mi.hasMediaId())
			JMediaContentProvider.updatePlayedInfoById(context, mi.getId(), mi.getPath(), mi.getName());
		else
			JMediaContentProvider.updatePlayedInfoByPath(context, mi.getPath(), mi.getName(), mi.getDateModified());
	}

	/**
	 * Increments play_count and stamps play_time, or inserts a row with count 1 when getLongField
	 * reports -1. All exceptions are swallowed, so a failed write is silent.
	 */
	public static void updatePlayedInfoById(Context context, long media_id, String path, String name) {
		try {
			ContentResolver resolver = context.getContentResolver();
			final long curCount = JMediaContentProvider.getLongField(context, media_id, JMediaContentProvider.CATEGORY_PLAY_COUNT);
			long now_seconds = System.currentTimeMillis()/1000;
			// A stored count of 3 becomes 4. path and name are rewritten on each play, with empty
			// input stored as "".
			if (curCount >= 0) {
				final long newCount = curCount + 1;
				ContentValues v = new ContentValues();
				v.put(JMediaContentProvider.CATEGORY_PLAY_COUNT, newCount);
				v.put(JMediaContentProvider.CATEGORY_PLAY_TIME, now_seconds);
				if (TextUtils.isEmpty(path))
					v.put(JMediaContentProvider.CATEGORY_PATH, "");
				else
					v.put(JMediaContentProvider.CATEGORY_PATH, path);
				if (TextUtils.isEmpty(name))
					v.put(JMediaContentProvider.CATEGORY_NAME, "");
				else
					v.put(JMediaContentProvider.CATEGORY_NAME, name);

				String selection = JMediaContentProvider.CATEGORY_MEDIA_ID + "=?";
				String[] args = new String[] {Long.toString(media_id)};
				int updated = resolver.update(JMediaContentProvider.contentUri, v, selection, args);

				// Seconds are multiplied back to milliseconds because DateFormat.format treats a
				// Number argument as epoch milliseconds.
				Logger.log("EXTDB: update:" + (updated > 0) + ", count: " + newCount +
					", time: " + DateFormat.getInstance().format(now_seconds * 1000));
			}
			else {
				// A new row from a play starts unrated (rating 0, rate_time 0), unlike a new row
				// from a toggle, which starts at 5.
				ContentValues v = new ContentValues();
				v.put(JMediaContentProvider.CATEGORY_MEDIA_ID, media_id);
				v.put(JMediaContentProvider.CATEGORY_RATING, 0);
				v.put(JMediaContentProvider.CATEGORY_RATE_TIME, 0);
				v.put(JMediaContentProvider.CATEGORY_PLAY_COUNT, 1);
				v.put(JMediaContentProvider.CATEGORY_PLAY_TIME, now_seconds);
				if (TextUtils.isEmpty(path))
					v.put(JMediaContentProvider.CATEGORY_PATH, "");
				else
					v.put(JMediaContentProvider.CATEGORY_PATH, path);
				if (TextUtils.isEmpty(name))
					v.put(JMediaContentProvider.CATEGORY_NAME, "");
				else
					v.put(JMediaContentProvider.CATEGORY_NAME, name);
				Uri uri = resolver.insert(JMediaContentProvider.contentUri, v);
				if (uri != null) {
					Logger.log("EXTDB: inserted: " + media_id);
				} else {
					Logger.log("EXTDB: insert FAIL");
				}
			}
		} catch (Exception e) {
		}
    }

	/**
	 * Path-keyed play recorder. The path is used as the lookup key, and on insert it is stored as
	 * is.
	 */
	public static void updatePlayedInfoByPath(Context context, String path, String name, long moddate) {
		try {
			ContentResolver resolver = context.getContentResolver();
			final long curCount = JMediaContentProvider.getLongFieldByPath(context, path, JMediaContentProvider.CATEGORY_PLAY_COUNT);
			long now_seconds = System.currentTimeMillis()/1000;
			Logger.log("DEBUG: updatePlayedInfo: " + new Date(moddate));
			moddate /= 1000; // -> to seconds != 0 if mod. date present
			if (curCount >= 0) {
				final long newCount = curCount + 1;
				ContentValues v = new ContentValues();
				v.put(JMediaContentProvider.CATEGORY_PLAY_COUNT, newCount);
				v.put(JMediaContentProvider.CATEGORY_PLAY_TIME, now_seconds);
				// Rewrites media_id to -1 on every row with this path, matching what the path-only
				// insert stores.
				v.put(JMediaContentProvider.CATEGORY_MEDIA_ID, -1);  // let take -1 as default

				String selection = JMediaContentProvider.CATEGORY_PATH + "=?";
				String[] args = new String[] {path};
				int updated = resolver.update(JMediaContentProvider.contentUri, v, selection, args);

				Logger.log("EXTDB: update:" + (updated > 0) + ", count: " + newCount +
					", time: " + DateFormat.getInstance().format(now_seconds * 1000));
			}
			else {
				ContentValues v = new ContentValues();
				v.put(JMediaContentProvider.CATEGORY_MEDIA_ID, -1);
				v.put(JMediaContentProvider.CATEGORY_RATING, 0);
				v.put(JMediaContentProvider.CATEGORY_RATE_TIME, 0);
				v.put(JMediaContentProvider.CATEGORY_PLAY_COUNT, 1);
				v.put(JMediaContentProvider.CATEGORY_PLAY_TIME, now_seconds);
				v.put(JMediaContentProvider.CATEGORY_PATH, path);
				v.put(JMediaContentProvider.CATEGORY_NAME, name);
				v.put(JMediaContentProvider.CATEGORY_DATE_MODIFIED, moddate);

				Uri uri = resolver.insert(JMediaContentProvider.contentUri, v);
				if (uri != null) {
					Logger.log("EXTDB: inserted: " + path);
				} else {
					Logger.log("EXTDB: insert FAIL");
				}
			}
		} catch (Exception e) {
		}
    }

	// splits items into those with a media id and those known only by path
	public static class MediaIdSplitter
	{
		/**
		 * Hold the media ids and the paths of the split items, in input order. They start as empty
		 * arrays, so callers can check length without a null check.
		 */
		public long[] ids;
		public String[] paths;
		public MediaIdSplitter() {
			ids = new long[0];
			paths = new String[0];
		}
		public MediaIdSplitter(MediaItem[] mis) {
			this();
			splitItems(mis);
		}
		/**
		 * Makes two passes. The first counts each kind so both arrays can be exact size. The
		 * second fills them. For example, items (id 7, path-only "/a", id 9) give ids {7, 9} and
		 * paths {"/a"}.
		 */
		public void splitItems(MediaItem[] mis) {
			try {
				int nids = 0, npaths = 0;
				// A null array skips both loops, leaving two zero-length arrays.
				if (mis != null)
					for (final MediaItem mi : mis) {
						if (mi.hasMediaId()) nids++;
						else npaths++;
					}
				ids = new long[nids];
				paths = new String[npaths];
				if (mis != null) {
					// The counters are reset so they can serve as write positions in the second
					// pass.
					nids = npaths = 0;
					for (final MediaItem mi : mis) {
						if (mi.hasMediaId()) ids[nids++] = mi.getId();
						else paths[npaths++] = mi.getPath();
					}
				}
			} catch (Exception e) {}
		}
	}

    //
    // public APIs
    //
	@Override
	public int delete(Uri uri, String selection, String[] whereArgs)
    {
	    int count = 0;
		try {
		    // Returns 0 when the database could not be opened in onCreate.
		    if (database == null)
		    	return 0;
		    switch (uriMatcher.match(uri))
		    {
		        case JETAUDIO_MEDIA_LIBRARY:
			        count = database.delete(DatabaseHelper.TABLE_NAME, selection, whereArgs);
			        break;
		        case AN_JETAUDIO_MEDIA_LIBRARY:
					// Segment 1 of jetAudioMediaLibrary/42 is "42". It is compared with media_id,
					// not _id, and any caller selection is ANDed inside parentheses.
					String media_id = uri.getPathSegments().get(1);
					count = database.delete(DatabaseHelper.TABLE_NAME,
						JMediaContentProvider.CATEGORY_MEDIA_ID + " = " + media_id +
						(!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), whereArgs);
				    break;
			    default:
				    // Thrown inside the try, so the catch below swallows it and an unknown URI
				    // makes delete return 0.
				    throw new IllegalArgumentException("Unknown URI " + uri);
		    }
			// Observers, including cursors returned by query for this URI, are notified only after
			// a delete that did not throw.
			getContext().getContentResolver().notifyChange(uri, null);
		} catch (Exception e) {
		}
    	return count;
	}

	@Override
	public String getType(Uri uri) {
		// The directory type answers the table URI and the item type answers the numeric-suffix
		// URI. Unlike the other overrides, an unknown URI throws to the caller here.
		switch (uriMatcher.match(uri)) {
			case JETAUDIO_MEDIA_LIBRARY:
				return "vnd.android.cursor.dir/vnd.jetAudio.mediaLibrary";
			case AN_JETAUDIO_MEDIA_LIBRARY:
				return "vnd.android.cursor.item/vnd.jetAudio.mediaLibrary";
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
			}
    }

	@Override
	public Uri insert(Uri uri, ContentValues initialValues)
    {
        // Inserts whatever values the caller supplies, whatever the URI. The URI is used only in
        // error messages.
        Uri newUri = null;
    	long rowId = 0;

    	try {
	        if (database == null) {
		    	throw new SQLException("Failed to add a record into " + uri);
			}

	        // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
	        // success.
	        rowId = database.insert(DatabaseHelper.TABLE_NAME, "", initialValues);

	        // If record is added successfully
	        if(rowId > 0) {
    			// The appended number is the _id of the new row. Single-item URIs given to query,
    			// update and delete match their number against media_id instead.
    			newUri = ContentUris.withAppendedId(JMediaContentProvider.contentUri, rowId);
	            getContext().getContentResolver().notifyChange(newUri, null);
	            return newUri;
	        }
        } catch (Exception e) {
			// Every failure, including a null database, reaches the caller as SQLException. The
			// helpers above catch it.
			throw new SQLException("Failed to add a record into " + uri);
        }

        throw new SQLException("Failed to add a record into " + uri);
    }

    /**
     * Runs when the provider is first created. The returned flag reports whether the database
     * opened. The helper constructor only configures, and the open happens on the next line.
     */
    @Override
    public boolean onCreate() {
    	try {
    		Context context = getContext();
			DatabaseHelper databaseHelper = new DatabaseHelper(context);

			// Create a writable database which will trigger its
			// creation if it doesn't already exist.
			database = databaseHelper.getWritableDatabase();
			Logger.log("EXTDB: created: " + (database != null));
    	} catch (Exception e) {
    	}
    	return (database != null);
    }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
		try {
			if (database == null)
				return null;

			// Whole-table queries use the caller's selection as is. Single-item queries add a
			// media_id restriction that is ANDed with it.
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

			/*
			 * Set the table we are querying for
			 */
			queryBuilder.setTables(DatabaseHelper.TABLE_NAME);

			switch (uriMatcher.match(uri)) {
				case JETAUDIO_MEDIA_LIBRARY:
					/*
					 * Set the projection map for querying for all
					 * columns of the table
					 */
					queryBuilder.setProjectionMap(projectionMap);
					break;
				case AN_JETAUDIO_MEDIA_LIBRARY:
					// The numeric segment is added to the WHERE text directly. The "#" pattern in
					// uriMatcher allows only digits to reach here.
					String id = uri.getPathSegments().get(1);
					/*
					 * For a single row, restrict the query to its media id
					 */
					queryBuilder.appendWhere(JMediaContentProvider.CATEGORY_MEDIA_ID + "=" + id);
					break;
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
			}

			Cursor cursor = queryBuilder.query(
			database,
			projection,
			selection,
			selectionArgs,
			null,
			null,
			sortOrder);

			/*
			 * Setting a notification URI on the returned cursor allows
			 * the cursor to get a notification when something changes
			 * on the data that backs the cursor
			 */
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			// Callers must close this cursor. Any exception, including an unknown URI, returns
			// null.
			return cursor;
		} catch (Exception e) {
			return null;
		}
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] whereArgs) {
    	// Mirrors delete: returns 0 on a null database, an unknown URI or an error, and otherwise
    	// returns the number of rows changed.
    	int count = 0;
    	try {
    		if (database == null)
    	    	return 0;
    	    switch (uriMatcher.match(uri)) {
    	        case JETAUDIO_MEDIA_LIBRARY:
                    count = database.update(DatabaseHelper.TABLE_NAME, values, selection, whereArgs);
                    break;
    	        case AN_JETAUDIO_MEDIA_LIBRARY:
    				// As in delete, the numeric segment selects by media_id, and a non-empty
    				// caller selection is ANDed in parentheses.
    				String media_id = uri.getPathSegments().get(1);
    				count = database.update(DatabaseHelper.TABLE_NAME, values,
    					JMediaContentProvider.CATEGORY_MEDIA_ID + " = " + media_id +
    					(!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), whereArgs);
    				break;
		        default:
			        throw new IllegalArgumentException("Unknown URI " + uri);
    	    }

			// Sent only when the update did not throw, even if it changed no rows.
			getContext().getContentResolver().notifyChange(uri, null);
		} catch (Exception e) {
		}
        return count;
    }
}
