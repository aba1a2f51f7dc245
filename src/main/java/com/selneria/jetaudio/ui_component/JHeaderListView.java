package com.selneria.jetaudio.ui_component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Track/album list that can carry the album header (Browser_Base.updateAlbumHeader); ListView
 * already adds and removes header views at any time.
 */
public class JHeaderListView extends ListView {

    public JHeaderListView(Context context) {
        super(context);
    }

    public JHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
