/*
 * Settings screen for 4x3 widgets: layout names come from jetaudiowidget_4x3_entries and saving
 * sends cmd_appwidgetupdate_4x3. For this size the base enables the hide-progress checkbox only on
 * layout 0.
 */
package com.selneria.jetaudio.widget;

import android.os.Bundle;

import com.selneria.jetaudioplut.R;

public class MediaAppWidgetSettingsActivity_4x3 extends MediaAppWidgetSettingsActivity_Base {

    public MediaAppWidgetSettingsActivity_4x3() {
        layoutEntriesResId = R.array.jetaudiowidget_4x3_entries;
        command = "cmd_appwidgetupdate_4x3";
    }

    @Override
    public void boldSaveTitles() {
        super.boldSaveTitles();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getTitle() + " (4x3)");
    }

}
