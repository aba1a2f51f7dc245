package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter by position (folder, network and album-track rows) with the same sizing fields
 * and one-open-swipe-row rule as BaseCursorAdapter: the subclass makes a row in
 * newView(position, parent) and fills it in bindView(position, view).
 */
public abstract class BaseSwipeItemAdapter extends BaseAdapter {
    /** Row height in list styles, column width in grid styles, px. */
    public int itemSize;
    public float titleTextSize;
    public float subtitleTextSize;
    public float numberTextSize;
    public float durationTextSize;
    /** Titles may take three lines instead of two. */
    public boolean multiLineTitles;
    private final Context context;
    private final BaseCursorAdapter.OpenRow openRow = new BaseCursorAdapter.OpenRow();

    public BaseSwipeItemAdapter(Context context) {
        this.context = context;
    }

    public abstract View newView(int position, ViewGroup parent);

    public abstract void bindView(int position, View view);

    /** Id of the row's SwipeLayout. */
    public abstract int getSwipeLayoutResourceId(int position);

    public void setItemSize(int size, boolean multiLine) {
        itemSize = size;
        multiLineTitles = multiLine;
    }

    /** Text sizes for the "layout_textsize" setting; 0 keeps the layout's sizes. */
    public void setLayoutAndTextSize(int style, int textSize) {
        float[] sizes = BaseCursorAdapter.textSizes(context, textSize);
        titleTextSize = sizes[0];
        subtitleTextSize = sizes[1];
        durationTextSize = sizes[2];
        numberTextSize = sizes[3];
    }

    /** After the items were replaced: an open row is closed and the list redrawn. */
    public void refresh() {
        openRow.closeOpen();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(position, parent);
        openRow.attach(view, position, getSwipeLayoutResourceId(position));
        bindView(position, view);
        return view;
    }
}
