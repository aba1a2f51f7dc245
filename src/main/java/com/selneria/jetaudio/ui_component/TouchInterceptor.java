/*
 * A drag exists exactly while dragBitmap is non-null. onInterceptTouchEvent starts a drag on a
 * down in the grip over a content row, and startDrag snapshots that row into the bitmap. From then
 * on onTouchEvent moves dragY, dispatchDraw paints the copy, and the autoScroll runnable scrolls
 * every 50 ms. On release, targetPosition maps the copy's middle to a position before stopDrag
 * frees the bitmap, and the row is then reported as either removed or dropped.
 */
package com.selneria.jetaudio.ui_component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.selneria.jetaudioplut.R;

/**
 * Track list whose rows can be reordered by dragging them by their grip, the strip of
 * track_edit_grip_width at the row's left edge. While a row is dragged a copy of it follows
 * the finger and the list scrolls near its top and bottom; on release the DropListener is told
 * the row's old and new positions (header rows not counted). Without a DropListener the list
 * behaves as a plain ListView.
 */
public class TouchInterceptor extends ListView {
    private DropListener dropListener;
    private RemoveListener removeListener;
    private int removeMode = -1;
    /**
     * Used only to size the auto-scroll steps; 0 falls back to 16 px per step.
     */
    private int itemHeight;
    private final int gripWidth;
    private final Paint dragPaint = new Paint();
    private Bitmap dragBitmap;
    private int dragSrcPos = INVALID_POSITION;
    /**
     * dragY is the finger's y in the list, and dragOffsetY is where within the row it was grabbed,
     * so the copy's top is dragY - dragOffsetY.
     */
    private int dragY;
    private int dragOffsetY;

    private final Runnable autoScroll = new Runnable() {
        public void run() {
            if (dragBitmap == null) {
                return;
            }
            // Scrolls a quarter row per 50 ms while the finger is in the top or bottom sixth.
            // Example: a height of 600 puts the edges at 100 and 500, so dragY 80 scrolls up.
            int step = itemHeight > 0 ? itemHeight / 4 : 16;
            int edge = getHeight() / 6;
            if (dragY < edge) {
                smoothScrollBy(-step, 50);
            } else if (dragY > getHeight() - edge) {
                smoothScrollBy(step, 50);
            }
            // Reposts itself until stopDrag removes it; the null check above also ends it.
            postDelayed(this, 50);
        }
    };

    public TouchInterceptor(Context context) {
        this(context, null);
    }

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
        gripWidth = context.getResources().getDimensionPixelSize(R.dimen.track_edit_grip_width);
        dragPaint.setAlpha(180);
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        removeListener = l;
    }

    /** -1: rows are never removed; otherwise a row released near the right edge is removed. */
    public void setRemoveMode(int mode) {
        removeMode = mode;
    }

    public void setItemHeight(int height) {
        itemHeight = height;
    }

    public boolean isDragging() {
        return dragBitmap != null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dropListener != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getX() < gripWidth) {
            int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
            // Header and footer rows cannot be dragged.
            if (pos != INVALID_POSITION && pos >= getHeaderViewsCount()
                    && pos < getCount() - getFooterViewsCount()) {
                startDrag(pos, (int) ev.getY());
                // Taking the down sends the rest of the gesture to onTouchEvent, so the list
                // neither scrolls nor clicks the row.
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragBitmap == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragY = (int) ev.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                dragY = (int) ev.getY();
                // Computed before stopDrag, which clears the bitmap that targetPosition measures.
                int to = targetPosition();
                int from = dragSrcPos - getHeaderViewsCount();
                stopDrag();
                // A release in the rightmost quarter removes the row instead of moving it.
                // Example: a width of 480 needs x above 360.
                if (removeMode >= 0 && removeListener != null && ev.getX() > getWidth() * 3 / 4) {
                    removeListener.remove(from);
                } else if (dropListener != null && to >= 0) {
                    dropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
        }
        return true;
    }

    private void startDrag(int pos, int y) {
        View row = getChildAt(pos - getFirstVisiblePosition());
        if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return;
        }
        dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the row as it looks now; the copy stays fixed while the list scrolls or rebinds
        // under it.
        row.draw(new Canvas(dragBitmap));
        dragSrcPos = pos;
        dragY = y;
        dragOffsetY = y - row.getTop();
        post(autoScroll);
        invalidate();
    }

    private void stopDrag() {
        removeCallbacks(autoScroll);
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        invalidate();
    }

    /** Adapter position (headers not counted) of the row under the dragged copy's middle. */
    private int targetPosition() {
        int first = getHeaderViewsCount();
        int last = getCount() - getFooterViewsCount() - 1;
        // The copy's middle, kept inside the view. Example: dragY 300, dragOffsetY 20 and copy
        // height 80 give y 320.
        int y = Math.max(0, Math.min(getHeight() - 1, dragY - dragOffsetY + dragBitmap.getHeight() / 2));
        int pos = pointToPosition(getWidth() / 2, y);
        if (pos == INVALID_POSITION) {
            // A y on no row, such as a divider or empty space, falls back to the first content row
            // when it is above the first child, and to the last otherwise.
            pos = y < getChildAt(0).getTop() ? first : last;
        }
        // Clamped to the content rows, then made header-relative to match from.
        return Math.max(first, Math.min(last, pos)) - first;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            // Drawn after the children so the copy lies on top, always at the left edge.
            canvas.drawBitmap(dragBitmap, 0, dragY - dragOffsetY, dragPaint);
        }
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }
}
