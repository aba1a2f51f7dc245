/*
 * Supplies 5x5 widget settings to the base class, where the variant picks one of three layouts,
 * and only variant 2 (the v3 layout) drops repeat controls; album, track number and widget type 1
 * stay fixed.
 */
package com.selneria.jetaudio.widget;

import com.selneria.jetaudioplut.R;

public class MediaAppWidgetProvider_5x5 extends MediaAppWidgetProvider_Base {

	@Override
	public int getWidgetType(int variant) {
		return 1;
	}

	@Override
	public int getLayoutId(int variant) {
		// Unlisted values, 0 included, fall to the v2 layout and keep repeat controls.
		switch(variant) {
			case 1:
				return R.layout.appwidget_5x5_v1;
			case 2:
				return R.layout.appwidget_5x5_v3;
			default:
				return R.layout.appwidget_5x5_v2;
		}
	}

	@Override
	public String getCommand() {
		return "cmd_appwidgetupdate_5x5";
	}

	@Override
	public String getTitlePrefix() {
		return "5x5";
	}

	@Override
	public boolean isAlbumVisible(int variant) {
		return true;
	}

	@Override
	public boolean isTrackNumberVisible(int variant) {
		return true;
	}

	@Override
	public boolean hasRepeatControls(int variant) {
		return (variant != 2);
	}

	public static MediaAppWidgetProvider_5x5 instance = null;

	public static synchronized MediaAppWidgetProvider_5x5 getInstance() {
		if (instance == null) {
			instance = new MediaAppWidgetProvider_5x5();
		}
		return instance;
	}

}
