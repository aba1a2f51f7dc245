/*
 * Supplies 4x3 widget settings to the base class, where the variant picks one of three layouts,
 * and variant 2 (the v3 layout) also hides album and repeat controls; widget type 1 and the shown
 * track number stay fixed.
 */
package com.selneria.jetaudio.widget;

import com.selneria.jetaudioplut.R;

public class MediaAppWidgetProvider_4x3 extends MediaAppWidgetProvider_Base {

	@Override
	public int getWidgetType(int variant) {
		return 1;
	}

	@Override
	public int getLayoutId(int variant) {
		// The default branch, not a case 0, maps to v2, so 0 or any unknown value gets the v2
		// layout along with album and repeat controls.
		switch(variant) {
			case 1:
				return R.layout.appwidget_4x3_v1;
			case 2:
				return R.layout.appwidget_4x3_v3;
			default:
				return R.layout.appwidget_4x3_v2;
		}
	}

	@Override
	public String getCommand() {
		return "cmd_appwidgetupdate_4x3";
	}

	@Override
	public String getTitlePrefix() {
		return "4x3";
	}

	@Override
	public boolean isAlbumVisible(int variant) {
		return (variant != 2);
	}

	@Override
	public boolean isTrackNumberVisible(int variant) {
		return true;
	}

	@Override
	public boolean hasRepeatControls(int variant) {
		return (variant != 2);
	}

	public static MediaAppWidgetProvider_4x3 instance = null;

	public static synchronized MediaAppWidgetProvider_4x3 getInstance() {
		if (instance == null) {
			instance = new MediaAppWidgetProvider_4x3();
		}
		return instance;
	}

}
