/*
 * Supplies 4x4 widget settings to the base class, where the variant picks one of three layouts,
 * and only variant 2 (the v3 layout) drops repeat controls; album, track number and widget type 1
 * stay fixed.
 */
package com.selneria.jetaudio.widget;

import com.selneria.jetaudioplut.R;

public class MediaAppWidgetProvider_4x4 extends MediaAppWidgetProvider_Base {

	@Override
	public int getWidgetType(int variant) {
		return 1;
	}

	@Override
	public int getLayoutId(int variant) {
		// Unlisted values, 0 included, fall to the v2 layout and keep repeat controls.
		switch(variant) {
			case 1:
				return R.layout.appwidget_4x4_v1;
			case 2:
				return R.layout.appwidget_4x4_v3;
			default:
				return R.layout.appwidget_4x4_v2;
		}
	}

	@Override
	public String getCommand() {
		return "cmd_appwidgetupdate_4x4";
	}

	@Override
	public String getTitlePrefix() {
		return "4x4";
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

	public static MediaAppWidgetProvider_4x4 instance = null;

	public static synchronized MediaAppWidgetProvider_4x4 getInstance() {
		if (instance == null) {
			instance = new MediaAppWidgetProvider_4x4();
		}
		return instance;
	}

}
