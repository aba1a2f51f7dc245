package unnamed;

import android.database.Cursor;
import android.database.MergeCursor;

import java.util.ArrayList;

/**
 * Several cursors one after the other (the search screen's sections). Rows that come from an
 * ArtistListCursor (album artists, composers) hand out their tracks by merged position.
 */
public class MergedCursor extends MergeCursor {

    private final Cursor[] cursors;

    public MergedCursor(Cursor[] cursors) {
        super(cursors);
        this.cursors = cursors;
    }

    public ArrayList<MediaItem> getTracksAt(int position) {
        for (Cursor c : cursors) {
            int count = c != null ? c.getCount() : 0;
            if (position < count) {
                return c instanceof ArtistListCursor ? ((ArtistListCursor) c).getTracks(position) : null;
            }
            position -= count;
        }
        return null;
    }

    public long[] getTrackIdsAt(int position) {
        for (Cursor c : cursors) {
            int count = c != null ? c.getCount() : 0;
            if (position < count) {
                return c instanceof ArtistListCursor ? ((ArtistListCursor) c).getTrackIds(position) : null;
            }
            position -= count;
        }
        return null;
    }
}
