/*
 * Loading happens in doInBackground, while onPreExecute, onProgressUpdate and onPostExecute drive
 * the progress dialog and the callback. onPreExecute reads the activity's cursor and checked
 * positions, and onProgressUpdate uses them to show the name of the genre just loaded.
 * ProgressCancelListener sets cancelled, which stops the loop after the current genre and
 * suppresses the callback.
 */
package com.selneria.jetaudio;

import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.provider.MediaStore.Audio;

import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.BackgroundTask;
import unnamed.MediaItem;
import unnamed.ProgressDialog;
import unnamed.TextHelper;

/**
* Background task that loads the list of MediaItem objects for the selected
* genres.
*
* It keeps track of the index of each genre's first track in the flat track list,
* so that a particular genre can later be played from its position.
*
* The progress dialog is also handled here.
*/
public class LoadTracksTask extends BackgroundTask<String, Integer, Void> {
    public ProgressDialog progressDialog;
    public final GenreBrowserActivity activity;
    public final Context context;
    public final long[] genreIds;
    public final boolean sorted;
    public final GenreBrowserActivity.ResultCallback callback;
    /**
     * volatile so the loop sees the flag that ProgressCancelListener sets from the dialog.
     */
    public volatile boolean cancelled = false;
    public ArrayList<MediaItem> tracks = new ArrayList<MediaItem>();
    /**
     * Example: ids 7 and 9 holding 4 and 2 tracks give {7:0, 9:4} and 6 tracks in all.
     */
    public HashMap<Long, Integer> trackPositions = new HashMap<Long, Integer>();
    /**
     * Limits the detail text to at most one change every 300 ms.
     */
    public long lastUpdateTime = 0L;
    public int nameColumnIndex = -1;
    /**
     * Row positions captured before loading, aligned by index with genreIds.
     */
    public int[] checkedPositions = null;

    public LoadTracksTask(final GenreBrowserActivity activity, final Context context, final long[] genreIds, final boolean sorted, final GenreBrowserActivity.ResultCallback callback) {
        this.activity = activity;
        this.context = context;
        this.genreIds = genreIds;
        this.sorted = sorted;
        this.callback = callback;
    }

    @Override
    public Void doInBackground(final String... params) {
        try {
            int pos = 0;

            for (final Long id : genreIds) {
                // Recorded before the tracks are added, so the value is the index of the genre's
                // first track. A genre with no tracks gets the same index as the next genre.
                trackPositions.put(id, tracks.size());
                tracks.addAll(MediaActions.getGenreTracks(context, id.longValue(), sorted));

                if (cancelled) {
                    return null;
                }

                // Progress counts finished genres, starting at 0.
                publishProgress(pos++);
            }
        } catch (Exception ex) {
        }

        return null;
    }

    @Override
    public void onPostExecute(final Void result) {
        super.onPostExecute(result);

        // The callback is skipped after a cancel, and the dialog is dismissed in both cases.
        if (callback != null && !cancelled) {
            callback.onTracksLoaded(tracks, trackPositions);
        }

        progressDialog.dismiss();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMax(genreIds.length);
        progressDialog.setProgressStyle(1);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new ProgressCancelListener(this));
        progressDialog.show();

        // Reads the activity's cursor and checks before loading starts.
        nameColumnIndex = activity.cursor.getColumnIndex(Audio.Genres.NAME);
        checkedPositions = activity.adapter.getCheckedPositions();
    }

    @Override
    public void onProgressUpdate(final Integer ... values) {
        super.onProgressUpdate(values);

        if ((values != null) && (values.length > 0)) {
            final int pos = values[0].intValue();
            progressDialog.setProgress(pos);

            if ((SystemClock.uptimeMillis() - lastUpdateTime) > 300) {
                lastUpdateTime = SystemClock.uptimeMillis();

                if ((nameColumnIndex >= 0) && (checkedPositions != null) && (pos >= 0) && (pos < checkedPositions.length)) {
                    // The shared cursor position is saved and restored around the name lookup, so
                    // other code finds it where it was.
                    int cursorPos = activity.cursor.getPosition();
                    activity.cursor.moveToPosition(checkedPositions[pos]);
                    final String name = activity.cursor.getString(nameColumnIndex);
                    progressDialog.setDetailText(TextHelper.repairEncodingOrDefaultTrimmed(name, "", activity.characterSet));
                    activity.cursor.moveToPosition(cursorPos);
                }
            }
        }
    }
}
