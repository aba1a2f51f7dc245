package com.selneria.jetaudio.ui_component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn with an outline of another colour (player texts over album art), so it stays
 * readable on any background. No outline until setStroke is called.
 */
public class JOutlineTextView extends TextView {
    private boolean hasStroke = false;
    private int strokeColor;
    private boolean drawingStroke = false;

    public JOutlineTextView(Context context) {
        super(context);
    }

    public JOutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JOutlineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setStroke(int color) {
        strokeColor = color;
        hasStroke = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasStroke) {
            super.onDraw(canvas);
            return;
        }
        // The text is drawn twice: first as a stroke in the outline colour, then filled on top.
        ColorStateList textColors = getTextColors();
        TextPaint paint = getPaint();
        drawingStroke = true;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        setTextColor(strokeColor);
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0f);
        setTextColor(textColors);
        drawingStroke = false;
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        // setTextColor inside onDraw would otherwise ask for another frame, endlessly.
        if (!drawingStroke) {
            super.invalidate();
        }
    }
}
