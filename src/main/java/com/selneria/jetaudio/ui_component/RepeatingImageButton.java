package com.selneria.jetaudio.ui_component;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * ImageButton that, once long-pressed, calls its RepeatListener every interval while it is
 * held (prev/next scan in the player). The listener gets the time held and a running count;
 * on release it is called once more with count -1. A short press stays an ordinary click.
 */
public class RepeatingImageButton extends ImageButton {
    private long startTime;
    private int repeatCount;
    private RepeatListener listener;
    private long interval = 500;

    private final Runnable repeater = new Runnable() {
        public void run() {
            doRepeat(false);
            if (isPressed()) {
                postDelayed(this, interval);
            }
        }
    };

    public RepeatingImageButton(Context context) {
        this(context, null);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        setLongClickable(true);
    }

    public void setRepeatListener(RepeatListener l, long intervalMs) {
        listener = l;
        interval = intervalMs;
    }

    @Override
    public boolean performLongClick() {
        startTime = SystemClock.elapsedRealtime();
        repeatCount = 0;
        post(repeater);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            stopRepeating();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // the key repeat of a held key does the long press
            super.onKeyDown(keyCode, event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            stopRepeating();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void stopRepeating() {
        removeCallbacks(repeater);
        if (startTime != 0) {
            doRepeat(true);
            startTime = 0;
        }
    }

    private void doRepeat(boolean last) {
        long now = SystemClock.elapsedRealtime();
        if (listener != null) {
            listener.onRepeat(this, now - startTime, last ? -1 : repeatCount++);
        }
    }

    public interface RepeatListener {
        /**
         * @param howlong time in ms since the long press began
         * @param repcnt  0, 1, 2 ... while held; -1 once on release
         */
        void onRepeat(View v, long howlong, int repcnt);
    }
}
