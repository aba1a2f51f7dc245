package unnamed;

import android.content.Context;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Album artists (mode 2) or composers (mode 3) loaded by MediaListLoader, as a cursor with the
 * MediaStore artist columns. artist_key holds the album id list the row's artwork is looked up by.
 * A last column named album_artist (mode 2) or composer (mode 3) repeats the name, so a merged
 * search cursor can tell the two kinds of row apart.
 */
public class ArtistListCursor extends MatrixCursor {

    public static final String[] COLUMNS = new String[] {
            "_id", "artist", "artist_key", "number_of_albums", "number_of_tracks"
    };

    public final List<MediaListLoader.ArtistEntry> artists;

    public ArtistListCursor(Context context, List<MediaListLoader.ArtistEntry> artists, int mode) {
        super(withModeColumn(mode));
        this.artists = artists != null ? artists : new ArrayList<MediaListLoader.ArtistEntry>();
        int position = 0;
        for (MediaListLoader.ArtistEntry artist : this.artists) {
            addRow(new Object[] {position++, artist.Name, artist.buildIdList(100), artist.Albums.size(), artist.TrackCount, artist.Name});
        }
    }

    private static String[] withModeColumn(int mode) {
        String[] columns = java.util.Arrays.copyOf(COLUMNS, COLUMNS.length + 1);
        columns[COLUMNS.length] = mode == 2 ? "album_artist" : mode == 3 ? "composer" : "name";
        return columns;
    }

    public ArrayList<MediaItem> getTracks(int position) {
        return artists.get(position).getTrackInfos();
    }

    public long[] getTrackIds(int position) {
        return artists.get(position).getTrackIds();
    }
}
