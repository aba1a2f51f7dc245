/*
 * Draws a progress ring centred in the view's padded area. Each setter stores its value or colour
 * and calls invalidate, so the next onDraw picks it up. onDraw fits the largest square inside the
 * padding, pulls the ring in by half the stroke width, then draws the full background circle and
 * the progress arc over it.
 */
package com.selneria.jetaudio.ui_component.circularprogressindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring showing a download's progress in the browsers' download bar: a full background circle
 * and, over it, an arc from 12 o'clock clockwise for current / max.
 */
public class CircularProgressIndicator extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int maxProgress = 100;
    private int currentProgress = 0;

    public CircularProgressIndicator(Context context) {
        this(context, null);
    }

    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 3 dp turned into pixels, so a display density of 2 gives a 6 px stroke,
        // shared by both paints.
        float stroke = 3f * getResources().getDisplayMetrics().density;
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(stroke);
        backgroundPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.BLUE);
    }

    public void setMaxProgress(int max) {
        maxProgress = max;
        invalidate();
    }

    public void setCurrentProgress(int progress) {
        currentProgress = progress;
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setProgressBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is centred on its path, so without this inset half of it would fall outside the
        // square and be clipped at the view's edges.
        float inset = progressPaint.getStrokeWidth() / 2f;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // The square is centred along the longer side: in a 100×60 view with no padding, size is
        // 60, left is 20 and top is 0.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        oval.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawOval(oval, backgroundPaint);
        // A max of zero or less would divide by zero, so nothing but the circle is drawn. Progress
        // above max is clamped to a full circle: 30 of 120 sweeps 90°, and 150 of 120 sweeps 360°.
        // The start angle of -90° is 12 o'clock, because angles count clockwise from 3 o'clock.
        if (maxProgress > 0 && currentProgress > 0) {
            float sweep = 360f * Math.min(currentProgress, maxProgress) / maxProgress;
            canvas.drawArc(oval, -90f, sweep, false, progressPaint);
        }
    }
}
