package unnamed;

import android.content.Context;

import com.selneria.jetaudio.MediaActions;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Cursor over a playlist that is not a MediaStore one (the app's playlist files). A play-order
 * sort keeps the stored order (reversed when descending); other sorts order by their columns.
 */
public class PlaylistCursor extends AudioCursor {
    private final long playlistId;
    private final boolean reversed;

    public PlaylistCursor(Context context, long playlistId, String[] projection, String sort, String filter) {
        super(context, projection, filter);
        this.playlistId = playlistId;
        boolean descending = sort != null && sort.contains("DESC");
        if (sort != null && !sort.startsWith("play_order")) {
            sortColumn = sort;
            sortType = descending ? 1 : 0;
        }
        reversed = sortColumn == null && descending;
        load(context);
    }

    @Override
    public ArrayList<MediaItem> createItemList() {
        ArrayList<MediaItem> list = MediaActions.getPlaylistItems(context, playlistId, true);
        if (reversed) {
            Collections.reverse(list);
        }
        return list;
    }
}
