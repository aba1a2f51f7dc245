/*
 * Supplies fixed 3x3 widget settings to the base class and ignores the variant argument wherever
 * one is passed: one layout, its own update command and title prefix, with album, track number and
 * repeat controls all shown.
 */
package com.selneria.jetaudio.widget;

import com.selneria.jetaudioplut.R;

public class MediaAppWidgetProvider_3x3 extends MediaAppWidgetProvider_Base {

	@Override
	public int getWidgetType(int variant) {
		return 1;
	}

	@Override
	public int getLayoutId(int variant) {
		return R.layout.appwidget_3x3_def;
	}

	@Override
	public String getCommand() {
		return "cmd_appwidgetupdate_3x3";
	}

	@Override
	public String getTitlePrefix() {
		return "3x3";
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

	public static MediaAppWidgetProvider_3x3 instance = null;

	/**
	 * Synchronized lazy creation, so concurrent first calls still get a single shared instance.
	 */
	public static synchronized MediaAppWidgetProvider_3x3 getInstance() {
		if (instance == null) {
			instance = new MediaAppWidgetProvider_3x3();
		}
		return instance;
	}

}
