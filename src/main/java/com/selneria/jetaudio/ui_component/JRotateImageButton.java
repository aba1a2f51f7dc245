/*
 * Turns touches around the knob's centre into a position from 0 to maxRange, rotates the drawing
 * to match, and reports the gesture to the BoostEventListener. The touch angle is clamped to the
 * sweep and scaled to a position, and every change goes through setPos, which keeps the position
 * within 0..maxRange. A gesture reports onRotateStart, then onRotateChanged on each real change,
 * and finally a last onRotateChanged and onRotateEnd.
 */
package com.selneria.jetaudio.ui_component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import unnamed.BoostEventListener;

/**
 * Rotary knob of the sound-effect screens. Its position runs from 0 to the max range (100
 * unless set) over a 270 degree sweep, the centre pointing up; the background stays still
 * and the image turns with the position. Touching or dragging around the knob's centre moves
 * it to the touched angle and reports to the BoostEventListener; setPos reports nothing.
 */
public class JRotateImageButton extends ImageButton {
    private static final float SWEEP = 270f;
    private int maxRange = 100;
    private int pos = 0;
    /**
     * Position at the start of the gesture, used to tell onRotateEnd whether the gesture changed
     * anything.
     */
    private int startPos;
    private BoostEventListener notifier;

    public JRotateImageButton(Context context) {
        super(context);
    }

    public JRotateImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JRotateImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEventNotifier(BoostEventListener listener) {
        notifier = listener;
    }

    public void setMaxRange(int max) {
        maxRange = max;
        // A smaller range clamps the current position into it.
        setPos(pos);
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int position) {
        pos = Math.max(0, Math.min(maxRange, position));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Position 50 of 100 gives 0 degrees (up), 0 gives -135 and 100 gives 135; a range of 0
        // draws without rotation instead of dividing by zero.
        float angle = maxRange > 0 ? SWEEP * pos / maxRange - SWEEP / 2f : 0f;
        canvas.save();
        canvas.rotate(angle, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                startPos = pos;
                setPressed(true);
                if (notifier != null) {
                    notifier.onRotateStart(pos);
                }
                moveTo(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (notifier != null) {
                    // The final value is sent with false, apparently marking the end of a gesture
                    // as opposed to the true sent while dragging, followed by whether the position
                    // differs from where the touch started.
                    notifier.onRotateChanged(pos, false);
                    notifier.onRotateEnd(pos != startPos);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        // 0 degrees straight up, clockwise positive
        float angle = (float) Math.toDegrees(Math.atan2(dx, -dy));
        // The dead zone below the knob sticks to the nearest end; directly below, atan2 gives 180,
        // which becomes 135, the maximum.
        angle = Math.max(-SWEEP / 2f, Math.min(SWEEP / 2f, angle));
        // A touch right of centre gives 90 degrees, so with a range of 100 the position is
        // round(225 / 270 * 100) = 83.
        int newPos = Math.round((angle + SWEEP / 2f) / SWEEP * maxRange);
        // Only a real change of position is reported to the listener.
        if (newPos != pos) {
            setPos(newPos);
            if (notifier != null) {
                notifier.onRotateChanged(pos, true);
            }
        }
    }
}
