/*
 * Supplies 4x1 widget settings to the base class, where variant 1 switches layout, widget type and
 * repeat controls together; album stays hidden and the track number stays shown for every variant.
 */
package com.selneria.jetaudio.widget;

import com.selneria.jetaudioplut.R;

public class MediaAppWidgetProvider_4x1 extends MediaAppWidgetProvider_Base {

	@Override
	public int getWidgetType(int variant) {
		// Only exactly 1 gives type 1, so 0, 2 or any other value gives 0.
		if (variant == 1)
			return 1;
		else
			return 0;
	}

	@Override
	public int getLayoutId(int variant) {
		if (variant == 1)
			return R.layout.appwidget_4x1_new;
		else
			return R.layout.appwidget_4x1_def;
	}

	@Override
	public String getCommand() {
		return "cmd_appwidgetupdate_4x1";
	}

	@Override
	public String getTitlePrefix() {
		return "4x1";
	}

	@Override
	public boolean isAlbumVisible(int variant) {
		return false;
	}

	@Override
	public boolean isTrackNumberVisible(int variant) {
		return true;
	}

	@Override
	public boolean hasRepeatControls(int variant) {
		return variant == 1;
	}

	public static MediaAppWidgetProvider_4x1 instance = null;

	public static synchronized MediaAppWidgetProvider_4x1 getInstance() {
		if (instance == null) {
			instance = new MediaAppWidgetProvider_4x1();
		}
		return instance;
	}

}
