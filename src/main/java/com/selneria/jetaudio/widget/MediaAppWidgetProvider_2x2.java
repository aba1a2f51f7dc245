/*
 * Supplies fixed 2x2 widget settings to the base class and ignores the variant argument wherever
 * one is passed: one layout, its own update command and title prefix, the track number shown, and
 * album and repeat controls hidden.
 */
package com.selneria.jetaudio.widget;

import com.selneria.jetaudioplut.R;

public class MediaAppWidgetProvider_2x2 extends MediaAppWidgetProvider_Base {

	@Override
	public int getWidgetType(int variant) {
		return 1;
	}

	@Override
	public int getLayoutId(int variant) {
		return R.layout.appwidget_2x2_def;
	}

	@Override
	public String getCommand() {
		return "cmd_appwidgetupdate_2x2";
	}

	@Override
	public String getTitlePrefix() {
		return "2x2";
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
		return false;
	}

	public static MediaAppWidgetProvider_2x2 instance = null;

	/**
	 * Synchronized, so concurrent first calls still create a single shared instance.
	 */
	public static synchronized MediaAppWidgetProvider_2x2 getInstance() {
		if (instance == null) {
			instance = new MediaAppWidgetProvider_2x2();
		}
		return instance;
	}

}
