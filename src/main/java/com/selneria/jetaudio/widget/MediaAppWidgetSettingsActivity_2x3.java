/*
 * Settings screen for 2x3 widgets: it gives no layout array, so the base disables the layout list.
 * Saving sends cmd_appwidgetupdate_2x3, and the title gains " (2x3)".
 */
package com.selneria.jetaudio.widget;

import android.os.Bundle;

public class MediaAppWidgetSettingsActivity_2x3 extends MediaAppWidgetSettingsActivity_Base {

    public MediaAppWidgetSettingsActivity_2x3() {
        layoutEntriesResId = 0;
        command = "cmd_appwidgetupdate_2x3";
    }

    @Override
    public void boldSaveTitles() {
        super.boldSaveTitles();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getTitle() + " (2x3)");
    }

}
