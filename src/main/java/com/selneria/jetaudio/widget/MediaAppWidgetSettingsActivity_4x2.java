/*
 * Settings screen for 4x2 widgets: layout names come from jetaudiowidget_4x2_entries, saving sends
 * cmd_appwidgetupdate_4x2 and the title gains " (4x2)". No size-specific progress rule applies.
 */
package com.selneria.jetaudio.widget;

import android.os.Bundle;

import com.selneria.jetaudioplut.R;

public class MediaAppWidgetSettingsActivity_4x2 extends MediaAppWidgetSettingsActivity_Base {

    public MediaAppWidgetSettingsActivity_4x2() {
        layoutEntriesResId = R.array.jetaudiowidget_4x2_entries;
        command = "cmd_appwidgetupdate_4x2";
    }

    @Override
    public void boldSaveTitles() {
        super.boldSaveTitles();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getTitle() + " (4x2)");
    }

}
