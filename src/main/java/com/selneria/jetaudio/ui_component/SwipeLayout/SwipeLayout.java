/*
 * Everything hangs on one float, offset, the surface's horizontal shift: positive values uncover
 * the left panel and negative ones the right. setOffset applies it to the surface and to panel
 * visibility, derives the Close/Open/Middle status from it and fires the listener events. Touch
 * handling decides in checkStartDrag when a horizontal drag starts, from either the intercept path
 * or the layout's own touch path, and moves the offset within clamp's range. On release, release
 * picks open or closed and animateTo eases the offset there through setOffset. A touch that never
 * becomes a drag is handled by the layout itself as a tap or a long press.
 */
package com.selneria.jetaudio.ui_component.SwipeLayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Row container of the browsers whose surface (its last child that is not a drag view) slides
 * sideways to uncover button panels. addDrag names the panel lying under the surface at each
 * edge: the Left panel is uncovered by a swipe to the right, the Right one by a swipe to the
 * left. A released swipe settles open or closed; listeners hear onStartOpen / onOpen /
 * onStartClose / onClose, every move (onUpdate) and the finger's release (onHandRelease).
 * While swipe is enabled a tap on the row closes it when open, or clicks the list item, and a
 * long press opens the list's context menu.
 */
public class SwipeLayout extends FrameLayout {
    public enum DragEdge { Left, Right }

    private enum Status { Close, Open, Middle }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    /**
     * Callbacks loop over a copy of this list, so a listener may add another listener during a
     * callback without breaking the loop.
     */
    private final ArrayList<SwipeListener> listeners = new ArrayList<SwipeListener>();
    private View leftView;
    private View rightView;
    private boolean swipeEnabled = true;
    /**
     * Only setOffset moves this between states, except close(), which marks an open row Middle
     * before its animation starts.
     */
    private Status status = Status.Close;
    /**
     * Surface shift in px, kept by clamp between minus the right panel's width and plus the left
     * panel's width; 0 is closed.
     */
    private float offset = 0f;
    /**
     * startOffset is the offset when the drag began, so a drag that catches the row mid-animation
     * continues from where the row stood.
     */
    private float downX, downY, startOffset;
    private boolean dragging = false;
    /**
     * Set by the long-press runnable so that the following ACTION_UP is not taken as a tap.
     */
    private boolean longPressed = false;
    private VelocityTracker velocityTracker;
    private ValueAnimator animator;
    private final int touchSlop;
    private final int minFlingVelocity;

