package unnamed;

import android.content.Context;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Album artists (mode 2) or composers (mode 3) loaded by MediaListLoader, as a cursor with the
 * MediaStore artist columns. artist_key holds the album id list the row's artwork is looked up by.
 */
public class ArtistListCursor extends MatrixCursor {

    public static final String[] COLUMNS = new String[] {
            "_id", "artist", "artist_key", "number_of_albums", "number_of_tracks"
    };

    public final List<MediaListLoader.ArtistEntry> artists;

    public ArtistListCursor(Context context, List<MediaListLoader.ArtistEntry> artists, int mode) {
        super(COLUMNS);
        this.artists = artists != null ? artists : new ArrayList<MediaListLoader.ArtistEntry>();
        int position = 0;
        for (MediaListLoader.ArtistEntry artist : this.artists) {
            addRow(new Object[] {position++, artist.Name, artist.buildIdList(100), artist.Albums.size(), artist.TrackCount});
        }
    }

    public ArrayList<MediaItem> getTracks(int position) {
        return artists.get(position).getTrackInfos();
    }

    public long[] getTrackIds(int position) {
        return artists.get(position).getTrackIds();
    }
}
