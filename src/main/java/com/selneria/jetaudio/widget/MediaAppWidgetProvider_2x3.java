/*
 * Supplies fixed 2x3 widget settings to the base class and ignores the variant argument wherever
 * one is passed: one layout, its own update command and title prefix, album and track number
 * shown, and repeat controls hidden.
 */
package com.selneria.jetaudio.widget;

import com.selneria.jetaudioplut.R;

public class MediaAppWidgetProvider_2x3 extends MediaAppWidgetProvider_Base {

	@Override
	public int getWidgetType(int variant) {
		return 1;
	}

	@Override
	public int getLayoutId(int variant) {
		return R.layout.appwidget_2x3_def;
	}

	@Override
	public String getCommand() {
		return "cmd_appwidgetupdate_2x3";
	}

	@Override
	public String getTitlePrefix() {
		return "2x3";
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
		return false;
	}

	public static MediaAppWidgetProvider_2x3 instance = null;

	/**
	 * Synchronized lazy creation, so concurrent first calls still get a single shared instance.
	 */
	public static synchronized MediaAppWidgetProvider_2x3 getInstance() {
		if (instance == null) {
			instance = new MediaAppWidgetProvider_2x3();
		}
		return instance;
	}

}
