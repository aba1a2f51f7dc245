/*
 * Acts on a track menu choice: 1 enqueues the tracks, and 2 plays them, through a BackgroundTask
 * with PermissionCallback when a license is required and through playTracks directly otherwise.
 * Any other choice does nothing.
 */
package com.selneria.jetaudio;

import java.util.ArrayList;

import unnamed.BackgroundTask;
import unnamed.FeatureFlags;

public class TrackMenuListener implements MediaActions.ChoiceListener {
	public final TrackBrowserActivity activity;
	public final ArrayList tracks;

	public TrackMenuListener(TrackBrowserActivity activity, ArrayList tracks) {
		this.activity = activity;
		this.tracks = tracks;
	}

	@Override
	public void onChoice(int choice) {
		if (choice == 1)
			MediaActions.enqueueTracks(activity, tracks, 1);
		else if (choice == 2) {
			if (FeatureFlags.isLicenseRequired())
				BackgroundTask.execute(activity, false, new PermissionCallback(this));
			else
				MediaActions.playTracks(activity, tracks, -1, false);
		}
	}
}
