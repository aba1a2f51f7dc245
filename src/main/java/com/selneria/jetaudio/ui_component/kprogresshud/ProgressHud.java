/*
 * Every delayed show and dismiss goes through one main-looper Handler, which posts two reusable
 * Runnables. show() marks the box as wanted and either opens the dialog at once or posts showNow
 * after the grace time. dismiss() clears that mark, cancels any pending show, and closes the
 * dialog now or once the rest of the minimum show time has passed. The Dialog and its spinner are
 * built on first open and reused afterwards, and shownAt holds the moment the dialog last
 * appeared.
 */
package com.selneria.jetaudio.ui_component.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Small "busy" box over a dimmed screen while a list loads or an image downloads. Built with
 * create(...).setXxx(...); show() waits the grace time first, so work that ends sooner shows
 * nothing, and once shown the box stays up at least the minimum show time.
 */
public class ProgressHud {
    public enum Style { SPIN_INDETERMINATE }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Dialog dialog;
    private float dimAmount = 0f;
    private int animationSpeed = 1;
    private int graceTime = 0;
    private int minShowTime = 0;
    private long shownAt;
    /**
     * This is true between show() and dismiss(). showNow checks it, so a posted show that is still
     * reached after a dismiss opens nothing.
     */
    private boolean wanted = false;

    private final Runnable showNow = new Runnable() {
        public void run() {
            if (wanted) {
                openDialog();
            }
        }
    };

    private final Runnable dismissNow = new Runnable() {
        public void run() {
            if (dialog != null && dialog.isShowing()) {
                try {
                    // dismiss may throw here if the owning activity's window has already been
                    // removed.
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // its window was already gone with the activity
                }
            }
        }
    };

    protected ProgressHud(Context context) {
        this.context = context;
    }

    public static ProgressHud create(Context context) {
        return new ProgressHud(context);
    }

    public ProgressHud setStyle(Style style) {
        return this;
    }

    public ProgressHud setAnimationSpeed(int speed) {
        // Speeds below 1 are raised to 1, so the spinner's step delay of 1000 / 12 / speed never
        // divides by zero.
        animationSpeed = Math.max(1, speed);
        return this;
    }

    public ProgressHud setGraceTime(int ms) {
        graceTime = ms;
        return this;
    }

    public ProgressHud setMinShowTime(int ms) {
        minShowTime = ms;
        return this;
    }

    public ProgressHud setDimAmount(float amount) {
        dimAmount = amount;
        return this;
    }

    public void show() {
        wanted = true;
        // Dropping a pending dismiss keeps the box up when show() is called again during the
        // minimum show time.
        handler.removeCallbacks(dismissNow);
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        // Removing the earlier post first stops repeated show() calls from stacking, and the grace
        // period restarts from the latest call.
        handler.removeCallbacks(showNow);
        if (graceTime > 0) {
            handler.postDelayed(showNow, graceTime);
        } else {
            openDialog();
        }
    }

    public void dismiss() {
        wanted = false;
        handler.removeCallbacks(showNow);
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        long shownFor = SystemClock.uptimeMillis() - shownAt;
        if (shownFor < minShowTime) {
            // With a 500 ms minimum and the box shown 200 ms ago, the dismiss is posted 300 ms
            // later.
            handler.postDelayed(dismissNow, minShowTime - shownFor);
        } else {
            dismissNow.run();
        }
    }

    private void openDialog() {
        // The window's dim amount is set only here, when the dialog is built, so setDimAmount
        // after the first show no longer changes it.
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            float density = context.getResources().getDisplayMetrics().density;
            FrameLayout box = new FrameLayout(context);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xCC000000);
            background.setCornerRadius(10 * density);
            box.setBackground(background);
            int pad = (int) (20 * density);
            box.setPadding(pad, pad, pad, pad);
            int size = (int) (40 * density);
            box.addView(new SpinView(context), new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
            dialog.setContentView(box);
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(dimAmount);
        }
        try {
            dialog.show();
            // shownAt is updated only when show succeeds, so the minimum-time check measures from
            // a real appearance.
            shownAt = SystemClock.uptimeMillis();
        } catch (WindowManager.BadTokenException e) {
            // the activity is finishing
        }
    }

    /** Twelve spokes of fading white, turned one step every 1000 / 12 / speed ms. */
    private class SpinView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int step = 0;
        private final Runnable turn = new Runnable() {
            public void run() {
                step = (step + 1) % 12;
                invalidate();
                // At speed 1, 1000 / 12 in integer maths is 83 ms, so the spinner makes about one
                // full turn per second; speed 2 gives 41 ms.
                postDelayed(this, 1000 / 12 / animationSpeed);
            }
        };

        SpinView(Context context) {
            super(context);
            paint.setColor(Color.WHITE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The loop starts when the spinner is attached and is removed on detach, so it stops
            // posting once the dialog closes.
            post(turn);
        }

        @Override
        protected void onDetachedFromWindow() {
            removeCallbacks(turn);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float c = getWidth() / 2f;
            paint.setStrokeWidth(getWidth() / 12f);
            for (int i = 0; i < 12; i++) {
                // The spoke at index step is fully opaque (255). The next index gets 255·11/12 =
                // 233, and the spoke at step − 1 gets 255·1/12 = 21.
                paint.setAlpha(255 * (12 - ((i - step + 12) % 12)) / 12);
                canvas.save();
                canvas.rotate(i * 30f, c, c);
                // Each spoke runs from 10% to 30% of the width down from the top edge, then is
                // turned about the centre in 30° steps.
                canvas.drawLine(c, getWidth() * 0.1f, c, getWidth() * 0.3f, paint);
                canvas.restore();
            }
        }
    }
}
