/*
 * The wheel's whole state is the float offset, in px. Touch moves it, limit keeps it between the
 * first and last items unless the wheel is cyclic, and onDraw draws rows around it, wrapping
 * indexes through indexAt. On release the fling is projected forward and animateTo eases the
 * offset to the nearest item step. Only when that animation finishes uncancelled does settle turn
 * the offset into an index and notify the listener.
 */
package com.selneria.jetaudio.ui_component.WheelPicker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel of text items (timer hours/minutes, weeks, SFX profiles, visualizer modes).
 * The item on the middle line is the selected one. Dragging or flinging turns the wheel, which
 * then settles on an item; when that changes the selection the listener hears it. A cyclic
 * wheel runs round endlessly, otherwise it stops at the first and last items.
 */
public class WheelPicker extends View {
    private static final int VISIBLE_ITEMS = 5;

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private List<?> data = new ArrayList<Object>();
    private boolean cyclic = false;
    private int selected = 0;
    private OnItemSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Row spacing is twice the text size.
     */
    private final int itemHeight;
    private float offset = 0f;      // wheel turn in px: item i is on the middle line at i * itemHeight
    private float lastY;
    private VelocityTracker velocityTracker;
    private ValueAnimator animator;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                getResources().getDisplayMetrics()));
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        paint.setColor(a.getColor(0, Color.BLACK));
        a.recycle();
        itemHeight = (int) (paint.getTextSize() * 2);
    }

    public void setData(List<?> list) {
        // Keeps the selection inside the new list (0 when the list is empty) and moves the wheel
        // to it without notifying; this also drops any extra turns of a cyclic wheel.
        data = list != null ? list : new ArrayList<Object>();
        if (selected >= data.size()) {
            selected = Math.max(0, data.size() - 1);
        }
        offset = selected * itemHeight;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean value) {
        cyclic = value;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener l) {
        listener = l;
    }

    public int getCurrentItemPosition() {
        return selected;
    }

    /** Without animation the wheel jumps there silently; animated, it turns there and reports. */
    public void setSelectedItemPosition(int position, boolean animated) {
        if (data.isEmpty()) {
            return;
        }
        // Out-of-range positions are clamped, not rejected.
        position = Math.max(0, Math.min(data.size() - 1, position));
        if (animator != null) {
            animator.cancel();
        }
        // The silent jump sets selected directly, so no listener call follows.
        if (!animated) {
            selected = position;
            offset = position * itemHeight;
            invalidate();
            return;
        }
        float target = position * itemHeight;
        if (cyclic) {
            // the nearest turn of the wheel that shows this item
            int n = data.size();
            // Example: with 12 items, offset at step 14 (showing item 2) and position 11,
            // floorMod(-3, 12) is 9, more than 6, so delta becomes -3. The wheel then turns three
            // steps back to step 11 rather than nine forward.
            int current = Math.round(offset / itemHeight);
            int delta = Math.floorMod(position - current, n);
            if (delta > n / 2) {
                delta -= n;
            }
            target = (current + delta) * (float) itemHeight;
        }
        // The listener hears the new item when this animation ends, through settle, unless that
        // item was already selected.
        animateTo(target);
    }

    /**
     * Maps a wheel step to a data index: wrapped on a cyclic wheel, and -1 beyond either end
     * otherwise.
     */
    private int indexAt(int step) {
        int n = data.size();
        if (cyclic) {
            return Math.floorMod(step, n);
        }
        return step >= 0 && step < n ? step : -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0f;
        for (Object o : data) {
            textWidth = Math.max(textWidth, paint.measureText(String.valueOf(o)));
        }
        // Width is the widest item text plus one row height of margin; height is five rows.
        int w = (int) textWidth + itemHeight + getPaddingLeft() + getPaddingRight();
        int h = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data.isEmpty()) {
            return;
        }
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // base is the step at or above the middle line, and shift is how far past it the wheel has
        // turned. Example: itemHeight 100 and offset 250 give base 2 and shift 50, so item 2 is
        // drawn 50 px above the middle and item 3 50 px below.
        int base = (int) Math.floor(offset / itemHeight);
        float shift = offset - base * itemHeight;
        int color = paint.getColor();
        int alpha = Color.alpha(color);
        float textMiddle = (paint.descent() + paint.ascent()) / 2f;
        // Seven rows, one beyond each end of the five visible, so rows sliding in at the edges are
        // drawn too.
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = indexAt(base + i);
            if (index < 0) {
                continue;
            }
            float y = centerY + i * itemHeight - shift;
            // Alpha falls linearly from full on the middle line to none three rows away.
            float distance = Math.abs(y - centerY) / (itemHeight * (VISIBLE_ITEMS / 2 + 1));
            paint.setAlpha((int) (alpha * Math.max(0f, 1f - distance)));
            // Subtracting textMiddle centres the text vertically on y instead of putting its
            // baseline there.
            canvas.drawText(String.valueOf(data.get(index)), centerX, y - textMiddle, paint);
        }
        // Restores the colour's own alpha after the per-row fades.
        paint.setColor(color);
        // the selection lines above and below the middle item
        paint.setAlpha(alpha / 3);
        float half = itemHeight / 2f;
        canvas.drawLine(getPaddingLeft(), centerY - half, getWidth() - getPaddingRight(), centerY - half, paint);
        canvas.drawLine(getPaddingLeft(), centerY + half, getWidth() - getPaddingRight(), centerY + half, paint);
        // Restored again so the next frame starts from the full colour.
        paint.setColor(color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || data.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch catches a turning wheel where it is, and the cancelled animation does
                // not settle.
                if (animator != null) {
                    animator.cancel();
                }
                // Keeps a scrolling parent from taking the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger down lowers the offset and brings earlier items to the middle.
                offset = limit(offset - (event.getY() - lastY));
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                // Projects the fling 0.3 s ahead, then rounds to an item. Example: itemHeight 100,
                // offset 250 and velocity -800 px/s give 490, which settles on step 5 at 500.
                float projected = limit(offset - velocityTracker.getYVelocity() * 0.3f);
                velocityTracker.recycle();
                velocityTracker = null;
                animateTo(Math.round(projected / itemHeight) * (float) itemHeight);
                return true;
        }
        return true;
    }

    private float limit(float value) {
        if (cyclic) {
            return value;
        }
        // The non-cyclic range runs from 0 to the last item's step.
        return Math.max(0f, Math.min((data.size() - 1) * itemHeight, value));
    }

    private void animateTo(final float target) {
        final ValueAnimator anim = ValueAnimator.ofFloat(offset, target);
        // 200 ms plus 40 ms per row travelled, at most 800 ms. Example: five rows take 400 ms.
        anim.setDuration(Math.min(800, 200 + (long) (Math.abs(target - offset) / itemHeight * 40)));
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                offset = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                // An older animation that ends must not clear a newer one held in the field.
                if (animator == anim) {
                    animator = null;
                }
                // Only a finished animation snaps exactly to the target and settles; a cancelled
                // one leaves the offset where it stopped.
                if (!cancelled) {
                    offset = target;
                    settle();
                }
            }
        });
        animator = anim;
        anim.start();
    }

    private void settle() {
        // Rounds to the nearest step, so a wheel slightly off a row still settles on it; only a
        // change of index reaches the listener.
        int index = indexAt(Math.round(offset / itemHeight));
        invalidate();
        if (index < 0 || index == selected) {
            return;
        }
        selected = index;
        if (listener != null) {
            listener.onItemSelected(this, data.get(index), index);
        }
    }
}
