/*
 * Settings screen for 5x5 widgets: it reuses the 4x4 layout names and saving sends
 * cmd_appwidgetupdate_5x5. As with 4x3 and 4x4, the hide-progress checkbox is enabled only on
 * layout 0.
 */
package com.selneria.jetaudio.widget;

import android.os.Bundle;

import com.selneria.jetaudioplut.R;

public class MediaAppWidgetSettingsActivity_5x5 extends MediaAppWidgetSettingsActivity_Base {

    public MediaAppWidgetSettingsActivity_5x5() {
        layoutEntriesResId = R.array.jetaudiowidget_4x4_entries;
        command = "cmd_appwidgetupdate_5x5";
    }

    @Override
    public void boldSaveTitles() {
        super.boldSaveTitles();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getTitle() + " (5x5)");
    }

}
