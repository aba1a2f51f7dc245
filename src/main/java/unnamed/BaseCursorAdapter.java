package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;

import com.selneria.jetaudio.ui_component.SwipeLayout.SwipeLayout;
import com.selneria.jetaudioplut.R;

/**
 * Cursor adapter of the library browsers' lists and grids: rows inflated from the layout the
 * screen picks, sized by the screen (setItemSize, setLayoutAndTextSize; the fields are read by
 * the subclasses' bindView, a size of 0 keeps the layout's own), and swipe rows of which only
 * one stays open: opening one closes the other, and a recycled row shown for another item is
 * closed. Content changes of the cursor reach onContentChanged.
 */
public abstract class BaseCursorAdapter extends ResourceCursorAdapter {
    /** Row height in list styles, column width in grid styles, px. */
    public int itemSize;
    public float titleTextSize;
    public float subtitleTextSize;
    public float numberTextSize;
    public float durationTextSize;
    /** Titles may take three lines instead of two. */
    public boolean multiLineTitles;
    private final OpenRow openRow = new OpenRow();

    public BaseCursorAdapter(Context context, int layout, Cursor cursor) {
        super(context, layout, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
    }

    /** Id of the row's SwipeLayout. */
    public abstract int getSwipeLayoutResourceId(int position);

    public void setItemSize(int size, boolean multiLine) {
        itemSize = size;
        multiLineTitles = multiLine;
    }

    /** Text sizes for the "layout_textsize" setting; 0 keeps the layout's sizes. */
    public void setLayoutAndTextSize(int style, int textSize) {
        float[] sizes = textSizes(mContext, textSize);
        titleTextSize = sizes[0];
        subtitleTextSize = sizes[1];
        durationTextSize = sizes[2];
        numberTextSize = sizes[3];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        openRow.attach(view, position, getSwipeLayoutResourceId(position));
        return view;
    }

    /**
     * Title, subtitle, duration and number sizes in px for a text-size setting: 0 gives zeros
     * (the layout's sizes), each step above makes the list's normal sizes 15% larger.
     */
    static float[] textSizes(Context context, int textSize) {
        float[] sizes = new float[4];
        if (textSize <= 0) {
            return sizes;
        }
        Resources res = context.getResources();
        float scale = 1f + 0.15f * textSize;
        sizes[0] = res.getDimension(R.dimen.browser_item_list_line1_text_size_normal) * scale;
        sizes[1] = res.getDimension(R.dimen.browser_item_list_line2_text_size_normal) * scale;
        sizes[2] = res.getDimension(R.dimen.browser_item_list_duration_text_size_normal) * scale;
        sizes[3] = sizes[2] * 0.85f;
        return sizes;
    }

    /** Keeps at most one swipe row of a list open. */
    static final class OpenRow implements SwipeLayout.SwipeListener {
        private SwipeLayout open;

        void attach(View row, int position, int swipeLayoutId) {
            View found = row.findViewById(swipeLayoutId);
            if (!(found instanceof SwipeLayout)) {
                return;
            }
            SwipeLayout layout = (SwipeLayout) found;
            Object shown = layout.getTag(R.id.swipe_layout);
            if (shown == null) {
                layout.addSwipeListener(this);
            } else if (layout == open && (Integer) shown != position) {
                layout.close();
            }
            layout.setTag(R.id.swipe_layout, position);
        }

        void closeOpen() {
            if (open != null) {
                open.close();
            }
        }

        public void onStartOpen(SwipeLayout layout) {
            if (open != null && open != layout) {
                open.close();
            }
            open = layout;
        }

        public void onClose(SwipeLayout layout) {
            if (open == layout) {
                open = null;
            }
        }

        public void onOpen(SwipeLayout layout) {
        }

        public void onStartClose(SwipeLayout layout) {
        }

        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
        }

        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
        }
    }
}
