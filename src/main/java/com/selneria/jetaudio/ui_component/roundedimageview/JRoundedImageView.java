package com.selneria.jetaudio.ui_component.roundedimageview;

import android.content.Context;
import android.util.AttributeSet;

import com.makeramen.roundedimageview.RoundedImageView;

/**
 * Album art view with rounded corners; the player and lock screen set the radius with
 * setCornerRadius (0 for square art).
 */
public class JRoundedImageView extends RoundedImageView {

    public JRoundedImageView(Context context) {
        super(context);
    }

    public JRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
