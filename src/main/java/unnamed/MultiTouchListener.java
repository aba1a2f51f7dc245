package unnamed;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Finds two- and three-finger double taps in the touch stream of the player and lock screens.
 * A tap is a touch whose fingers all come down and lift again within the tap time without
 * moving; two such taps with the same number of fingers, close together, make a double tap.
 * handleTouchEvent returns true only for the event that completed one (the caller's other
 * gesture detector then does not see it); every other event, and so two-finger drags, passes.
 * The int given with the event (the touched view's id) is handed on to the callback.
 */
public abstract class MultiTouchListener {
    private static final int TAP_TIMEOUT = 300;
    private int maxPointers;
    private long downTime;
    private float downX, downY;
    private boolean moved;
    private int lastTapPointers;
    private long lastTapTime;

    public abstract void onTwoFingerDoubleTap(MotionEvent event, int viewId);

    public abstract void onThreeFingerDoubleTap(MotionEvent event, int viewId);

    public boolean handleTouchEvent(MotionEvent event, int viewId) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                maxPointers = 1;
                downTime = event.getEventTime();
                downX = event.getX();
                downY = event.getY();
                moved = false;
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                maxPointers = Math.max(maxPointers, event.getPointerCount());
                return false;
            case MotionEvent.ACTION_MOVE:
                float slop = 4 * ViewConfiguration.getTouchSlop();
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    moved = true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                return onTapEnd(event, viewId);
            case MotionEvent.ACTION_CANCEL:
                lastTapPointers = 0;
                return false;
        }
        return false;
    }

    private boolean onTapEnd(MotionEvent event, int viewId) {
        long now = event.getEventTime();
        if (maxPointers < 2 || moved || now - downTime > TAP_TIMEOUT) {
            lastTapPointers = 0;
            return false;
        }
        if (lastTapPointers == maxPointers
                && downTime - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()) {
            lastTapPointers = 0;
            if (maxPointers == 2) {
                onTwoFingerDoubleTap(event, viewId);
            } else {
                onThreeFingerDoubleTap(event, viewId);
            }
            return true;
        }
        lastTapPointers = maxPointers;
        lastTapTime = now;
        return false;
    }
}
