/*
 * Settings screen for 2x2 widgets: it gives no layout array, so the base disables the layout list.
 * Saving sends cmd_appwidgetupdate_2x2, and the title gains " (2x2)".
 */
package com.selneria.jetaudio.widget;

import android.os.Bundle;

public class MediaAppWidgetSettingsActivity_2x2 extends MediaAppWidgetSettingsActivity_Base {

    public MediaAppWidgetSettingsActivity_2x2() {
        layoutEntriesResId = 0;
        command = "cmd_appwidgetupdate_2x2";
    }

    @Override
    public void boldSaveTitles() {
        super.boldSaveTitles();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getTitle() + " (2x2)");
    }

}
