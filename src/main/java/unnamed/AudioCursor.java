/*
 * Presents a list of media items as an Android Cursor, filling in MediaStore audio columns from
 * one query on the external audio table. load takes items from createItemList, queries rows whose
 * _ID is in that list, optionally filtered by title, artist or album, and caches each row's fields
 * in songInfoMap keyed by id. Items without a media id have no row and are answered from the
 * MediaItem itself. onMove maps the cursor position to a row of the inner cursor, and the typed
 * getters read either the cached SongInfo or that row.
 */
package unnamed;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.selneria.jetaudio.MediaActions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class AudioCursor extends AbstractCursor {
    public Context context;
    public ArrayList<MediaItem> items;
    public String[] projection;
    /**
     * Result of the MediaStore query; load replaces it and reset closes it.
     */
    public Cursor innerCursor;

    public String filter;
    /**
     * Row ids in innerCursor row order, so ids[i] is the id of row i; in id order they ascend,
     * which the binary search in onMove relies on.
     */
    public long[] ids;
    public long totalDuration = 0;

    /**
     * When both sortColumn and filter are empty, rows are ordered by _ID and items keep their
     * given order; otherwise load rebuilds items in query order.
     */
    public String sortColumn = null;
    public int sortType = 0;
    public boolean isIdOrder = true;

    /**
     * Positions of the MediaStore columns in projection, found through this cursor's own
     * getColumnIndex, so -1 where the projection lacks a column; innerCursor is queried with the
     * same projection, so the numbers also index its rows.
     */
    public int idIndex;
    public int titleIndex;
    public int artistIndex;
    public int albumIndex;
    public int artistIdIndex;
    public int albumIdIndex;
    public int durationIndex;
    public int dataIndex;
    public int displayNameIndex;
    public int dateModifiedIndex;

    /**
     * Position in items; reset does not clear it, so the onMove at the end of load reapplies it to
     * the new data.
     */
    public int currentPosition = -1;
    /**
     * Cached fields for the current item, or null when its cache has no title, in which case
     * getters read innerCursor at innerPosition instead.
     */
    public SongInfo currentInfo = null;
    public int innerPosition = -1;
    /**
     * Keyed by MediaStore id; stays null until the first reset, which load calls before filling
     * it.
     */
    public HashMap<Long, SongInfo> songInfoMap = null;

    public static class SongInfo {
        public Long artistId;
        public Long albumId;
        /**
         * Row index of this song in innerCursor.
         */
        public Integer position;
        public Integer duration;
        public String title;
        public String artist;
        public String album;
        public String data;
        public String displayName;
    }

    /**
     * Does nothing for null or empty text. Otherwise appends " AND (", LIKE tests on title, artist
     * and album joined by OR, the words clause, then ")", so result must already hold a condition
     * for the AND to follow.
     */
    public static void appendSearchClause(String text, WhereClause result) {
        if (!TextUtils.isEmpty(text)) {
            String[] mediaFields = new String[]{
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.ALBUM
            };

            result.appendClause(" AND (");

            MediaActions.appendLikeClause(
                    MediaStore.Audio.AudioColumns.TITLE,
                    text,
                    result
            );

            result.appendClause(" OR ");
            MediaActions.appendLikeClause(
                    MediaStore.Audio.AudioColumns.ARTIST,
                    text,
                    result
            );

            result.appendClause(" OR ");
            MediaActions.appendLikeClause(
                    MediaStore.Audio.AudioColumns.ALBUM,
                    text,
                    result
            );

            MediaActions.appendWordsClause(
                    mediaFields,
                    text,
                    result
            );

            result.appendClause(")");
        }
    }

    public ArrayList<MediaItem> getItems() {
        return items;
    }

    /**
     * Counts first and then fills, so the array has exactly one slot per item with a media id;
     * items 5, a plain file and 9 give {5, 9}.
     */
    public long[] getPlayableIds() {
        int numOfPlayable = 0;
        for (MediaItem item : items) {
            if (item.hasMediaId()) numOfPlayable++;
        }

        long[] playable = new long[numOfPlayable];
        int index = 0;
        for (MediaItem item : items) {
            if (item.hasMediaId()) playable[index++] = item.getId();
        }

        return playable;
    }

    /**
     * Returns an empty list here, so load stops right after reset unless a subclass returns items.
     */
    public ArrayList<MediaItem> createItemList() {
        return new ArrayList<MediaItem>();
    }

    public AudioCursor(Context contextVal, String[] projVal, String filterVal) {
        context = contextVal;
        projection = projVal;
        filter = filterVal;
    }

    /**
     * Rebuilds all state from createItemList; any exception during the query or caching resets to
     * an empty cursor instead of propagating. The query uses the context parameter, not the field.
     */
    public void load(Context context) {
        reset();
        items = createItemList();

        if (items.size() == 0) return;

        try {
            // Resolved before any rows are read, since onMove and the getters compare column
            // numbers against these.
            idIndex = getColumnIndex(MediaStore.Audio.AudioColumns._ID);
            titleIndex = getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
            artistIndex = getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
            albumIndex = getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
            artistIdIndex = getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID);
            albumIdIndex = getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
            durationIndex = getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
            dataIndex = getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
            displayNameIndex = getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME);
            dateModifiedIndex = getColumnIndex(MediaStore.Audio.AudioColumns.DATE_MODIFIED);

            WhereClause whereClause = new WhereClause();
            // Restricts the query to the ids of the items; the search clause is ANDed after it.
            whereClause.appendClause(MediaActions.buildInClause(MediaStore.Audio.AudioColumns._ID, items));
            appendSearchClause(filter, whereClause);

            String sortOrder;
            ArrayList<MediaItem> dynamicItems = new ArrayList<MediaItem>();

            // With no sort and no filter, _ID order keeps ids ascending and leaves items as given.
            if (TextUtils.isEmpty(sortColumn) && TextUtils.isEmpty(filter)) {
                isIdOrder = true;
                sortOrder = MediaStore.Audio.AudioColumns._ID;
            } else {
                sortOrder = sortColumn;
                boolean isEmpty = TextUtils.isEmpty(filter);

                // Items without a media id have no row, so they are kept when their display name
                // contains the filter case-insensitively, then sorted and appended after the
                // queried rows.
                for (MediaItem item : items) {
                    if (!item.hasMediaId()) {
                        if (isEmpty || TextHelper.containsIgnoreCase(item.getDisplayName(), filter)) {
                            dynamicItems.add(item);
                        }
                    }
                }

                // A failing sort is logged and the unsorted list is kept.
                try {
                    Collections.sort(dynamicItems,
                            new MediaItem.SortComparator(0, sortType));
                } catch (Exception ex) {
                    Logger.error("SORT: " + ex.toString());
                }

                // items is emptied here and refilled in row order in the loop below.
                items = new ArrayList<MediaItem>();
                isIdOrder = false;
            }

            innerCursor = MediaActions.query(
                    context,
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    whereClause.getClause(),
                    whereClause.getArgs(),
                    sortOrder
            );

            Logger.log("DBG: memory: max: " + Runtime.getRuntime().maxMemory() + " bytes, free: " + Runtime.getRuntime().freeMemory() + " bytes");
            Logger.flush();

            // A null or empty result leaves ids empty, so only dynamic items can remain.
            if (innerCursor != null && innerCursor.getCount() > 0) {
                int numOfItems = innerCursor.getCount();

                ids = new long[numOfItems];
                // _ID is required: a missing column throws, and the outer catch turns that into a
                // reset.
                int columnId = innerCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID);
                int columnTitle = innerCursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
                int columnArtist = innerCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
                int columnAlbum = innerCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
                int columnArtistId = innerCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID);
                int columnAlbumId = innerCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                int columnDuration = innerCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
                int columnData = innerCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
                int columnDisplayName = innerCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME);

                boolean hasTags = false;
                // Tags are cached only when the flag allows it and every tag column exists;
                // otherwise SongInfo.title stays null and onMove makes the getters read
                // innerCursor instead.
                if (FeatureFlags.useTagCache() && columnTitle >= 0 && columnArtist >= 0 && columnAlbum >= 0 && columnData >= 0 && columnDisplayName >= 0 && columnArtistId >= 0 && columnAlbumId >= 0) {
                    hasTags = true;
                }

                innerCursor.moveToFirst();
                for (int i = 0; i < numOfItems; i++) {
                    ids[i] = innerCursor.getLong(columnId);
                    SongInfo song = new SongInfo();
                    song.position = i;

                    // A failure reading a field is swallowed, keeping the fields read before it,
                    // and the song is still stored.
                    try {
                        if (columnDuration >= 0) {
                            song.duration = innerCursor.getInt(columnDuration);
                        }

                        if (columnData >= 0) {
                            song.data = innerCursor.getString(columnData);
                        }

                        if (columnDisplayName >= 0) {
                            song.displayName = innerCursor.getString(columnDisplayName);
                        }

                        if (hasTags) {
                            song.title = innerCursor.getString(columnTitle);
                            song.artist = innerCursor.getString(columnArtist);
                            song.album = innerCursor.getString(columnAlbum);
                            song.artistId = innerCursor.getLong(columnArtistId);
                            song.albumId = innerCursor.getLong(columnAlbumId);
                        }
                    } catch (Exception ex) {

                    }

                    songInfoMap.put(ids[i], song);

                    // Outside id order items follow row order, so item i matches row i and onMove
                    // can move to it directly.
                    if (!isIdOrder) {
                        if (columnData >= 0 && columnDisplayName >= 0) {
                            items.add(new MediaItem(ids[i], song.data, song.displayName));
                        } else {
                            items.add(new MediaItem(ids[i]));
                        }
                    }

                    innerCursor.moveToNext();
                }

                // Reapplies the old currentPosition to the new rows; when currentPosition is -1
                // this returns at once because old and new positions are equal.
                onMove(-1, currentPosition);
            }

            if (dynamicItems.size() > 0) {
                items.addAll(dynamicItems);
            }

            if (items.size() > 0) {
                // onLoaded and the total duration run only for unfiltered lists.
                if (TextUtils.isEmpty(filter)) {
                    onLoaded();
                    computeTotalDuration();
                } else {
                    Logger.log("CustomDB: Filter: " + items.size() + " items");
                }
            }
        } catch (Exception ex) {
            reset();
        }
        Logger.log("DBG: memory: max: " + Runtime.getRuntime().maxMemory() + " bytes, free: " + Runtime.getRuntime().freeMemory() + " bytes");
    }

    /**
     * Closes the inner cursor before dropping it; currentPosition is kept.
     */
    public void reset() {
        if (innerCursor != null) {
            innerCursor.close();
        }
        innerCursor = null;
        ids = new long[0];
        totalDuration = 0;
        songInfoMap = new HashMap<Long, SongInfo>();
        currentInfo = null;
        innerPosition = -1;
        items = new ArrayList<MediaItem>();
    }

    /**
     * Empty hook, called by load after an unfiltered load with at least one item and before the
     * total duration is computed.
     */
    public void onLoaded() {

    }

    @Override
    public void close() {
        reset();
        super.close();
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    @Override
    public String[] getColumnNames() {
        return projection;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public double getDouble(int column) {
        try {
            // Reads innerCursor at its current row without first seeking to innerPosition; items
            // without a media id and any exception give 0.
            if (items.get(currentPosition).hasMediaId()) {
                return innerCursor.getDouble(column);
            }
        } catch (Exception ex) {
            return 0.0f;
        }

        return 0.0f;
    }

    @Override
    public float getFloat(int column) {
        try {
            if (items.get(currentPosition).hasMediaId()) {
                return innerCursor.getFloat(column);
            }
        } catch (Exception ex) {
            return 0.0f;
        }

        return 0.0f;
    }

    @Override
    public int getInt(int column) {
        try {
            if (items.get(currentPosition).hasMediaId()) {
                // Duration comes from the cache when present; other columns seek innerCursor back
                // to innerPosition before reading, since the getters themselves move it.
                if (currentInfo != null && column == durationIndex) {
                    return currentInfo.duration;
                } else if (innerPosition >= 0) {
                    innerCursor.moveToPosition(innerPosition);
                }

                return innerCursor.getInt(column);
            }
        } catch (Exception ex) {
            return 0;
        }

        return 0;
    }

    @Override
    public long getLong(int column) {
        try {
            MediaItem pos = items.get(currentPosition);

            if (pos.hasMediaId()) {
                // With a cache, the id comes from the item and the artist and album ids from
                // SongInfo; other columns fall through to innerCursor.
                if (currentInfo != null) {
                    if (column == idIndex) {
                        return pos.getId();
                    } else if (column == artistIdIndex) {
                        return currentInfo.artistId;
                    } else if (column == albumIdIndex) {
                        return currentInfo.albumId;
                    }
                }

                if (innerPosition >= 0) {
                    innerCursor.moveToPosition(innerPosition);
                }

                return innerCursor.getLong(column);
            } else if (column == idIndex) {
                return -1L;
            } else if (column == dateModifiedIndex) {
                return pos.getDateModified();
            }
        } catch (Exception ex) {
            return 0;
        }

        return 0;
    }

    @Override
    public short getShort(int column) {
        try {
            if (items.get(currentPosition).hasMediaId()) {
                return innerCursor.getShort(column);
            }
        } catch (Exception ex) {
            return 0;
        }

        return 0;
    }

    @Override
    public String getString(int column) {
        try {
            MediaItem pos = items.get(currentPosition);

            if (pos.hasMediaId()) {
                if (currentInfo != null) {
                    if (column == titleIndex) {
                        return currentInfo.title;
                    } else if (column == artistIndex) {
                        return currentInfo.artist;
                    } else if (column == albumIndex) {
                        return currentInfo.album;
                    } else if (column == dataIndex) {
                        return currentInfo.data;
                    } else if (column == displayNameIndex) {
                        return currentInfo.displayName;
                    }
                }

                if (innerPosition >= 0) {
                    innerCursor.moveToPosition(innerPosition);
                }

                return innerCursor.getString(column);
            } else {
                // For items without a media id, title and artist are empty, path and display name
                // come from the item, and any other column, album included, gives "".
                if (column == titleIndex || column == artistIndex) {
                    return "";
                } else if (column == dataIndex) {
                    return pos.getPath();
                } else if (column == displayNameIndex) {
                    return pos.getDisplayName();
                }
            }
        } catch (Exception ex) {
            return "";
        }

        return "";
    }

    @Override
    public boolean isNull(int column) {
        // Unlike the getters, this catches nothing, so an out-of-range currentPosition throws out
        // of isNull.
        if (items.get(currentPosition).hasMediaId()) {
            return innerCursor.isNull(column);
        } else {
            return false;
        }
    }

    /**
     * Sums cached durations over all items, but an item without a media id or without a cached
     * SongInfo sets the total to 0; durations 1000 and 2500 give 3500, and adding a plain file
     * gives 0.
     */
    public void computeTotalDuration() {
        try {
            totalDuration = 0;
            long id;
            SongInfo pos;

            for (MediaItem item : items) {
                if (item.hasMediaId()) {
                    id = item.getId();
                    pos = songInfoMap.get(id);

                    if (pos != null) {
                        totalDuration += pos.duration;
                    } else {
                        totalDuration = 0;
                        return;
                    }
                } else {
                    totalDuration = 0;
                    return;
                }
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // An unchanged position returns true early, skipping the range check.
        if (oldPosition == newPosition) return true;

        // Positions outside items are rejected and currentPosition is left unchanged.
        if (items == null || ids == null || newPosition < 0 || newPosition >= items.size()) {
            return false;
        }

        // In id order items may be in any order, so the item's row is found by id: first through
        // songInfoMap, else by binary search in the ascending ids.
        if (isIdOrder) {
            MediaItem pos = items.get(newPosition);

            if (pos.hasMediaId()) {
                long id = pos.getId();
                currentInfo = null;

                if (songInfoMap != null) {
                    currentInfo = songInfoMap.get(id);
                }

                // Fallback to inner cursor if info is not available
                if (currentInfo == null || currentInfo.title == null) {
                    currentInfo = null;
                    // binarySearch gives a negative value when the id had no row, leaving
                    // innerPosition negative so the getters read innerCursor without seeking.
                    int position = Arrays.binarySearch(ids, id);
                    innerPosition = position;
                    if (position >= 0) {
                        innerCursor.moveToPosition(position);
                    }
                } else {
                    innerPosition = currentInfo.position;
                    innerCursor.moveToPosition(innerPosition);
                }
            }

            currentPosition = newPosition;
        } else {
            // Here position i is row i for queried items; currentInfo stays null from reset, so
            // getters read innerCursor directly, and positions past the last row (dynamic items)
            // return defaults.
            if (innerCursor != null) {
                innerCursor.moveToPosition(newPosition);
            }
            currentPosition = newPosition;
        }

        return true;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    @Override
    public boolean requery() {
        try {
            load(context);
            return super.requery();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Out-of-range indexes return null instead of throwing.
     */
    public MediaItem getItem(int index) {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }

        return null;
    }
}
