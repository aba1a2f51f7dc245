/*
 * Builds a centred hint, two hidden targets and two end tabs in code; the caller supplies their
 * images through the resource setters. onTouchEvent carries one drag through shared state:
 * ACTION_DOWN picks the tab under x and records downX, ACTION_MOVE slides that tab within its
 * travel and fires once past the threshold, and ACTION_UP or ACTION_CANCEL puts the tabs back.
 * When hold-after-trigger is set for a side, its triggered tab stays at the far end until reset()
 * is called.
 */
package com.selneria.jetaudio.utils.LockScreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Slide-to-act bar of the lock screen: a tab at each end (1 = left, 2 = right). Dragging a tab
 * across two thirds of the bar fires onTrigger with its handle; grabbing and releasing report
 * onTabStateChanged with the grabbed handle, then 0.
 */
public class SlidingTab extends FrameLayout {

    public interface OnTriggerListener {
        void onTrigger(View view, int whichHandle);

        void onTabStateChanged(View view, int tabState);
    }

    private final ImageView[] tabs = new ImageView[2];
    private final ImageView[] targets = new ImageView[2];
    private final TextView hintView;
    private final boolean[] holdAfterTrigger = {false, false};
    private OnTriggerListener listener;
    private int grabbed;
    private boolean triggered;
    private float downX;
    private int rightHintResId;

    public SlidingTab(Context context) {
        this(context, null);
    }

    public SlidingTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        hintView = new TextView(context);
        hintView.setVisibility(View.INVISIBLE);
        // The hint is added first, so it is drawn beneath the targets and tabs.
        addView(hintView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        for (int i = 0; i < 2; i++) {
            int side = (i == 0) ? Gravity.LEFT : Gravity.RIGHT;
            int other = (i == 0) ? Gravity.RIGHT : Gravity.LEFT;
            targets[i] = new ImageView(context);
            targets[i].setVisibility(View.INVISIBLE);
            // Each target sits at the opposite end from its tab, where that tab is dragged to.
            addView(targets[i], new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, other | Gravity.CENTER_VERTICAL));
            tabs[i] = new ImageView(context);
            addView(tabs[i], new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, side | Gravity.CENTER_VERTICAL));
        }
    }

    public void setHoldAfterTrigger(boolean holdLeft, boolean holdRight) {
        holdAfterTrigger[0] = holdLeft;
        holdAfterTrigger[1] = holdRight;
    }

    public void setLeftTabResources(int iconId, int targetId, int barId, int tabId) {
        setTabResources(0, iconId, targetId, barId, tabId);
    }

    public void setRightTabResources(int iconId, int targetId, int barId, int tabId) {
        setTabResources(1, iconId, targetId, barId, tabId);
    }

    private void setTabResources(int i, int iconId, int targetId, int barId, int tabId) {
        tabs[i].setImageResource(iconId);
        tabs[i].setBackgroundResource(tabId);
        targets[i].setImageResource(targetId);
        // Only the right side's bar resource is used, as the hint's background; the left side's
        // barId is ignored.
        if (i == 1) {
            hintView.setBackgroundResource(barId);
        }
    }

    public void setOnTriggerListener(OnTriggerListener l) {
        listener = l;
    }

    public void setRightHintText(int resId) {
        rightHintResId = resId;
        hintView.setText(resId);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                grabbed = 0;
                for (int i = 0; i < 2; i++) {
                    // Only x is tested, so a touch at any height within a tab's horizontal span
                    // grabs it; if both spans contain x, the right tab wins.
                    if (x >= tabs[i].getLeft() && x <= tabs[i].getRight()) {
                        grabbed = i + 1;
                    }
                }
                if (grabbed == 0) {
                    // Returning false on ACTION_DOWN means the rest of this gesture is not
                    // delivered to this view.
                    return false;
                }
                downX = x;
                triggered = false;
                targets[grabbed - 1].setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.onTabStateChanged(this, grabbed);
                }
                hintView.setVisibility((grabbed == 2 && rightHintResId != 0) ? View.VISIBLE : View.INVISIBLE);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once triggered, further moves are ignored, so onTrigger fires at most once per
                // drag.
                if (grabbed == 0 || triggered) {
                    return true;
                }
                ImageView tab = tabs[grabbed - 1];
                float travel = getWidth() - tab.getWidth();
                // The left tab moves only rightward, from 0 to travel, and the right tab only
                // leftward, from 0 to -travel. With a 300 px bar and a 60 px tab, travel is 240
                // and the threshold is 200, so a 250 px drag is clamped to 240 and triggers.
                float dx = (grabbed == 1) ? Math.max(0, Math.min(x - downX, travel)) : Math.min(0, Math.max(x - downX, -travel));
                tab.setTranslationX(dx);
                if (Math.abs(dx) >= getWidth() * 2 / 3f) {
                    triggered = true;
                    int handle = grabbed;
                    // Without hold, the tabs are reset before the listener runs, so the listener
                    // sees them back at rest.
                    if (!holdAfterTrigger[handle - 1]) {
                        reset();
                    }
                    if (listener != null) {
                        listener.onTrigger(this, handle);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release, the grabbed tab is reset unless it triggered with hold set for its
                // side; the listener then gets state 0 in either case.
                if (grabbed != 0 && !(triggered && holdAfterTrigger[grabbed - 1])) {
                    reset();
                }
                if (listener != null) {
                    listener.onTabStateChanged(this, 0);
                }
                grabbed = 0;
                return true;
            default:
                return true;
        }
    }

    /** Puts both tabs back at their ends and hides the targets and the hint. */
    public void reset() {
        for (int i = 0; i < 2; i++) {
            tabs[i].setTranslationX(0);
            targets[i].setVisibility(View.INVISIBLE);
        }
        hintView.setVisibility(View.INVISIBLE);
    }
}
