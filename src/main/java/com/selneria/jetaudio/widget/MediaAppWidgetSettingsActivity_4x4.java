/*
 * Settings screen for 4x4 widgets: layout names come from jetaudiowidget_4x4_entries and saving
 * sends cmd_appwidgetupdate_4x4. For this size the base enables the hide-progress checkbox only on
 * layout 0.
 */
package com.selneria.jetaudio.widget;

import android.os.Bundle;

import com.selneria.jetaudioplut.R;

public class MediaAppWidgetSettingsActivity_4x4 extends MediaAppWidgetSettingsActivity_Base {

    public MediaAppWidgetSettingsActivity_4x4() {
        layoutEntriesResId = R.array.jetaudiowidget_4x4_entries;
        command = "cmd_appwidgetupdate_4x4";
    }

    @Override
    public void boldSaveTitles() {
        super.boldSaveTitles();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getTitle() + " (4x4)");
    }

}
