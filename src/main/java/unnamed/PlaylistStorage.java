package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * The app's own playlists, one file each in the files dir: the first line holds the name, each
 * further line one item as "id TAB path TAB name". A file's id is the number after
 * its name prefix (ids from 1,000,000,000 up, see PlaylistIds).
 */
public class PlaylistStorage {
    private static final String PREFIX = "jetAudioUserPlaylist";
    private static final long FIRST_ID = 1000000000L;

    public static File getPlaylistDir(Context context) {
        File dir = new File(context.getFilesDir(), "playlists");
        dir.mkdirs();
        return dir;
    }

    public static File getPlaylistFile(Context context, long playlistId) {
        return new File(getPlaylistDir(context), PREFIX + playlistId);
    }

    /** The playlist record (id and name) of a file, or null when it cannot be read. */
    public static PlaylistIds loadPlaylist(Context context, File file) {
        try {
            long id = Long.parseLong(file.getName().substring(PREFIX.length()));
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                return new PlaylistIds(id, reader.readLine());
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The items of a playlist, empty when it has none or cannot be read. */
    public static ArrayList<MediaItem> loadItems(Context context, long playlistId) {
        ArrayList<MediaItem> items = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(getPlaylistFile(context, playlistId)), "UTF-8"));
            try {
                reader.readLine();
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] f = line.split("\t", -1);
                    if (f.length < 3) continue;
                    items.add(new MediaItem(Long.parseLong(f[0]), f[1].isEmpty() ? null : f[1],
                            f[2].isEmpty() ? null : f[2]));
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
        }
        return items;
    }

    /** Writes the playlist's name and items (none when items is null). */
    public static void saveItems(Context context, PlaylistIds playlist, ArrayList<MediaItem> items) throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(getPlaylistFile(context, playlist.getId())), "UTF-8");
        try {
            writer.write(clean(playlist.name) + "\n");
            if (items != null) {
                for (MediaItem item : items) {
                    writer.write(item.getId() + "\t" + clean(item.getPath())
                            + "\t" + clean(item.getName()) + "\n");
                }
            }
        } finally {
            writer.close();
        }
    }

    /**
     * The stored playlist of that name, or a new record (next free id, nothing written yet) when
     * there is none.
     */
    public static PlaylistIds findPlaylistByName(Context context, String name) {
        long nextId = FIRST_ID;
        for (PlaylistIds playlist : PlaylistUtils.getPlaylists(context)) {
            if (playlist.name.equals(name)) {
                return playlist;
            }
            nextId = Math.max(nextId, playlist.getId() + 1);
        }
        return new PlaylistIds(nextId, name);
    }

    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ');
    }
}