    private final Runnable longPress = new Runnable() {
        public void run() {
            longPressed = true;
            performLongClick();
        }
    };

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        // Four times the system minimum, so only a clear flick overrides the half-width rule in
        // release.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
    }

    /**
     * Registers the panel for one edge, replacing any earlier one, and hides it until setOffset
     * uncovers it. A null view clears that edge, so a closed row then refuses drags toward it.
     */
    public void addDrag(DragEdge edge, View view) {
        if (edge == DragEdge.Left) {
            leftView = view;
        } else {
            rightView = view;
        }
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    /** Slides the surface back; onStartClose is heard at once when the row was open. */
    public void close() {
        // Returns early only when the row is closed and no animation could still move it, so a row
        // still animating open is turned back.
        if (status == Status.Close && animator == null) {
            return;
        }
        // Marking the row Middle here means that on the first animation frame setOffset sees no
        // change from Middle and does not report onStartClose a second time.
        if (status == Status.Open) {
            status = Status.Middle;
            for (SwipeListener l : new ArrayList<SwipeListener>(listeners)) {
                l.onStartClose(this);
            }
        }
        animateTo(0f);
    }

    private View getSurfaceView() {
        // Scans from the last child because FrameLayout draws later children on top, so the
        // surface is the topmost child that is not a panel.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != leftView && child != rightView) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout places every child first; the panels are then moved flush against the padded
        // left or right edge, keeping their vertical placement.
        super.onLayout(changed, left, top, right, bottom);
        // the panels lie at their edges, under the surface
        if (leftView != null && leftView.getParent() == this) {
            leftView.layout(getPaddingLeft(), leftView.getTop(),
                    getPaddingLeft() + leftView.getMeasuredWidth(), leftView.getBottom());
        }
        if (rightView != null && rightView.getParent() == this) {
            int r = right - left - getPaddingRight();
            rightView.layout(r - rightView.getMeasuredWidth(), rightView.getTop(), r, rightView.getBottom());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            // The down is recorded but not taken, so child buttons still receive it; only a MOVE
            // that checkStartDrag accepts steals the gesture.
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkStartDrag(ev);
            default:
                // For UP and CANCEL the layout keeps the gesture only while a drag is under way.
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With swipe off, the layout acts as a plain FrameLayout, with no drag, tap or long-press
        // handling.
        if (!swipeEnabled) {
            return super.onTouchEvent(ev);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            // This is reached when no child took the down, so the layout owns the gesture and
            // starts timing a long press.
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                // A drag starting, or vertical movement past the slop as the list scrolls, means
                // the finger is not holding still, so the long press is cancelled.
                if (!dragging && (checkStartDrag(ev) || Math.abs(ev.getY() - downY) > touchSlop)) {
                    removeCallbacks(longPress);
                }
                if (dragging) {
                    // Example: a drag that began at offset 0 with downX 100 and is now at x 160
                    // sets the offset to 60, capped by clamp at the left panel's width.
                    setOffset(clamp(startOffset + ev.getX() - downX));
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                if (dragging) {
                    // Velocity is in px per second, the same unit that release compares with
                    // minFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000);
                    release(velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
                } else if (!longPressed) {
                    if (status != Status.Close) {
                        close();
                    } else {
                        clickItem();
                    }
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                if (dragging) {
                    // Zero velocity leaves the half-width rule alone to decide whether the row
                    // settles open or closed.
                    release(0f, 0f);
                }
                endTouch();
                return true;
        }
        return true;
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        dragging = false;
        longPressed = false;
    }

    private void endTouch() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private boolean checkStartDrag(MotionEvent ev) {
        if (dragging) {
            return true;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        // The drag starts only once horizontal movement passes the touch slop and outweighs
        // vertical movement. Example: with slop 8, dx 20 and dy 5 start it, while dx 20 and dy 25
        // do not.
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        // From a closed row, a drag toward an edge with no panel is refused; once the row is open,
        // a drag either way is allowed so the row can be pushed shut.
        if (offset == 0f && (dx > 0 ? leftView == null : rightView == null)) {
            return false;
        }
        dragging = true;
        // Halts a settle animation so the finger takes the row from where it stands.
        if (animator != null) {
            animator.cancel();
        }
        // Rebasing downX to the current x keeps the surface from jumping by the slop distance
        // already travelled.
        downX = ev.getX();
        startOffset = offset;
        ViewParent parent = getParent();
        if (parent != null) {
            // Stops the list from taking the gesture for a scroll while the row is being dragged.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    /**
     * Example: a left panel of 120 px and a right panel of 200 px give a range of -200 to 120; a
     * missing panel makes its side's limit 0.
     */
    private float clamp(float x) {
        float max = leftView != null ? leftView.getWidth() : 0f;
        float min = rightView != null ? -rightView.getWidth() : 0f;
        return Math.max(min, Math.min(max, x));
    }

    private void release(float xvel, float yvel) {
        for (SwipeListener l : new ArrayList<SwipeListener>(listeners)) {
            l.onHandRelease(this, xvel, yvel);
        }
        float target = 0f;
        if (offset > 0f && leftView != null) {
            float w = leftView.getWidth();
            // Opens on a rightward fling faster than minFlingVelocity, or when past half the panel
            // and not flung back fast. Example: w 200, offset 120 and xvel -100 with
            // minFlingVelocity 400 opens to 200, while xvel -500 closes.
            if (xvel > minFlingVelocity || (offset > w / 2f && xvel > -minFlingVelocity)) {
                target = w;
            }
        } else if (offset < 0f && rightView != null) {
            float w = rightView.getWidth();
            // Mirrors the left case with the signs flipped: a leftward fling, or more than half
            // the right panel uncovered without a fast rightward fling.
            if (-xvel > minFlingVelocity || (-offset > w / 2f && -xvel > -minFlingVelocity)) {
                target = -w;
            }
        }
        animateTo(target);
    }

    private void animateTo(final float target) {
        if (animator != null) {
            animator.cancel();
        }
        // When the offset is already there, setOffset still runs so that panel visibility, status
        // and listeners match the target.
        if (offset == target) {
            setOffset(target);
            return;
        }
        final ValueAnimator anim = ValueAnimator.ofFloat(offset, target);
        anim.setDuration(200);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                float value = (Float) a.getAnimatedValue();
                // Skips frames that would not move the surface, avoiding repeated onUpdate calls
                // at the same value.
                if (value != offset) {
                    setOffset(value);
                }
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
                // An older animation that ends must not clear the field once it holds a newer
                // animation.
                if (animator == anim) {
                    animator = null;
                }
                // A cancelled animation leaves the offset where it stopped, so a new drag or
                // animation continues from there instead of snapping to this target.
                if (!cancelled) {
                    setOffset(target);
                }
            }
        });
        animator = anim;
        anim.start();
    }

    /**
     * Shifts the surface, shows only the panel that is uncovered, sends onUpdate with the offset
     * truncated to int and a top offset of 0, then reports any status change. Close is exactly 0
     * and Open exactly a panel's full width; leaving Close reports onStartOpen, and leaving Open
     * reports onStartClose.
     */
    private void setOffset(float x) {
        offset = x;
        View surface = getSurfaceView();
        if (surface != null) {
            surface.setTranslationX(x);
        }
        if (leftView != null) {
            leftView.setVisibility(x > 0f ? View.VISIBLE : View.INVISIBLE);
        }
        if (rightView != null) {
            rightView.setVisibility(x < 0f ? View.VISIBLE : View.INVISIBLE);
        }
        ArrayList<SwipeListener> copy = new ArrayList<SwipeListener>(listeners);
        for (SwipeListener l : copy) {
            l.onUpdate(this, (int) x, 0);
        }
        Status now;
        if (x == 0f) {
            now = Status.Close;
        } else if ((leftView != null && x == leftView.getWidth()) || (rightView != null && x == -rightView.getWidth())) {
            now = Status.Open;
        } else {
            now = Status.Middle;
        }
        Status before = status;
        if (now == before) {
            return;
        }
        status = now;
        // The same copy serves both loops, so the listeners that heard onUpdate also hear the
        // status change.
        for (SwipeListener l : copy) {
            if (now == Status.Close) {
                l.onClose(this);
            } else if (now == Status.Open) {
                l.onOpen(this);
            } else if (before == Status.Close) {
                l.onStartOpen(this);
            } else {
                l.onStartClose(this);
            }
        }
    }

    /** A tap on a closed row is the list item's click. */
    private void clickItem() {
        // Climbs to the ancestor that is a direct child of the AdapterView, because
        // getPositionForView expects the list's own row view.
        View row = this;
        ViewParent parent = getParent();
        while (parent instanceof View && !(parent instanceof AdapterView)) {
            row = (View) parent;
            parent = parent.getParent();
        }
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        } else {
            // Outside any AdapterView the tap becomes the layout's own click.
            performClick();
        }
    }
}
