package com.selneria.jetaudio;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudio.ui_component.JRoundCheckBox;
import com.selneria.jetaudio.ui_component.SwipeLayout.SwipeLayout;

import java.util.ArrayList;
import java.util.List;
import unnamed.ArtworkRequest;
import unnamed.BaseCursorAdapter;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.PermissionUtils;
import unnamed.PlaylistIds;
import unnamed.AudioCursor;
import unnamed.ThemeUtils;

public class TrackBrowserActivity extends Browser_Base implements
        View.OnCreateContextMenuListener {
    public TrackBrowserActivity.TrackListAdapter trackListAdapter;

    public interface TrackListCallback {
        void onTracksLoaded(ArrayList<MediaItem> tracks);

        void onCursorLoaded(Cursor cursor, ArrayList<MediaItem> tracks);
    }

    /**
     * Adapter for the track list. Each loaded row gets one ItemState in selectionStates, which
     * holds the multi-select check marks, the per-row durations and the bulk getters.
     */
    public static class TrackListAdapter extends BaseCursorAdapter {

        public int nameColumn;
        public int artistColumn;
        public int albumColumn;
        public int durationColumn;
        public int audioIdColumn;
        public int albumIdColumn;
        public int artistIdColumn;
        public int dataColumn;
        public int displayNameColumn;
        public MediaItem currentTrack = null;
        public boolean isMultiSelect = false;
        public boolean hasSwipe = true;
        public Bitmap defaultArt = null;
        public Bitmap defaultDavBitmap = null;
        public ItemState[] selectionStates = null;
        public boolean hasSelection = false;
        /**
         * -1 means no swipe is pending. rememberSwipe sets it and onOpen clears it.
         */
        public int pendingSwipePosition = -1;
        public TrackEntry currentTrackInfo = null;
        public TrackBrowserActivity activity;
        public boolean isNowPlayingList;
        public TrackQueryHandler queryHandler;

        public static class ViewHolder {
            public ImageButton downloadButton;
            public ArtworkRequest artworkRequest;
            public View rowView;
            public ImageView artworkView;
            public TextView titleView;
            public TextView artistView;
            public TextView albumView;
            public TextView durationView;
            public View dividerView;
            public View checkBoxLayout;
            public View dragHandle;
            public View playingIndicator;
            public View menuLayout;
            public View contentLayout;
            public JRoundCheckBox checkBox;
            public ImageView statusIcon;
            public ImageView menuIcon;
            public SwipeLayout swipeLayout;
            public ImageButton actionButton1;
            public ImageButton actionButton2;
            public ImageButton actionButton3;
            public ImageButton actionButton4;
            public ImageButton actionButton5;
            public ImageButton actionButton6;
            public ImageButton favoriteButton;
            public ImageButton actionButton8;
            public ImageButton actionButton10;
            public ImageButton actionButton9;

            public ViewHolder() {}
        }

        /**
         * Row identity that is stored as the tag under R.id.swipe_play on a row's swipe layout.
         * The swipe callbacks read it back from there.
         */
        public static class TrackEntry {
            public int index;
            public long trackId;
            public String path;

            public TrackEntry(int index, long trackId, String path) {
                this.index = index;
                this.trackId = trackId;
                this.path = path;
            }
        }

        /**
         * A duration of 0 means unknown. getTotalDuration treats a single 0 as making the whole
         * total unknown.
         */
        public static class ItemState {
            public MediaItem track = null;
            public int duration = 0;
            public boolean checked = false;

            public ItemState() {
            }
        }

        /**
         * Only types 13 and 14 get a placeholder. For any other type the image view is left as it
         * is. SMB URLs get one bitmap and every other URL type gets the second. Each bitmap is
         * decoded once per adapter, so the theme in effect at that first load stays for the
         * adapter's lifetime.
         */
        public final void loadDefaultArt(Context con, int type, ImageView albumArt, String url) {
            try {
                Bitmap bm = null;
                FileUtils.UrlType urlType = FileUtils.getUrlType(url);
                if (type == 13 || type == 14) {
                    switch (urlType) {
                        case URLTYPE_SMB:
                            if (defaultArt == null) {
                                int id2 = !ThemeUtils.isDarkTheme() ? com.selneria.jetaudioplut.R.drawable.defimage_track_300_white_smb
                                        : com.selneria.jetaudioplut.R.drawable.defimage_track_300_smb;
                                defaultArt = ((BitmapDrawable) con.getResources().getDrawable(id2)).getBitmap();
                            }
                            bm = defaultArt;
                            break;
                        default:
                            if (defaultDavBitmap == null) {
                                int id = !ThemeUtils.isDarkTheme() ? com.selneria.jetaudioplut.R.drawable.defimage_track_300_white_dav
                                        : com.selneria.jetaudioplut.R.drawable.defimage_track_300_dav;
                                defaultDavBitmap = ((BitmapDrawable) con.getResources().getDrawable(id)).getBitmap();
                            }
                            bm = defaultDavBitmap;
                            break;
                    }
                }
                if (bm != null) {
                    albumArt.setImageBitmap(bm);
                }
            } catch (Exception e) {

            }
        }

        /**
         * Records which row's swipe buttons were used. readSwipeTag also closes the swipe layout,
         * and the pending entry is picked up later when a swipe layout opens.
         */
        public final void rememberSwipe(View arg1, ViewHolder holder, int pos) {
            try {
                currentTrackInfo = readSwipeTag(holder);
                pendingSwipePosition = pos;
            } catch (Exception e) {
            }
        }

        /**
         * Reading the tag also closes the swipe layout, so callers should not expect the row to
         * stay open.
         */
        public final TrackEntry readSwipeTag(ViewHolder holder) {
            TrackEntry swipe_info = (TrackEntry) holder.swipeLayout.getTag(com.selneria.jetaudioplut.R.id.swipe_play);
            holder.swipeLayout.close();
            return swipe_info;
        }

        /**
         * Linear search that returns the first matching index. It returns -1 when the items are
         * not loaded or nothing matches, and it does not load the items itself.
         */
        public int indexOfTrack(MediaItem item) {
            if (selectionStates == null)
                return -1;
            for (int i = 0; i < selectionStates.length; i++) {
                if (selectionStates[i].track.isSameItem(item)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Forces the items to load first. It returns null, not an empty list, when the cursor is
         * missing or has no rows, because loadItems leaves selectionStates null in both cases.
         */
        public ArrayList<MediaItem> getAllTracks() {
            ensureItemsLoaded();
            ArrayList<MediaItem> ret = null;
            if (selectionStates != null) {
                ret = new ArrayList<MediaItem>();
                for (int i = 0; i < selectionStates.length; ++i) {
                    ret.add(selectionStates[i].track);
                }
            }
            return ret;

        }

        /**
         * Returns null when no items are loaded, and an empty list when items are loaded but none
         * is checked.
         */
        public ArrayList<MediaItem> getSelectedTracks() {
            try {
                if (selectionStates == null || selectionStates.length == 0) return null;
                ArrayList<MediaItem> list = new ArrayList<MediaItem>();
                for (int i = 0, n = selectionStates.length; i < n; i++) {
                    final ItemState state = selectionStates[i];
                    if (!state.checked)
                        continue;
                    final MediaItem item = state.track;
                    list.add(item);
                }
                return list;
            } catch (Exception e) {

            }
            return null;
        }

        /**
         * Same as getSelectedTracks, except that checked tracks which are not playable are
         * dropped.
         */
        public ArrayList<MediaItem> getSelectedPlayableTracks() {
            try {
                if (selectionStates == null || selectionStates.length == 0) return null;
                ArrayList<MediaItem> list = new ArrayList<MediaItem>();
                for (int i = 0, n = selectionStates.length; i < n; i++) {
                    final ItemState state = selectionStates[i];
                    if (!state.checked)
                        continue;
                    final MediaItem item = state.track;
                    if (item.isValid())
                        list.add(item);
                }
                return list;
            } catch (Exception e) {

            }
            return null;
        }


        /**
         * Only checked tracks that are also playable contribute an id. The result can therefore be
         * shorter than getSelectedPositions, and its indices do not line up with it.
         */
        public long[] getSelectedIds() {
            try {
                if (selectionStates == null || selectionStates.length == 0) return null;
                List<Long> longs = new ArrayList<Long>();
                for (int i = 0, n = selectionStates.length; i < n; i++) {
                    final ItemState state = selectionStates[i];
                    if (!state.checked)
                        continue;
                    final MediaItem item = state.track;
                    if (item.isValid())
                        longs.add(item.getId());
                }
                long[] ret = new long[longs.size()];
                for (int i = 0; i < longs.size(); i++)
                    ret[i] = longs.get(i);
                return ret;
            } catch (Exception e) {

            }
            return null;
        }

        /**
         * Returns the checked row indices in ascending order, including rows that are not
         * playable.
         */
        public int[] getSelectedPositions() {
            try {
                if (selectionStates == null || selectionStates.length == 0) return null;
                final List<Integer> positions = new ArrayList<Integer>();

                for (int i = 0, n = selectionStates.length; i < n; i++) {
                    if (selectionStates[i].checked)
                        positions.add(i);
                }
                int[] ret = new int[positions.size()];
                for (int i = 0; i < positions.size(); i++)
                    ret[i] = positions.get(i);
                return ret;
            } catch (Exception e) {

            }
            return null;
        }

        /**
         * getColumnIndex returns -1 for a missing column, so every field here may be -1. artist_id
         * is optional and is likewise set to -1 when absent.
         */
        public final void setColumnIndices(Cursor cursor) {
            if (cursor != null) {
                nameColumn = cursor.getColumnIndex("title");
                artistColumn = cursor.getColumnIndex("artist");
                albumColumn = cursor.getColumnIndex("album");
                durationColumn = cursor.getColumnIndex("duration");
                albumIdColumn = cursor.getColumnIndex("album_id");
                dataColumn = cursor.getColumnIndex("_data");
                displayNameColumn = cursor.getColumnIndex("_display_name");

                try {
                    artistIdColumn = cursor.getColumnIndexOrThrow("artist_id");
                } catch (Exception e) {
                    artistIdColumn = -1;
                }

                // audio_id, when the cursor has it, carries the track id, and _id is used only
                // when it is missing. loadItems repeats this same choice.
                try {
                    audioIdColumn = cursor.getColumnIndexOrThrow("audio_id");
                } catch (IllegalArgumentException ex) {
                    audioIdColumn = cursor.getColumnIndex("_id");
                }
            }
        }

        @Override
        public void changeCursor(Cursor cur) {
            try {
                if (activity.isFinishing() && cur != null) {
                    cur.close();
                    cur = null;
                }

                if (cur != getTrackCursor(activity)) {
                    setTrackCursor(activity, cur);
                    setColumnIndices(cur);
                    applyCursor(activity, cur);
                }

                super.changeCursor(cur);
            } catch (Exception e) {

            }
        }

        /**
         * Reads only the loaded items and does not load them. It returns null for an out-of-range
         * position or when nothing is loaded.
         */
        public MediaItem getTrackAt(int pos) {
            try {
                if (selectionStates != null && selectionStates.length != 0) {
                    if (pos < 0 || pos >= selectionStates.length)
                        return null;
                    return selectionStates[pos].track;
                }
            } catch (Exception e) {

            }
            return null;
        }

        public int getSelectedCount() {
            try {
                if (selectionStates == null || selectionStates.length == 0) return 0;
                int count = 0;
                for (int i = 0; i < selectionStates.length; i++) {
                    if (selectionStates[i].checked) {
                        count++;
                    }
                }
                return count;
            } catch (Exception e) {

            }
            return 0;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return com.selneria.jetaudioplut.R.id.swipe_layout;
        }

        /**
         * Counts loaded items, not cursor rows, so it returns 0 until the items have been loaded.
         */
        public int getItemCount() {
            if (selectionStates != null)
                return selectionStates.length;
            else
                return 0;
        }

        public TrackQueryHandler getQueryHandler() {
            return queryHandler;
        }

        /**
         * Returns -1 when items are not loaded. It returns 0 as soon as any item has an unknown
         * duration, so a partial sum is never reported. For example, durations 180000, 0 and
         * 200000 give 0, not 380000. Items loaded from an AudioCursor never get a duration set, so
         * for them the total is always 0.
         */
        public long getTotalDuration() {
            if (selectionStates != null) {
                long duration = 0;
                for (int i = 0; i < selectionStates.length; i++) {
                    int dur = selectionStates[i].duration;
                    if (dur == 0) {
                        return 0;
                    }
                    duration += dur;
                }
                return duration;

            }
            return -1;

        }

        public boolean isMultiSelectMode() {
            return isMultiSelect;
        }

        /**
         * Binds a newly created row's swipe buttons. It does nothing when the row has no swipe
         * layout, and it disables swiping without binding any buttons when hasSwipe is false.
         * hasSwipe is read here, so loadSwipeSetting has to run before rows are created.
         */
        public final void initSwipeRow(View view, final ViewHolder holder) {
            try {
                holder.swipeLayout = (SwipeLayout) view.findViewById(com.selneria.jetaudioplut.R.id.swipe_layout);
                if (holder.swipeLayout == null) return;
                if (!hasSwipe) {
                    holder.swipeLayout.setSwipeEnabled(false);
                    return;
                } else {
                    View swipe_button_right_layout = holder.swipeLayout.findViewById(com.selneria.jetaudioplut.R.id.swipe_button_right_layout);
                    holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipe_button_right_layout);
                    View swipe_button_left_layout = holder.swipeLayout.findViewById(com.selneria.jetaudioplut.R.id.swipe_button_left_layout);
                    holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipe_button_left_layout);

                    holder.actionButton1 = (ImageButton) holder.swipeLayout
                            .findViewById(com.selneria.jetaudioplut.R.id.swipe_play_next);
                    holder.actionButton2 = (ImageButton) holder.swipeLayout
                            .findViewById(com.selneria.jetaudioplut.R.id.swipe_add_to_now_playing);
                    holder.actionButton3 = (ImageButton) holder.swipeLayout
                            .findViewById(com.selneria.jetaudioplut.R.id.swipe_play);
                    holder.actionButton4 = (ImageButton) holder.swipeLayout
                            .findViewById(com.selneria.jetaudioplut.R.id.swipe_shuffle);
                    holder.actionButton5 = (ImageButton) holder.swipeLayout
                            .findViewById(com.selneria.jetaudioplut.R.id.swipe_remove);
                    holder.actionButton9 = (ImageButton) holder.swipeLayout.findViewById(com.selneria.jetaudioplut.R.id.swipe_play_all);
                    // The shuffle button is always hidden in this list.
                    holder.actionButton4.setVisibility(View.GONE);
                    holder.actionButton6 = (ImageButton) holder.swipeLayout
                            .findViewById(com.selneria.jetaudioplut.R.id.swipe_add_to_playlist);
                    holder.favoriteButton = (ImageButton) holder.swipeLayout
                            .findViewById(com.selneria.jetaudioplut.R.id.swipe_add_to_favorites);

                    holder.actionButton8 = (ImageButton) holder.swipeLayout
                            .findViewById(com.selneria.jetaudioplut.R.id.swipe_delete);

                    holder.actionButton10 = (ImageButton) holder.swipeLayout.findViewById(com.selneria.jetaudioplut.R.id.swipe_copy);
                    holder.downloadButton = (ImageButton) holder.swipeLayout.findViewById(com.selneria.jetaudioplut.R.id.swipe_download);

                    // Because && binds tighter than ||, this reads as (not now playing and not a
                    // now-playing list) or a system playlist or a recent playlist.
                    if (!isShowingNowPlaying(activity) && !isNowPlayingList || PlaylistIds.isAutoPlaylist(getArtistId(activity)) || PlaylistIds.isRecentPlaylist(getArtistId(activity)))
                        holder.actionButton9.setVisibility(View.VISIBLE);
                    try {
                        if (getPlaylistId(activity) != null) {
                            if (holder.actionButton5 != null && (isPlaylistEmpty(activity) || isLoading(activity))
                                    && !activity.hasSavedState()) {
                                holder.actionButton5.setVisibility(View.VISIBLE);
                            }
                            if (getArtistId(activity) == -12L)
                                holder.favoriteButton.setVisibility(View.GONE);
                        }
                        // In a now-playing list with a pending load, the add-to-now-playing and
                        // play buttons are hidden.
                        if (hasPendingLoad(activity) && isNowPlayingList) {
                            holder.actionButton2.setVisibility(View.GONE);
                            holder.actionButton3.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {

                    }

                    holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                        @Override
                        public void onUpdate(SwipeLayout swipeLayout, int i, int i1) {

                        }

                        @Override
                        public void onClose(SwipeLayout arg0) {
                            try {
                                // Refreshes the favorite icon from the content provider on every
                                // close, so the icon follows any change made while the row was
                                // open.
                                if (holder.favoriteButton.getVisibility() == View.VISIBLE) {
                                    TrackEntry swipe_info = (TrackEntry) holder.swipeLayout.getTag(com.selneria.jetaudioplut.R.id.swipe_play);
                                    boolean isFavorite = JMediaContentProvider.isFavorite(getContext(TrackListAdapter.this),
                                            new MediaItem(swipe_info.trackId, swipe_info.path, null));
                                    if (isFavorite)
                                        holder.favoriteButton
                                                .setImageResource(com.selneria.jetaudioplut.R.drawable.swipe_btn_remove_from_favorites);
                                    else
                                        holder.favoriteButton.setImageResource(com.selneria.jetaudioplut.R.drawable.swipe_btn_add_to_favorites);
                                }
                                // Close and open toggle the drop listener off and on, so it is off
                                // while no row is open.
                                getActivity(TrackListAdapter.this).updateDropListener(false);

                            } catch (Exception e) {

                            }
                        }

                        @Override
                        public void onStartClose(SwipeLayout arg0) {

                        }

                        @Override
                        public void onStartOpen(SwipeLayout arg0) {
                        }

                        @Override
                        public void onOpen(SwipeLayout arg0) {
                            try {
                                getActivity(TrackListAdapter.this).updateDropListener(true);
                                // The pending position and entry are copied into finals before
                                // they are cleared below. The posted runnable runs after this
                                // callback has returned and the pending fields have already been
                                // reset.
                                if (getSelectedPosition(TrackListAdapter.this) >= 0) {
                                    final TrackEntry info = getTrackInfo(TrackListAdapter.this);
                                    final int position = getSelectedPosition(TrackListAdapter.this);
                                    if (info != null && info.index >= 0) {
                                        getActivity(TrackListAdapter.this).postToView(new Runnable() {

                                            @Override
                                            public void run() {
                                                try {
                                                    getActivity(TrackListAdapter.this).handleMenuSelection(position, info.index, info.trackId);
                                                } catch (Exception e) {

                                                }
                                            }

                                        });
                                    }
                                }
                                // A pending selection is consumed exactly once and then cleared,
                                // whether or not it was acted on. An open with no pending
                                // selection therefore does nothing.
                                setSelectedPosition(TrackListAdapter.this, -1);
                                setTrackInfo(TrackListAdapter.this, null);
                            } catch (Exception e) {

                            }
                        }

                        @Override
                        public void onHandRelease(SwipeLayout arg0, float arg1, float arg2) {

                        }

                    });

                    // The numbers passed below are the menu action ids of the swipe buttons.
                    holder.actionButton1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            bindRow(TrackListAdapter.this, arg0, holder, 58);
                        }
                    });

                    // The listener calls below without a null check need their button to exist in
                    // the row layout. If one is missing, the thrown exception is swallowed by the
                    // outer catch and the listeners after it are never attached.
                    holder.actionButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            bindRow(TrackListAdapter.this, arg0, holder, 28);
                        }
                    });

                    holder.actionButton3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bindRow(TrackListAdapter.this, v, holder, 5);
                        }
                    });

                    holder.actionButton8.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bindRow(TrackListAdapter.this, v, holder, 10);
                        }
                    });

                    if (holder.actionButton10 != null) {
                        holder.actionButton10.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                bindRow(TrackListAdapter.this, v, holder, 105);

                            }
                        });
                    }

                    if (holder.downloadButton != null) {
                        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                bindRow(TrackListAdapter.this, v, holder, 59);

                            }
                        });
                    }

                    holder.actionButton6.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                bindRow(TrackListAdapter.this, v, holder, 1);
                            } catch (Exception e) {

                            }
                        }
                    });

                    holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bindRow(TrackListAdapter.this, v, holder, 82);
                        }
                    });
                    if (holder.actionButton5 != null) {
                        holder.actionButton5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                bindRow(TrackListAdapter.this, v, holder, 201);
                            }
                        });
                    }
                    if (holder.actionButton9 != null) {
                        holder.actionButton9.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                bindRow(TrackListAdapter.this, v, holder, 61);
                            }
                        });
                    }
                }
            } catch (Exception e) {

            }
        }

        /**
         * hasSelection acts as a one-shot keep flag. When it is set, the loaded items survive this
         * one call, and the flag is reset either way.
         */
        public void clearItemsUnlessKept() {
            if (!hasSelection) {
                selectionStates = null;
            }
            hasSelection = false;
        }

        /**
         * Every item is set to the given state. The list is refreshed and the activity told only
         * when at least one item actually changed and notify is true.
         */
        public void setAllSelected(boolean all, boolean notify) {
            try {
                if (selectionStates != null) {
                    boolean changed = false;
                    for (int i = 0; i < selectionStates.length; i++) {
                        ItemState state = selectionStates[i];
                        if (state.checked != all)
                            changed = true;
                        state.checked = all;
                    }
                    if (changed && notify) {
                        notifyDataSetChanged();
                        activity.updateMultiSelectState( getSelectedCount(), getItemCount());
                    }
                }
            } catch (Exception e) {

            }
        }

        public void setActivity(TrackBrowserActivity activity) {
            this.activity = activity;
        }

        /**
         * Does nothing when the mode is unchanged. Entering multi-select loads the items so that
         * every row has a state for its checkbox.
         */
        public void setMultiSelectMode(boolean multiSelect) {
            if (isMultiSelect != multiSelect) {
                isMultiSelect = multiSelect;
                if (multiSelect) {
                    ensureItemsLoaded();
                }
                notifyDataSetChanged();
            }
        }

        /**
         * A position outside the loaded items throws, and the exception is caught, so such a call
         * is simply ignored.
         */
        public void toggleSelected(int pos) {
            try {
                if (selectionStates != null) {
                    ItemState state = selectionStates[pos];
                    state.checked = !state.checked;
                    notifyDataSetChanged();
                    activity.updateMultiSelectState( getSelectedCount(), getItemCount());
                }
            } catch (Exception e) {

            }
        }

        /**
         * Loads only once. Later calls keep the existing states, including their check marks,
         * until selectionStates is cleared.
         */
        public void ensureItemsLoaded() {
            if (selectionStates != null) return;
            loadItems(getCursor());
        }

        /**
         * selectionStates is reset first, so a missing cursor, an empty cursor or a failure during
         * loading all leave it null rather than partly filled.
         */
        public void loadItems(final Cursor cursor) {
            selectionStates = null;
            if (cursor == null)
                return;
            final int count = cursor.getCount();
            if (count == 0)
                return;
            selectionStates = new ItemState[count];
            try {
                int audioIdColumn;
                try {
                    audioIdColumn = cursor.getColumnIndexOrThrow("audio_id");
                } catch (IllegalArgumentException ex) {
                    audioIdColumn = cursor.getColumnIndex("_id");
                }
                if (audioIdColumn >= 0) {
                    // AudioCursor items are fetched by index, which leaves the cursor position
                    // untouched.
                    if (cursor instanceof AudioCursor) {
                        AudioCursor jCursor = (AudioCursor) cursor;
                        for (int i = 0; i < count; i++) {
                            ItemState objState = new ItemState();
                            objState.track = jCursor.getItem(i);
                            selectionStates[i] = objState;
                        }
                    } else {
                        // The plain-cursor path walks the rows itself, so it saves the cursor
                        // position and restores it afterwards. It relies on the data, display-name
                        // and duration indices that setColumnIndices set for this same cursor.
                        int pos = cursor.getPosition();
                        cursor.moveToFirst();
                        for (int i = 0; i < count; i++) {
                            ItemState objState = new ItemState();
                            objState.track = new MediaItem(cursor.getLong(audioIdColumn),
                                    cursor.getString(dataColumn), cursor.getString(displayNameColumn));
                            objState.duration = cursor.getInt(durationColumn);
                            selectionStates[i] = objState;
                            cursor.moveToNext();
                        }
                        cursor.moveToPosition(pos);
                    }
                }
            } catch (Exception e) {
                selectionStates = null;
            }
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            try {
                Logger.log("Query: runQueryOnBack: " + constraint);
                String s;
                if (!TextUtils.isEmpty(constraint))
                    s = constraint.toString();
                else
                    s = "";
                return queryTracksForAdapter(activity, queryHandler, s, false);

            } catch (Exception e) {

            }
            return null;
        }

        /**
         * The preference defaults to true. Swiping is turned off regardless of the preference when
         * PermissionUtils.hasStoragePermission fails.
         */
        public void loadSwipeSetting() {
            try {
                hasSwipe = activity.prefs.getBoolean("browser_use_swipe_buttons", true);
                if (!PermissionUtils.hasStoragePermission(activity))
                    hasSwipe = false;
            } catch (Exception e) {

            }
        }

    }
}
