/*
 * Loads the tracks of several playlists on a background task under a progress dialog. onPreExecute
 * shows the dialog and captures the name column and the checked cursor rows. doInBackground
 * appends each user or auto playlist's items to one list, noting where each playlist starts, while
 * onProgressUpdate moves the bar and shows a playlist name at most every 300 ms. onPostExecute
 * passes the list and the start map to the callback unless cancelled, then dismisses the dialog.
 */
package com.selneria.jetaudio;

import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.BackgroundTask;
import unnamed.MediaItem;
import unnamed.PlaylistIds;
import unnamed.ProgressDialog;
import unnamed.TextHelper;

/**
 * Task for background loading of tracks.
 */
public class LoadPlaylistTracksTask extends BackgroundTask<String, Integer, Void> {

    public final Context context;
    public final PlaylistBrowserActivity activity;
    public final long[] ids;
    public final PlaylistBrowserActivity.ResultCallback callback;

    public ProgressDialog progressDialog;
    /**
     * Volatile so the loop in doInBackground sees the value written by the cancel button's
     * listener; the loop reads it once per playlist id.
     */
    public volatile boolean cancelled = false;
    public ArrayList<MediaItem> tracks = new ArrayList<MediaItem>();
    /**
     * Maps each loaded playlist id to the index in tracks where its items begin. Example: ids A
     * then B with 3 and 2 items give A→0, B→3 and five tracks; ids that are neither user nor auto
     * playlists get no entry.
     */
    public HashMap<Long, Integer> positionById = new HashMap<Long, Integer>();
    public long lastUpdateTime = 0;
    public int nameColumnIndex = -1;
    /**
     * Cursor rows of the checked list items; positions[i] is read as the row of the i-th id.
     */
    public int[] positions = null;

    public LoadPlaylistTracksTask(PlaylistBrowserActivity activity, Context context,
            long[] ids, PlaylistBrowserActivity.ResultCallback callback) {
        this.activity = activity;
        this.context = context;
        this.ids = ids;
        this.callback = callback;
    }

    @Override
    public Void doInBackground(String... args) {
        try {
            int itemIndex = 0;
            for (long id : ids) {
                if (PlaylistIds.isUserPlaylist(id) || PlaylistIds.isAutoPlaylist(id)) {
                    positionById.put(id, tracks.size());
                    tracks.addAll(MediaActions.getPlaylistItems(context, id, true));
                }

                // Checked after the current id's items are added, so a cancel keeps what was
                // loaded, but onPostExecute then skips the callback.
                if (cancelled) {
                    break;
                }

                // Reports the zero-based index of the id just handled, whether or not it added
                // tracks.
                publishProgress(itemIndex);
                itemIndex++;
            }

            completeBackground();
        } catch (Exception ex) {
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (callback != null && !cancelled) {
            callback.onResult(tracks, positionById);
        }

        progressDialog.dismissDialog();
    }

    @Override
    public void onProgressUpdate(Integer... args) {
        super.onProgressUpdate(args);

        if (args != null && args.length > 0) {
            int index = args[0];
            progressDialog.setProgress(index);

            if ((SystemClock.uptimeMillis() - lastUpdateTime) > 300) {
                lastUpdateTime = SystemClock.uptimeMillis();

                if (nameColumnIndex >= 0 && positions != null
                        && index >= 0 && index < positions.length) {

                    // Show the name of the playlist being loaded
                    int oldPosition = activity.cursor
                            .getPosition();
                    activity.cursor.moveToPosition(positions[index]);
                    String fullText = TextHelper
                            .repairEncodingOrDefaultTrimmed(activity.cursor.getString(nameColumnIndex),
                                    "", activity.characterSet);
                    progressDialog.setDetailText(fullText);
                    // Puts the activity's cursor back where it was, since the activity reads the
                    // same cursor.
                    activity.cursor.moveToPosition(oldPosition);
                }
            }
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        this.progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMax(ids.length);
        progressDialog.setProgressStyle(1);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),
                new LoadTracksCancelListener(LoadPlaylistTracksTask.this));
        progressDialog.showDialog();

        nameColumnIndex = activity.cursor.getColumnIndex(
                MediaStore.Audio.PlaylistsColumns.NAME);
        positions = activity.adapter.getCheckedPositions();
        
    }
}
