package com.selneria.jetaudio.ui_component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * Flipper of the player's volume/controls panels, the timer dialog and the album art downloader.
 */
public class JViewFlipper extends ViewFlipper {

    public JViewFlipper(Context context) {
        super(context);
    }

    public JViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
