/*
 * Walks a cursor row by row behind a modal progress dialog, passing each row to an optional
 * callback that fills items, and delivers items at the end. onPreExecute builds the dialog first,
 * because every later callback uses it. The loop publishes each row index, and onProgressUpdate
 * moves the bar and, at a throttled rate, shows the row text the loop stored in rowText.
 * CancelClickListener sets cancelled, which stops the loop at the next row and stops onPostExecute
 * from delivering items; onPostExecute closes the cursor and dismisses the dialog.
 */
package com.selneria.jetaudio;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;

import com.selneria.jetaudioplut.R;

import java.util.ArrayList;

import unnamed.BackgroundTask;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.ProgressDialog;
import unnamed.TextHelper;

public class ProgressTask extends BackgroundTask<String,Integer,Void> {
	public final TrackBrowserActivity activity;
	public final Context context;
	/**
	 * total is the dialog's maximum and the upper bound checked before showing row text; a
	 * columnIndex below zero turns row text off.
	 */
	public final int total, columnIndex;
	public final Cursor cursor;
	public final TrackBrowserActivity.TrackListCallback callback;
	public ProgressDialog progressDialog;
	public volatile boolean cancelled = false;
	// text of the row the background loop is on, for the dialog's detail line
	public volatile String rowText = null;
	public ArrayList<MediaItem> items = new ArrayList<MediaItem>();
	public long lastProgressTime = 0;

	public ProgressTask(TrackBrowserActivity activity, Context context, int total, int columnIndex, Cursor cursor, TrackBrowserActivity.TrackListCallback callback) {
		super();

		this.activity = activity;
		this.context = context;
		this.total = total;
		this.columnIndex = columnIndex;
		this.cursor = cursor;
		this.callback = callback;
	}

	@Override
	public Void doInBackground(String... params) {
		try {
			// The cursor is rewound so reading starts at the first row; index counts rows from 0
			// to match the dialog's progress.
			cursor.moveToFirst();
			int index = 0;

			while (!cursor.isAfterLast()) {
				// The callback sees the row before the cancel check, so the row on which the
				// cancel is noticed is still added to items.
				if (callback != null)
					callback.onCursorLoaded(cursor, items);
				if (cancelled)
					break;
				if (columnIndex >= 0)
					rowText = cursor.getString(columnIndex);
				Integer[] progressVals = new Integer[1];
				progressVals[0] = index;
				publishProgress(progressVals);
				cursor.moveToNext();
				index++;
			}
			completeBackground();
		}
		catch (Exception e) { Logger.error(e.toString()); }

		return null;
	}
	@Override
	public void onPostExecute(Void arg0) {
		super.onPostExecute(arg0);

		cursor.close();

		// A cancelled run still closes the cursor and dismisses the dialog, but it never passes
		// the partial items to onTracksLoaded.
		if (callback != null && !cancelled)
			callback.onTracksLoaded(items);
		
		progressDialog.dismissDialog();
	}
	@Override
	public void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		if (values != null && values.length > 0) {
			int index = values[0];

			progressDialog.setProgress(index);

			// Show the current item's text, at most every 300 ms
			if (SystemClock.uptimeMillis() - lastProgressTime > 300) {
				// Example: with updates at 1000, 1250 and 1301 ms of uptime, the text changes at
				// 1000 and 1301 only, while the bar moves on every call.
				lastProgressTime = SystemClock.uptimeMillis();

				// The row's text was read by the background loop, which alone moves the cursor.
				if (columnIndex >= 0 && index >= 0 && index < total) {
					String trackText = TextHelper.repairEncodingOrDefaultTrimmed(rowText, "",
							activity.characterSet);
					progressDialog.setDetailText(trackText);
				}
			}
		}
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();

		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMax(total);
		progressDialog.setProgressStyle(1);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getString(R.string.cancel), new CancelClickListener(this));
		progressDialog.showDialog();
	}
}
