package unnamed;

import android.content.Context;

/** The app's own resume positions (ms) of long tracks, keyed by content URI or stream location. */
public class BookmarkStore {
    public static long loadBookmark(Context context, String uri) {
        if (uri == null) {
            return 0;
        }
        return context.getSharedPreferences("bookmarks", 0).getLong(uri, 0);
    }
}
