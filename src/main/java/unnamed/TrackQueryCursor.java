package unnamed;

import android.content.Context;

import com.selneria.jetaudio.MediaActions;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Cursor over a list kept by the play statistics: key 0 recently played, 1 most played, 2
 * favorites. The sort "D" keeps the list's own order (latest, most played, latest rated first),
 * "A" reverses it; any other sort orders by its columns.
 */
public class TrackQueryCursor extends AudioCursor {
    private static final long[] LIST_IDS = {-10L, -11L, -12L};
    private final int key;
    private final boolean reversed;

    public TrackQueryCursor(Context context, String[] projection, int key, String sort, String filter) {
        super(context, projection, filter);
        this.key = key;
        reversed = "A".equals(sort);
        if (sort != null && !"A".equals(sort) && !"D".equals(sort)) {
            sortColumn = sort;
            sortType = sort.contains("DESC") ? 1 : 0;
        }
        load(context);
    }

    @Override
    public ArrayList<MediaItem> createItemList() {
        ArrayList<MediaItem> list = MediaActions.getPlaylistItems(context, LIST_IDS[key], true);
        if (reversed) {
            Collections.reverse(list);
        }
        return list;
    }
}
