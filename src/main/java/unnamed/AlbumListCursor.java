package unnamed;

import android.content.Context;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The albums of one group loaded by MediaListLoader (an artist, album artist, composer, genre or
 * the compilations) as a cursor with the MediaStore album columns; each row keeps its tracks.
 */
public class AlbumListCursor extends MatrixCursor {

    public static final String[] COLUMNS = new String[] {
            "_id", "album_id", "album", "artist", "artist_id", "numsongs", "minyear"
    };

    public final List<MediaListLoader.AlbumEntry> albums;

    public AlbumListCursor(Context context, List<MediaListLoader.AlbumEntry> albums) {
        super(COLUMNS);
        this.albums = albums != null ? albums : new ArrayList<MediaListLoader.AlbumEntry>();
        for (MediaListLoader.AlbumEntry album : this.albums) {
            long artistId = album.Tracks.isEmpty() ? -1L : album.Tracks.get(0).artistId;
            addRow(new Object[] {album.albumId, album.albumId, album.AlbumName, album.ArtistName, artistId,
                    album.Tracks.size(), album.Year});
        }
    }

    /** The tracks of the album in row position. */
    public ArrayList<MediaItem> getTracks(int position) {
        return albums.get(position).getTrackInfos();
    }

    /** Album ids of the first rows, each followed by a comma: the art key of the whole group. */
    public String getArtworkKey(int count) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (MediaListLoader.AlbumEntry album : albums) {
            if (i >= count) break;
            sb.append(album.albumId).append(",");
            i++;
        }
        return sb.toString();
    }
}
