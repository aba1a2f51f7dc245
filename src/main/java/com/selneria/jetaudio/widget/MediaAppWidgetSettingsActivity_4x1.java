/*
 * Settings screen for 4x1 widgets: layout names come from jetaudiowidget_4x1_entries and saving
 * sends cmd_appwidgetupdate_4x1. For this size the base disables the hide-progress checkbox on
 * layout 0.
 */
package com.selneria.jetaudio.widget;

import android.os.Bundle;

import com.selneria.jetaudioplut.R;

public class MediaAppWidgetSettingsActivity_4x1 extends MediaAppWidgetSettingsActivity_Base {

    public MediaAppWidgetSettingsActivity_4x1() {
        layoutEntriesResId = R.array.jetaudiowidget_4x1_entries;
        command = "cmd_appwidgetupdate_4x1";
    }

    @Override
    public void boldSaveTitles() {
        super.boldSaveTitles();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getTitle() + " (4x1)");
    }

}
