/*
 * Background step that TrackQueueCollector uses when a license is required. It plays or enqueues
 * the collected list from startIndex, choosing by the collector's playNow flag just as the direct
 * path does, and does nothing afterwards.
 */
package com.selneria.jetaudio;

import java.util.ArrayList;

import unnamed.BackgroundTask;

public class DeferredPlayback implements BackgroundTask.TaskCallback {
	public final TrackQueueCollector queueCollector;
	public final ArrayList list;
	public final int startIndex;

	public DeferredPlayback(TrackQueueCollector queueCollector, ArrayList list, int startIndex) {
		this.queueCollector = queueCollector;
		this.list = list;
		this.startIndex = startIndex;
	}

	@Override
	public boolean doInBackground() {
		if (queueCollector.playNow)
			return MediaActions.playTracks(queueCollector.activity, list, startIndex, false);
		else
			return MediaActions.enqueueTracksAt(queueCollector.activity, list, 1, startIndex, false);
	}

	@Override
	public void onPostExecute(boolean result) {}
}
