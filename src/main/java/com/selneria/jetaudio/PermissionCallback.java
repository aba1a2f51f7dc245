/*
 * Background body for TrackMenuListener's play choice when a license is required. It plays the
 * menu's tracks with the same arguments the direct path uses, and nothing runs afterwards.
 */
package com.selneria.jetaudio;

import unnamed.BackgroundTask;

public class PermissionCallback implements BackgroundTask.TaskCallback {
	public final TrackMenuListener menuListener;

	public PermissionCallback(TrackMenuListener menuListener) {
		this.menuListener = menuListener;
	}

	@Override
	public boolean doInBackground() {
		return MediaActions.playTracks(menuListener.activity, menuListener.tracks, -1, false);
	}

	@Override
	public void onPostExecute(boolean result) {}
}
