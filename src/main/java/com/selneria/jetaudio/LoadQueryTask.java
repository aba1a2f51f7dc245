/*
 * Collects the tracks behind the checked rows of the query browser on a background task under a
 * progress dialog. doInBackground walks the adapter's item states in row order and adds tracks by
 * layout type: an artist's tracks for 0, an album's for 1, the row's own tracks from the query
 * cursor for 2 and 3, and one track by id for 4. onPostExecute gives the list to the callback
 * unless the load was cancelled or failed; LoadQueryCancelListener sets cancelled from the
 * dialog's button.
 */
package com.selneria.jetaudio;

import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.selneria.jetaudioplut.R;

import java.util.ArrayList;

import unnamed.BackgroundTask;
import unnamed.MediaItem;
import unnamed.ProgressDialog;
import unnamed.TextHelper;

public class LoadQueryTask extends BackgroundTask<String, Integer, Void> {

    public final Context context;
    public final QueryBrowserActivity activity;
    /**
     * Used only as the dialog's maximum.
     */
    public final int total;
    public final QueryBrowserActivity.ResultCallback callback;

    public ProgressDialog progressDialog;
    public volatile boolean cancelled = false;
    public ArrayList<MediaItem> tracks = new ArrayList<MediaItem>();
    public long lastUpdateTime = 0;

    public LoadQueryTask(QueryBrowserActivity activity, Context context,
            int total, QueryBrowserActivity.ResultCallback callback) {
        this.activity = activity;
        this.context = context;
        this.total = total;
        this.callback = callback;
    }

    @Override
    public Void doInBackground(String... args) {
        // Stays -1 if an exception comes before the position is read, and the catch then moves the
        // cursor to -1.
        int pos = -1;
        try {
            // Always equal to i, since it grows on every pass; it serves as the cursor row for
            // getTracksAt and the detail text.
            int itemIndex = 0;
            int done = 0;

            // The adapter's own array, read in place; its indexes are the query cursor's rows.
            QueryBrowserActivity.TrackListAdapter.ItemState[] checkedState = activity.adapter.checkedItems;

            // Saved here and restored after the loop, or in the catch if an exception is thrown.
            pos = activity.queryCursor.getPosition();

            int size = checkedState.length;
            for (int i = 0; i < size; i++) {

                QueryBrowserActivity.TrackListAdapter.ItemState state = checkedState[i];
                if (state.checked) {
                    if (state.layoutType == 0) {
                        // Each checked row's tracks are appended in row order, so the result keeps
                        // the list's order.
                        tracks.addAll(MediaActions.getArtistTracks(context, state.id));
                        
                    } else if (state.layoutType == 1) {
                        tracks.addAll(MediaActions.getAlbumTracks(context, state.id, null));
                        
                    } else if (state.layoutType == 4) {
                        tracks.add(new MediaItem(state.id));

                    } else if ((state.layoutType == 2) || (state.layoutType == 3)) {
                        tracks.addAll(activity.queryCursor.getTracksAt(itemIndex));

                    }
                }

                // Tested after the row's tracks are added and before its progress, so a cancelled
                // row is not reported.
                if (cancelled) {
                    break;
                }

                // Progress counts the checked rows other than single tracks (the total the caller
                // gave); the row index goes along for the detail text.
                if (state.checked && state.layoutType != 4) {
                    // Example: rows [checked artist, unchecked, checked single track, checked
                    // album] with total 2 publish (1, 0) and then (2, 3).
                    done++;
                    publishProgress(done, itemIndex);
                }
                itemIndex++;
            }

            activity.queryCursor.moveToPosition(pos);

            completeBackground();
            
        } catch (Exception ex) {
            // Any exception in the loop ends it and marks the task cancelled; the cursor is then
            // restored in its own try, so a second failure there is ignored.
            Log.e("LoadQueryTask", "Loading tracks failed", ex);
            // A failed load passes no partial list to the callback.
            cancelled = true;
            try {
                activity.queryCursor.moveToPosition(pos);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (callback != null && !cancelled) {
            callback.onResult(tracks);
        }

        // Dismissed on every path, including cancel and failure.
        progressDialog.dismissDialog();
    }

    @Override
    public void onProgressUpdate(Integer... args) {
        super.onProgressUpdate(args);

        // Needs both values: the done count for the bar and the row for the detail text.
        if (args != null && args.length > 1) {
            progressDialog.setProgress(args[0]);
            int row = args[1];

            // The bar moves on every update; the cursor read for the detail text happens at most
            // every 300 ms.
            if ((SystemClock.uptimeMillis() - lastUpdateTime) > 300) {
                lastUpdateTime = SystemClock.uptimeMillis();

                // row is an item-state row, which is also the cursor position.
                if (row >= 0 && row < activity.adapter.checkedItems.length) {

                    // Show the artist, or album and artist, of the item being loaded
                    int oldPosition = activity.queryCursor
                            .getPosition();
                    // Moves the shared query cursor; the position is restored below even if a
                    // column lookup throws, because the catch sits inside.
                    activity.queryCursor.moveToPosition(row);
                    try {
                        int type = activity.adapter.checkedItems[row].layoutType;
                        // Single tracks (type 4) never publish progress, so only types 0 to 3
                        // arrive here; types 0, 2 and 3 show the artist alone.
                        if ((type == 0)
                                || (type == 2) || (type == 3)) {
                            String artist = TextHelper
                                    .repairEncodingOrDefaultTrimmed(activity.queryCursor
                                            .getString(
                                                    activity.queryCursor
                                                            .getColumnIndexOrThrow(
                                                                    MediaStore.Audio.Media.ARTIST)), "",
                                                    activity.characterSet);

                            progressDialog.setDetailText(artist);
                            
                        } else if (type == 1) {
                            // Album rows show album and artist together.
                            String album = TextHelper
                                    .repairEncodingOrDefaultTrimmed(activity.queryCursor
                                            .getString(
                                                    activity.queryCursor
                                                            .getColumnIndexOrThrow(
                                                                    MediaStore.Audio.Media.ALBUM)), "",
                                                    activity.characterSet);
                            String artist = TextHelper
                                    .repairEncodingOrDefaultTrimmed(activity.queryCursor
                                            .getString(
                                                    activity.queryCursor
                                                            .getColumnIndexOrThrow(
                                                                    MediaStore.Audio.Media.ARTIST)), "",
                                                    activity.characterSet);
                            
                            progressDialog.setDetailText(TextHelper
                                    .joinWithSlash(album, artist));
                        }
                    } catch (Exception ex) {
                    }
                    
                    activity.queryCursor.moveToPosition(oldPosition);
                }

            }
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // Not cancelable by back or outside touch; only the negative button, through
        // LoadQueryCancelListener, stops the load.
        this.progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMax(total);
        progressDialog.setProgressStyle(1);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),
                new LoadQueryCancelListener(LoadQueryTask.this));
        progressDialog.showDialog();
    }
}
