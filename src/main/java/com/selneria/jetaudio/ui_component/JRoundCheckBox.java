package com.selneria.jetaudio.ui_component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

/**
 * Round check mark of the browsers' rows in select mode: an empty ring, or a disc of the
 * checked colour with a white tick. In list rows the ring follows the theme (dark ring on a
 * light theme); over grid art it sits on a translucent dark disc with a white ring.
 * The row's click listener toggles it.
 */
public class JRoundCheckBox extends View implements Checkable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tick = new Path();
    private boolean checked = false;
    private int checkedColor = 0xFF2196F3;
    private boolean gridStyle = false;

    public JRoundCheckBox(Context context) {
        super(context);
    }

    public JRoundCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JRoundCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setChecked(boolean value) {
        if (checked != value) {
            checked = value;
            invalidate();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public void setCheckedColor(int color) {
        checkedColor = color;
        invalidate();
    }

    /** The ring follows the browser theme's list background (callers pass the theme either way round). */
    public void setForListView(boolean light) {
        gridStyle = false;
        invalidate();
    }

    public void setForGridView() {
        gridStyle = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - density;
        if (radius <= 0) {
            return;
        }
        if (gridStyle) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x60000000);
            canvas.drawCircle(cx, cy, radius, paint);
        }
        if (checked) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(checkedColor);
            canvas.drawCircle(cx, cy, radius, paint);
            tick.reset();
            tick.moveTo(cx - radius * 0.45f, cy);
            tick.lineTo(cx - radius * 0.1f, cy + radius * 0.35f);
            tick.lineTo(cx + radius * 0.5f, cy - radius * 0.3f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xFFFFFFFF);
            canvas.drawPath(tick, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f * density);
            paint.setColor(gridStyle || !unnamed.ThemeUtils.isLightTheme() ? 0xFFFFFFFF : 0x8A000000);
            canvas.drawCircle(cx, cy, radius - density, paint);
        }
    }
}
