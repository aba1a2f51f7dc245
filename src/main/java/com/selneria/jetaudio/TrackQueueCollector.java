package com.selneria.jetaudio;

import android.database.Cursor;

import java.util.ArrayList;

import unnamed.BackgroundTask;
import unnamed.FeatureFlags;
import unnamed.ListUtils;
import unnamed.MediaItem;

/**
 * Builds one track list from a cursor of IDs and remembers where the row matching the activity's
 * playlist ID begins. It then plays or queues the list from there.
 */
public class TrackQueueCollector implements TrackBrowserActivity.TrackListCallback {
	public final TrackBrowserActivity activity;
	public final int idColumn, positionOffset;
	public final MediaItem targetItem;
	public final boolean playNow;
	public int foundIndex;

	public TrackQueueCollector(TrackBrowserActivity activity, int idColumn, int positionOffset, MediaItem targetItem,
			boolean playNow) {
		this.activity = activity;
		this.idColumn = idColumn;
		this.positionOffset = positionOffset;
		this.targetItem = targetItem;
		this.playNow = playNow;
		foundIndex = -1;
	}

	@Override
	public void onTracksLoaded(ArrayList<MediaItem> list) {
		try {
			activity.trackList = list;

			if (!ListUtils.isEmpty(list)) {
				// With a match at 5 and a positionOffset of 2, playback starts at track 7.
				int startIndex = -1;

				// Start from the matching row if one was found, else look up the target item
				if (foundIndex >= 0)
					startIndex = foundIndex + positionOffset;
				else
					startIndex = MediaItem.indexOf(list, targetItem);

				boolean processInBackground = false;

				// A remote item at the start position routes the action through a background task
				// when a license is required.
				if (FeatureFlags.isLicenseRequired() && MediaItem.isRemoteAt(list, startIndex))
					processInBackground = true;
	
				if (processInBackground)
					BackgroundTask.execute(activity, false, new DeferredPlayback(this, list, startIndex));
				else if (playNow)
					MediaActions.playTracks(activity, list, startIndex, false);
				else
					MediaActions.enqueueTracksAt(activity, list, 1, startIndex, false);
			}
		}
		catch (Exception e) {}
	}

	@Override
	public void onCursorLoaded(Cursor cursor, ArrayList<MediaItem> list) {
		try {
			long id = cursor.getLong(idColumn);

			if (id == activity.playlistId)
				foundIndex = list.size();

			list.addAll(MediaActions.getPlaylistItems(activity, id, true));
		}
		catch (Exception e) {}
	}
}
