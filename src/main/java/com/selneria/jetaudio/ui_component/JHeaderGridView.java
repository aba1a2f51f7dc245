/*
 * Wraps the caller's adapter in a HeaderAdapter that puts a block of header cells in front of the
 * real items, and translates positions back when items are clicked, selected or long-pressed. The
 * block holds one grid row per header, so its size is the header count times the column count; the
 * adapter and the three position-reporting methods all subtract that same number. Adding or
 * removing a header, or any change in the wrapped adapter, is passed on as a data change of the
 * wrapper so the grid lays itself out again.
 */
package com.selneria.jetaudio.ui_component;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView that can show header views (the album header of the browsers) above its items.
 * Each header takes one whole row: it is drawn across the full width in the first cell and
 * the other cells of its row stay empty. Item clicks, the context menu's info and
 * getSelectedItemIndex give positions of the wrapped adapter, headers not counted.
 */
public class JHeaderGridView extends GridView {
    private final ArrayList<View> headers = new ArrayList<View>();
    /**
     * Null until setAdapter gets a non-null adapter; only this wrapper, never the caller's
     * adapter, is handed to GridView.
     */
    private HeaderAdapter headerAdapter;

    public JHeaderGridView(Context context) {
        super(context);
    }

    public JHeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JHeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View v) {
        headers.add(v);
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    public void removeHeaderView(View v) {
        if (headers.remove(v) && headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old wrapper stops listening to its adapter; otherwise that adapter would keep
        // refreshing this grid after being replaced.
        if (headerAdapter != null) {
            headerAdapter.release();
        }
        headerAdapter = adapter != null ? new HeaderAdapter(adapter) : null;
        super.setAdapter(headerAdapter);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        int first = headerSlots();
        // A header cell or its filler is never reported as a click.
        if (position < first) {
            return false;
        }
        // The id passes through unchanged because it already came from the wrapper's getItemId,
        // which maps to the wrapped adapter. With one header and 3 columns, grid position 4 is
        // reported as item 1.
        return super.performItemClick(view, position - first, id);
    }

    /** The selected item's position in the wrapped adapter (getSelectedItemPosition counts the header cells). */
    public int getSelectedItemIndex() {
        int position = getSelectedItemPosition();
        // A negative value, such as INVALID_POSITION when nothing is selected, is returned as it
        // is.
        return position < 0 ? position : position - headerSlots();
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        ContextMenu.ContextMenuInfo info = super.getContextMenuInfo();
        if (info instanceof AdapterContextMenuInfo) {
            AdapterContextMenuInfo item = (AdapterContextMenuInfo) info;
            // A long press on a header row gives a negative position here, because the header
            // cells are subtracted like the rest; the id is kept.
            return new AdapterContextMenuInfo(item.targetView, item.position - headerSlots(), item.id);
        }
        return info;
    }

    private int columns() {
        int n = getNumColumns();
        // A column count that is not positive is taken as 1, so headerSlots and the row arithmetic
        // in getView never multiply or divide by zero.
        return n > 0 ? n : 1;
    }

    private int headerSlots() {
        // For example, 2 headers in a 3-column grid take 6 cells, so grid position 6 is the
        // wrapped adapter's item 0.
        return headers.size() * columns();
    }

    /** Header cell: as wide as the grid, not as the column. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = JHeaderGridView.this.getMeasuredWidth() - JHeaderGridView.this.getPaddingLeft()
                    - JHeaderGridView.this.getPaddingRight();
            // The width comes from the grid's last measured width minus its padding, forced
            // EXACTLY, so the header spans the whole row instead of one column.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter wrapped;
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Changes of the wrapped adapter are forwarded to the grid through the wrapper.
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        HeaderAdapter(ListAdapter adapter) {
            wrapped = adapter;
            wrapped.registerDataSetObserver(observer);
        }

        void release() {
            wrapped.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            // The count includes the filler cells after each header, not only the headers.
            return headerSlots() + wrapped.getCount();
        }

        @Override
        public Object getItem(int position) {
            int first = headerSlots();
            return position < first ? null : wrapped.getItem(position - first);
        }

        @Override
        public long getItemId(int position) {
            int first = headerSlots();
            return position < first ? -1 : wrapped.getItemId(position - first);
        }

        @Override
        public boolean hasStableIds() {
            return wrapped.hasStableIds();
        }

        @Override
        public boolean isEnabled(int position) {
            int first = headerSlots();
            return position >= first && wrapped.isEnabled(position - first);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Header cells are disabled, so the wrapper never has all items enabled.
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return wrapped.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            int first = headerSlots();
            if (position < first) {
                // With IGNORE_ITEM_VIEW_TYPE the grid keeps header cells out of its recycler, so a
                // header cell is never handed to the wrapped adapter as a convertView.
                return IGNORE_ITEM_VIEW_TYPE;
            }
            return wrapped.getItemViewType(position - first);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int first = headerSlots();
            if (position >= first) {
                return wrapped.getView(position - first, convertView, parent);
            }
            // Each header owns one row: with 3 columns, position 4 is row 1, so headers.get(1),
            // and column 1, so a filler.
            View header = headers.get(position / columns());
            if (position % columns() != 0) {
                // the rest of the header's row: an empty cell of the header's height
                View filler = new View(parent.getContext());
                filler.setVisibility(View.INVISIBLE);
                // The filler copies the header's current height, which is 0 until the header has
                // been laid out.
                filler.setMinimumHeight(header.getHeight());
                return filler;
            }
            if (header.getParent() instanceof FullWidthLayout) {
                // The header's existing cell is returned again instead of wrapping it a second
                // time.
                return (View) header.getParent();
            }
            FrameLayout cell = new FullWidthLayout(parent.getContext());
            // A view can have only one parent, so it is detached from any other container before
            // addView, which would otherwise throw.
            if (header.getParent() instanceof ViewGroup) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
            cell.addView(header);
            return cell;
        }
    }
}
