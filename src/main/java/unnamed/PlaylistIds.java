package unnamed;

import android.text.TextUtils;

/**
 * Playlist ids and the lists they stand for, plus a playlist's or a folder's track summary.
 *
 * Ids: 1 .. 999,999,999 are MediaStore playlists; from 1,000,000,000 up are the app's own
 * playlist files; the built-in lists are -1 recently added, -3 podcasts, -10 recently played,
 * -11 most played and -12 favorites; -4 is the now-playing queue and -99 means no playlist.
 *
 * As a value it is either a playlist record (id and name) or a track summary: count tracks with
 * their ids, album ids and paths (ids of 0 or less for files outside the library), folderCount
 * sub folders and totalLength, the summed duration.
 */
public class PlaylistIds {
    private static final long FILE_PLAYLIST_BASE = 1000000000L;

    private long id = -99;
    public String name;

    public int count;
    public int folderCount;
    public long totalLength;
    private long[] ids = new long[0];
    private long[] albumIds = new long[0];
    private String[] paths = new String[0];

    public PlaylistIds(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public PlaylistIds(long[] ids, long[] albumIds, String[] paths) {
        this.ids = ids;
        this.albumIds = albumIds;
        this.paths = paths;
        this.count = ids.length;
    }

    public long getId() {
        return id;
    }

    public boolean isValid() {
        return (isMediaStorePlaylist(id) || isFilePlaylist(id)) && !TextUtils.isEmpty(name);
    }

    /** The track id at index, or -1 past the end. */
    public long getTrackId(int index) {
        return index < ids.length ? ids[index] : -1;
    }

    public long getAlbumId(int index) {
        return index < albumIds.length ? albumIds[index] : -1;
    }

    public String getPath(int index) {
        return index < paths.length ? paths[index] : null;
    }

    public static boolean isMediaStorePlaylist(long id) {
        return id > 0 && id < FILE_PLAYLIST_BASE;
    }

    public static boolean isFilePlaylist(long id) {
        return id >= FILE_PLAYLIST_BASE;
    }

    /** Playlists the user made, in MediaStore or as the app's files. */
    public static boolean isUserPlaylist(long id) {
        return isMediaStorePlaylist(id) || isFilePlaylist(id);
    }

    /** The built-in lists. */
    public static boolean isAutoPlaylist(long id) {
        return id == -1 || id == -3 || id == -10 || id == -11 || id == -12;
    }

    public static boolean isRecentPlaylist(long id) {
        return id == -1 || id == -10;
    }

    /** Built-in lists the app keeps as item lists: recently played and favorites. */
    public static boolean isItemBasedPlaylist(long id) {
        return id == -10 || id == -12;
    }

    /** Lists whose tracks do not come from MediaStore playlist members. */
    public static boolean isVirtualPlaylist(long id) {
        return !isMediaStorePlaylist(id);
    }

    /** Lists whose order the user can change by dragging: user playlists and the queue. */
    public static boolean isReorderable(long id) {
        return isUserPlaylist(id) || id == -4;
    }
}
