/*
 * Supplies 4x2 widget settings to the base class, where the variant picks one of three layouts;
 * widget type 1 and the shown album, track number and repeat controls stay the same for every
 * variant.
 */
package com.selneria.jetaudio.widget;

import com.selneria.jetaudioplut.R;

public class MediaAppWidgetProvider_4x2 extends MediaAppWidgetProvider_Base {

	@Override
	public int getWidgetType(int variant) {
		return 1;
	}

	@Override
	public int getLayoutId(int variant) {
		// Values other than 1 and 2, such as 0 or 5, fall to the default layout.
		switch(variant) {
			case 1:
				return R.layout.appwidget_4x2_new;
			case 2:
				return R.layout.appwidget_4x2_v3;
			default:
				return R.layout.appwidget_4x2_def;
		}
	}

	@Override
	public String getCommand() {
		return "cmd_appwidgetupdate_4x2";
	}

	@Override
	public String getTitlePrefix() {
		return "4x2";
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
		return true;
	}

	public static MediaAppWidgetProvider_4x2 instance = null;

	public static synchronized MediaAppWidgetProvider_4x2 getInstance() {
		if (instance == null) {
			instance = new MediaAppWidgetProvider_4x2();
		}
		return instance;
	}

}
