package com.selneria.jetaudio.ui_component.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Container (player's top and bottom panels) that shows, behind its children, a blurred and
 * dimmed copy of what the blur target draws under it. The copy is made by drawing the target
 * into a bitmap shrunk by the blur radius and stretching it back with filtering. Without auto
 * update the copy is taken once per setBlurTarget; with it, on every draw.
 */
public class BlurView extends FrameLayout {
    private static final int OVERLAY_COLOR = 0x4D000000;
    private ViewGroup target;
    private float radius = 10f;
    private boolean autoUpdate = true;
    private boolean enabled = true;
    private static boolean capturing = false;
    private Bitmap blurred;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect dest = new Rect();
    private final int[] myLocation = new int[2];
    private final int[] targetLocation = new int[2];

    public BlurView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public BlurView setBlurTarget(ViewGroup root) {
        target = root;
        releaseBitmap();
        invalidate();
        return this;
    }

    public BlurView setBlurRadius(float value) {
        radius = value;
        releaseBitmap();
        invalidate();
        return this;
    }

    public void setBlurAutoUpdate(boolean value) {
        autoUpdate = value;
    }

    public void setBlurEnabled(boolean value) {
        enabled = value;
        if (!value) {
            releaseBitmap();
        }
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // while a target is being copied the blur views (parts of it) stay out of the copy
        if (!capturing) {
            super.draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!enabled || target == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        if (blurred == null || autoUpdate) {
            capture();
        }
        if (blurred != null) {
            dest.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(blurred, null, dest, paint);
            canvas.drawColor(OVERLAY_COLOR);
        }
    }

    private void capture() {
        float factor = Math.max(2f, radius * 0.8f);
        int w = Math.max(1, (int) (getWidth() / factor));
        int h = Math.max(1, (int) (getHeight() / factor));
        if (blurred == null || blurred.getWidth() != w || blurred.getHeight() != h) {
            releaseBitmap();
            blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        blurred.eraseColor(0);
        getLocationInWindow(myLocation);
        target.getLocationInWindow(targetLocation);
        Canvas c = new Canvas(blurred);
        c.scale(w / (float) getWidth(), h / (float) getHeight());
        c.translate(targetLocation[0] - myLocation[0], targetLocation[1] - myLocation[1]);
        capturing = true;
        try {
            target.draw(c);
        } finally {
            capturing = false;
        }
    }

    private void releaseBitmap() {
        if (blurred != null) {
            blurred.recycle();
            blurred = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseBitmap();
    }
}
