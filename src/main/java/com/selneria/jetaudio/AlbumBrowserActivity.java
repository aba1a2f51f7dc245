/*
 * Shows a list or grid of albums: all albums, compilations, or the albums of one artist, album
 * artist, composer or genre, chosen by browseMode. Rows come either from the MediaStore albums
 * table or from MediaListLoader results wrapped in an AlbumListCursor. A query starts in
 * queryCursor and createCursor, and its result reaches onCursorSwapped, then the adapter's
 * applyCursor and changeCursor, which run handleCursor and refreshAndPlay to update counts,
 * selection states and the scroll position. Context-menu and swipe actions first call
 * loadSelectedRow to fill the selected* fields, then dispatch by id. Multi-select actions read the
 * checked ids from the adapter's items array and load those albums' tracks in the background.
 */
package com.selneria.jetaudio;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selneria.jetaudio.dialog.CreatePlaylistDialog;
import com.selneria.jetaudio.ui_component.JRoundCheckBox;
import com.selneria.jetaudio.ui_component.SwipeLayout.SwipeLayout;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import unnamed.AddToPlaylistDialog;
import unnamed.AlbumArtCache;
import unnamed.ImageLoader;
import unnamed.AlbumArtLoader;
import unnamed.AlbumListCursor;
import unnamed.AppSettings;
import unnamed.ArtworkRequest;
import unnamed.BackgroundTask;
import unnamed.BaseCursorAdapter;
import unnamed.BitmapBackground;
import unnamed.ColorUtils;
import unnamed.ColorUtils2;
import unnamed.DisplayUtils;
import unnamed.FeatureFlags;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.MediaListLoader;
import unnamed.PermissionUtils;
import unnamed.SearchDialog;
import unnamed.TextHelper;
import unnamed.ThemeUtils;
import unnamed.WhereClause;

public class AlbumBrowserActivity extends Browser_Base implements
        View.OnCreateContextMenuListener {

    /**
     * Columns read from the MediaStore albums table; the second array adds artist_id, which
     * loadSelectedRow reads when it is present.
     */
    public static final String[] ALBUM_PROJECTION = new String[] {
            "_id", "artist", "album", "numsongs", "minyear"
    };
    public static final String[] ALBUM_PROJECTION_WITH_ARTIST_ID = new String[] {
            "_id", "artist", "album", "numsongs", "minyear", "artist_id"
    };

    /**
     * Chosen once when the class loads, so every MediaStore album query and
     * indexOfProjectionColumn in this process use the same column set.
     */
    public static String[] albumProjection = AppSettings.supportsArtistIdColumn() ? ALBUM_PROJECTION_WITH_ARTIST_ID : ALBUM_PROJECTION;

    /**
     * The cursor the adapter currently binds. changeCursor keeps this field equal to the adapter's
     * cursor, and it stays null until a query result arrives or after a failed or discarded one.
     */
    public Cursor albumCursor;
    public AlbumGridAdapter gridAdapter;

    /**
     * Filled by loadSelectedRow for the row a context-menu or swipe action targets; on failure the
     * id fields are set to -1 and the names to empty strings.
     */
    public long selectedAlbumId;
    public long selectedArtistId;
    public String selectedAlbum;
    public String selectedArtist;
    /**
     * Taken from the launching intent's extras; a non-empty value picks the browse mode through
     * pickBrowseMode and narrows the queries to that artist, genre, composer or album artist.
     */
    public String artistId;
    public String artistName;
    public String genreId;
    public String composerId;
    public String albumArtistId;
    /**
     * The active list filter. It starts as an empty string, and both queryCursor and the find scan
     * pass it to createCursor, so the find dialog searches only the filtered rows.
     */
    public String filterText2 = "";

    /**
     * The ORDER BY text for MediaStore queries. buildSortOrder returns null for a sort mode it has
     * no case for, and createCursor then replaces null with "album_key".
     */
    public String sortKey;
    public int tabId = R.id.albumtab;

    public GridView gridView;
    /**
     * False only when the album or compilation tab is shown with enterMode 0; it controls the
     * layout set up in onCreate and where the title is refreshed.
     */
    public boolean hasTabs = false;
    public int selectedPosition;

    /**
     * A cached combined track list and the start index of each album in it. playAlbumFromList uses
     * them when both are set, and resetPlayAllInfo drops them whenever the cursor or the track
     * sort changes.
     */
    public ArrayList<MediaItem> playAllList;
    public HashMap<Long, Integer> positionByAlbumId;

    /**
     * The numeric layout style read from preferences; MediaActions.getLayoutType maps it to 0 for
     * the single-column list, and to other values for the grid layouts.
     */
    public int layoutStyle2;
    public int textSize;
    public boolean showAlbumArt;
    public boolean showLargeAlbumArt;
    public int themeId;
    public int themeParent;
    public AlbumArtCache layoutHelper;
    public String sortModePrefKey;
    public String sortOrderPrefKey;
    public String albumArtPrefKey;
    public String largeAlbumArtPrefKey;
    /**
     * The row last opened by a tap, so bindView can show that row's expander as selected; -1 means
     * none.
     */
    public int pendingPosition = -1;
    /**
     * An album to scroll to when the next cursor arrives, set by the go-to action. applyCursor
     * reads it and then resets it to -1 whether or not the album was found.
     */
    public long pendingAlbumId = -1L;
    /**
     * Kept only when the blur background was applied, so resetPlaybackState, onResume and the
     * meta-changed broadcast can apply it again.
     */
    public Bitmap backgroundBitmap = null;
    // 0: all, 1: compilation, 10: artist, 11: album artist, 12: composer, 13: genre
    public int browseMode;
    /**
     * The sort dialog's working state: the sort mode picked but not yet saved, and the list index
     * shown as checked when the dialog opens.
     */
    public int selectedSortMode = 0;
    public int checkedSortIndex = 0;
    /**
     * The row of the last find match, or -1. The next search starts one row after it, and a search
     * with no match resets it so that the next search starts again from the first visible row.
     */
    public int findPosition = -1;

    /**
     * Refreshes rows and now-playing state on playback broadcasts. A feature flag decides whether
     * the grid is redrawn on every action or only on meta changes. When lifecycleState equals 3
     * the blur background is applied at once; otherwise isPaused2 defers it to onResume.
     */
    public BroadcastReceiver mediaReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!FeatureFlags.invalidateOnMetaChangeOnly()) gridView.invalidateViews();
            final String action = intent.getAction();
            Logger.log("AlbumBrowser: TrackListListener: " + action);
            if (action.equals("com.selneria.jetaudioplut.tracksortchanged")) {
                resetPlayAllInfo();
            } else if (action.equals("com.selneria.jetaudioplut.metachanged")) {
                if (FeatureFlags.invalidateOnMetaChangeOnly()) gridView.invalidateViews();
                updateNowPlaying(true, true);
                if (lifecycleState == 3) applyBlurBackground(gridView, layoutStyle2, backgroundBitmap); else isPaused2 = true;
            } else {
                updateNowPlaying(false, true);
            }
        }
    };

    /**
     * A delayed retry of the album query. It does nothing once the adapter has been dropped, so a
     * retry that is still pending after onDestroy has no effect.
     */
    public final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (gridAdapter != null) {
                queryCursor();
            }
        }
    };

    /**
     * The cursor adapter for the album rows. It caches column indexes, builds the per-row item
     * states used for multi-select and position lookups, wires the swipe buttons, and starts album
     * art loads in bindView.
     */
    public static class AlbumGridAdapter extends BaseCursorAdapter {
        /**
         * The album id and checked flag of one row, kept in cursor order so an index into items is
         * a cursor position.
         */
        public static class AlbumItemState {
            public long id = -1L;
            public boolean checked = false;
        }

        public AlbumBrowserActivity activity;
        public AsyncQueryHandler queryHandler;
        public int artistColumn;
        public int albumColumn;
        public int albumIdColumn;
        public int numSongsColumn;
        public int yearColumn;
        public final String unknownAlbumName;
        public final String unknownArtistName;
        /**
         * An album id to highlight once. bindView flashes the title of the row with this id and
         * then resets the field to -1, so the highlight runs a single time.
         */
        public long pendingAlbumId = -1L;
        public boolean selectMode = false;

        /**
         * Read when each row view is created, so a change takes effect only after the views are
         * rebuilt, as handlePreferenceChange does through resetAdapter.
         */
        public boolean swipeEnabled = true;
        /**
         * A swipe button press stores its action id and row here; onClose of the swipe layout runs
         * the stored action and clears both fields back to -1.
         */
        public int swipeAction = -1;
        public int swipePosition = -1;
        /**
         * Null until ensureItemStates or buildItemStates fills it; clearItemStates drops it
         * whenever a new cursor arrives, so the checks never refer to rows of an older cursor.
         */
        public AlbumItemState[] items = null;
        public final Context activityContext;

        /**
         * Cached child views of one row. Which fields are set depends on the layout type:
         * horz_expander only for the list, and grid_item_layout, info_area and the back areas only
         * for grids. The swipe fields stay null when swiping is off.
         */
        public static class AlbumViewHolder {
            public View mAlbumView;
            public TextView line1;
            public TextView line2;
            public TextView duration;
            public TextView currentnumber;
            public TextView year;
            public ImageView artIcon;
            public ImageView horz_expander;
            public ImageView mContextMenu;
            public View info_area;
            public View info_area_tag;
            public View icon_area;
            public View grid_item_layout;
            public View back_area;
            public View back_area_tag;

            public JRoundCheckBox check;
            public SwipeLayout swipe_layout;
            public ImageButton swipe_play_next;
            public ImageButton swipe_add_to_now_playing;
            public ImageButton swipe_play;
            public ImageButton swipe_shuffle;
            public ImageButton swipe_add_to_playlist;
            public ImageButton swipe_add_to_favorites;
            public ImageButton swipe_delete;
            public ImageButton swipe_play_all;
            public ArtworkRequest artworkRequest;
        }

        /**
         * Delivers the result of a MediaStore query started by createCursor to the activity. Any
         * exception thrown while the result is applied is discarded.
         */
        public class AlbumQueryHandler extends AsyncQueryHandler {
            public AlbumQueryHandler(ContentResolver res) {
                super(res);
            }

            @Override
            public void onQueryComplete(int token, Object cookie, Cursor cursor) {
                try {
                    if (activity != null) activity.onCursorSwapped(cursor);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Column indexes are bound from the first cursor before any row is bound, and the swipe
         * setting is read before newView wires the buttons.
         */
        public AlbumGridAdapter(AlbumBrowserActivity activity, int layout, Cursor cursor) {
            super(activity, layout, cursor);
            this.activityContext = activity;
            this.activity = activity;
            queryHandler = new AlbumQueryHandler(activity.getContentResolver());
            unknownAlbumName = activity.getString(R.string.unknown_album_name);
            unknownArtistName = activity.getString(R.string.unknown_artist_name);
            bindColumns(cursor);
            updateSwipeEnabled();
        }

        /**
         * The previous cursor is read before changeCursor. Only the very first cursor of the
         * adapter counts as new. A requery after a sort change is not new.
         */
        public void applyCursor(Cursor cursor) {
            try {
                Cursor old = getCursor();
                changeCursor(cursor);
                if (cursor != null) {
                    int currentPosition;
                    // A pending go-to album is looked up in the new cursor's item states. The
                    // adapter's own highlight id is set only when the album exists and
                    // highlighting is enabled.
                    if (activity.pendingAlbumId > 0) {
                        ensureItemStates();
                        currentPosition = findPositionById(activity.pendingAlbumId);
                        if (currentPosition >= 0 && FeatureFlags.isHighlightEnabled()) pendingAlbumId = activity.pendingAlbumId;
                    } else {
                        currentPosition = -1;
                    }
                    // Only the adapter's first cursor counts as new. For example, the first result
                    // after onCreate gives isNewCursor true, while the result of a later requery
                    // gives false.
                    boolean isNewCursor = old == null;
                    // The sort dialog sets isPaused before it requeries. The re-sorted result
                    // therefore scrolls to row 0 instead of to a go-to album, and isPaused is then
                    // cleared for the next result.
                    if (!isNewCursor && activity.isPaused) {
                        currentPosition = 0;
                    }
                    activity.isPaused = false;
                    activity.refreshAndPlay(true, isNewCursor, currentPosition);
                }
                // Reset even when the cursor is null, so a go-to request never carries over to a
                // later, unrelated query.
                activity.pendingAlbumId = -1L;
            } catch (Exception e) {
            }
        }

        /**
         * Closing the layout starts onClose, which runs the action stored here; if reading the
         * position throws, nothing is recorded and the close runs no action.
         */
        public final void recordSwipeAction(View view, AlbumViewHolder holder, int action) {
            try {
                swipePosition = closeSwipeAndGetPosition(holder);
                swipeAction = action;
            } catch (Exception e) {
            }
        }

        /**
         * The position comes from the tag that bindView stores under R.id.swipe_play. A layout
         * closed before its first bind has no tag, and the cast throws.
         */
        public final int closeSwipeAndGetPosition(AlbumViewHolder holder) {
            int position = (Integer) holder.swipe_layout.getTag(R.id.swipe_play);
            holder.swipe_layout.close();
            return position;
        }

        /**
         * A linear scan that returns the first row whose id matches. It returns -1 when the item
         * states are not built, so callers call ensureItemStates first.
         */
        public int findPositionById(long id) {
            if (items == null) return -1;
            for (int i = 0; i < items.length; i++) {
                if (items[i].id == id) return i;
            }
            return -1;
        }

        /**
         * Returns null when item states are missing or empty; otherwise it returns the checked ids
         * in cursor order, which may be an empty array.
         */
        public long[] getCheckedIds() {
            try {
                if (items != null && items.length != 0) {
                    List<Long> list = new ArrayList<>();
                    for (int i = 0; i < items.length; i++) {
                        AlbumItemState state = items[i];
                        if (state.checked)
                            list.add(state.id);
                    }
                    long[] ids = new long[list.size()];
                    for (int i = 0; i < list.size(); i++)
                        ids[i] = list.get(i);
                    return ids;
                }
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Prefers album_id over _id and numsongs_by_artist over numsongs, so the same binding code
         * reads both MediaStore cursors and AlbumListCursor rows. Any column that is absent gets
         * the index -1.
         */
        public final void bindColumns(Cursor cursor) {
            if (cursor != null) {
                albumIdColumn = cursor.getColumnIndex("album_id");
                if (albumIdColumn < 0) albumIdColumn = cursor.getColumnIndex("_id");
                albumColumn = cursor.getColumnIndex("album");
                artistColumn = cursor.getColumnIndex("artist");
                yearColumn = cursor.getColumnIndex("minyear");
                numSongsColumn = cursor.getColumnIndex("numsongs_by_artist");
                if (numSongsColumn < 0) numSongsColumn = cursor.getColumnIndex("numsongs");
            }
        }

        /**
         * The number of rows with item states, which is 0 until they are built.
         */
        public int getTotalCount() {
            return items != null ? items.length : 0;
        }

        public int getCheckedCount() {
            try {
                if (items != null && items.length != 0) {
                    int count = 0;
                    for (int i = 0; i < items.length; i++) {
                        if (items[i].checked) count++;
                    }
                    return count;
                }
            } catch (Exception e) {
            }
            return 0;
        }

        public AsyncQueryHandler getQueryHandler() {
            return queryHandler;
        }

        public boolean isSelectMode() {
            return selectMode;
        }

        /**
         * Drag edges, button references and click handlers are wired once per row view. When
         * swiping is disabled the layout is only locked, and the button fields stay null.
         */
        public final void setupSwipeButtons(View view, final AlbumViewHolder holder) {
            try {
                SwipeLayout layout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
                holder.swipe_layout = layout;
                if (layout == null)
                    return;

                if (!swipeEnabled) {
                    layout.setSwipeEnabled(false);
                    return;
                }

                View right = layout.findViewById(R.id.swipe_button_right_layout);
                holder.swipe_layout.addDrag(SwipeLayout.DragEdge.Right, right);

                View left = holder.swipe_layout.findViewById(R.id.swipe_button_left_layout);
                holder.swipe_layout.addDrag(SwipeLayout.DragEdge.Left, left);

                holder.swipe_play_next = (ImageButton) holder.swipe_layout
                        .findViewById(R.id.swipe_play_next);
                holder.swipe_add_to_now_playing = (ImageButton) holder.swipe_layout
                        .findViewById(R.id.swipe_add_to_now_playing);
                holder.swipe_play = (ImageButton) holder.swipe_layout
                        .findViewById(R.id.swipe_play);
                holder.swipe_shuffle = (ImageButton) holder.swipe_layout
                        .findViewById(R.id.swipe_shuffle);
                holder.swipe_play_all = (ImageButton) holder.swipe_layout
                        .findViewById(R.id.swipe_play_all);
                holder.swipe_add_to_playlist = (ImageButton) holder.swipe_layout
                        .findViewById(R.id.swipe_add_to_playlist);
                holder.swipe_add_to_favorites = (ImageButton) holder.swipe_layout
                        .findViewById(R.id.swipe_add_to_favorites);
                holder.swipe_delete = (ImageButton) holder.swipe_layout
                        .findViewById(R.id.swipe_delete);

                // This browser hides the favorites button and shows the play-all button.
                holder.swipe_add_to_favorites.setVisibility(View.GONE);
                holder.swipe_play_all.setVisibility(View.VISIBLE);

                holder.swipe_layout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {}

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {}

                    @Override
                    public void onUpdate(SwipeLayout layout, int x, int y) {}

                    @Override
                    public void onOpen(SwipeLayout layout) {}

                    // runs the action chosen by a swipe button once the row has closed
                    @Override
                    public void onClose(SwipeLayout layout) {
                        try {
                            // The pending action and row are copied before the fields are reset.
                            // The action is posted to run after the close finishes, and a close
                            // without a button press finds swipeAction at -1 and runs nothing.
                            if (swipeAction >= 0) {
                                final int position = swipePosition;
                                final int action = swipeAction;
                                if (position >= 0) {
                                    activity.postToView(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                activity.handleContextAction(action, position);
                                            } catch (Exception ignored) {}
                                        }
                                    });
                                }
                            }
                            swipeAction = -1;
                            swipePosition = -1;
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {}
                });

                // Each button stores a menu id that handleContextAction later passes to
                // onContextItemSelected2, the same ids the context menu uses; for example 58
                // reaches the case that enqueues the album's songs with mode 2.
                holder.swipe_play_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        recordSwipeAction(v, holder, 58);
                    }
                });
                holder.swipe_add_to_now_playing
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                recordSwipeAction(v, holder, 28);
                            }
                        });
                holder.swipe_play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        recordSwipeAction(v, holder, 5);
                    }
                });
                holder.swipe_shuffle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        recordSwipeAction(v, holder, 60);
                    }
                });
                holder.swipe_add_to_playlist
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    recordSwipeAction(v, holder, 1);
                                } catch (Exception e) {
                                }
                            }
                        });
                holder.swipe_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        recordSwipeAction(v, holder, 10);
                    }
                });
                holder.swipe_play_all.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        recordSwipeAction(v, holder, 61);
                    }
                });
            } catch (Exception e) {
            }
        }

        /**
         * Drops all check states; they are rebuilt lazily from the current cursor.
         */
        public void clearItemStates() {
            items = null;
        }

        /**
         * Sets every row to the same state. Redrawing and the count callback happen only when a
         * row actually changed and notify is true, so callers can check rows silently.
         */
        public void setAllChecked(boolean select, boolean notify) {
            try {
                if (items != null) {
                    boolean changed = false;
                    for (int i = 0; i < items.length; i++) {
                        AlbumItemState item = items[i];
                        if (item.checked != select) changed = true;
                        item.checked = select;
                    }
                    if (changed && notify) {
                        notifyDataSetChanged();
                        activity.updateSelectionCount(getCheckedCount(), getTotalCount());
                    }
                }
            } catch (Exception e) {
            }
        }

        public void setActivity(AlbumBrowserActivity act) {
            activity = act;
        }

        /**
         * Entering select mode builds the item states first, so bindView can read each row's
         * checked flag.
         */
        public void setSelectMode(boolean select) {
            if (selectMode != select) {
                selectMode = select;
                if (select) ensureItemStates();
                notifyDataSetChanged();
            }
        }

        /**
         * Flips one row's flag. If the states are not built nothing happens, and an out-of-range
         * position throws and is discarded.
         */
        public void toggleChecked(int position) {
            try {
                if (items != null) {
                    AlbumItemState item = items[position];
                    item.checked = !item.checked;
                    notifyDataSetChanged();
                    activity.updateSelectionCount(getCheckedCount(), getTotalCount());
                }
            } catch (Exception e) {
            }
        }

        /**
         * Builds the states only when they are missing, so existing checks survive repeated calls.
         */
        public void ensureItemStates() {
            if (items != null) return;
            buildItemStates(getCursor());
        }

        /**
         * One state per cursor row, holding that row's album id. A null or empty cursor leaves
         * items null, and any failure while reading also resets items to null.
         */
        public void buildItemStates(Cursor cursor) {
            clearItemStates();
            if (cursor == null) return;
            int count = cursor.getCount();
            if (count == 0) return;
            items = new AlbumItemState[count];
            try {
                if (albumIdColumn >= 0) {
                    // The cursor's position is saved and restored because the same cursor is also
                    // used for row binding.
                    int currentPosition = cursor.getPosition();
                    cursor.moveToFirst();
                    for (int i = 0; i < count; i++) {
                        items[i] = new AlbumItemState();
                        items[i].id = cursor.getLong(albumIdColumn);
                        cursor.moveToNext();
                    }
                    cursor.moveToPosition(currentPosition);
                }
            } catch (Exception e) {
                items = null;
            }
        }

        /**
         * Defaults to on, but swiping is forced off without storage permission; any exception
         * leaves the previous value.
         */
        public void updateSwipeEnabled() {
            try {
                swipeEnabled = activity.prefs.getBoolean("browser_use_swipe_buttons", true);
                if (!PermissionUtils.hasStoragePermission(activity)) swipeEnabled = false;
            } catch (Exception ignored) {
            }
        }

        @Override
        public void changeCursor(Cursor cursor) {
            try {
                // A cursor that arrives while the activity is finishing is closed and replaced by
                // null, so nothing binds to it.
                if (activity.isFinishing() && cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                // Bookkeeping runs only when the cursor object changes. Passing the cursor the
                // activity already holds, as the adapter-reuse path in onCreate does, skips
                // handleCursor.
                if (cursor != activity.albumCursor) {
                    activity.albumCursor = cursor;
                    bindColumns(cursor);
                    activity.handleCursor(cursor);
                }
                super.changeCursor(cursor);
            } catch (Exception e) {
            }
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            try {
                Logger.log("Query: runQueryOnBack: " + constraint);
                String s = !TextUtils.isEmpty(constraint) ? constraint.toString() : "";
                return activity.createCursor(null, s);
            } catch (Exception ignored) {
                return null;
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            AlbumViewHolder holder = (AlbumViewHolder) view.getTag();

            try {
                // The row's position is stored on the swipe layout for closeSwipeAndGetPosition,
                // and on the playlist button as well.
                if (swipeEnabled && holder.swipe_layout != null) {
                    int position = cursor.getPosition();
                    holder.swipe_layout.setTag(R.id.swipe_play, Integer.valueOf(position));
                    holder.swipe_add_to_playlist.setTag(Integer.valueOf(position));
                }
            } catch (Exception ignored) {
            }

            // The layout type picks how each row is sized: 0 is the list, 1 one grid form, and any
            // other value the second grid form.
            int layoutStyle = MediaActions.getLayoutType(activity.layoutStyle2);
            try {
                if (layoutStyle != 0) {
                    if (layoutStyle == 1) {
                        // Sizes are rewritten only when the view's width differs from itemSize, so
                        // a recycled row with the right size skips the resizing and text setup.
                        if (holder.grid_item_layout.getLayoutParams().width != itemSize) {
                            holder.grid_item_layout.getLayoutParams().width = itemSize;
                            if (activity.showAlbumArt) {
                                holder.grid_item_layout.getLayoutParams().height = itemSize;
                            } else {
                                holder.grid_item_layout.getLayoutParams().height = activityContext.getResources().getDimensionPixelSize(R.dimen.browser_grid1_item_no_albumart_height);
                            }
                            activity.layoutHelper.applyGrid1InfoStyle(holder.info_area_tag);
                            // Text sizes are in dp, relative to the layout helper's base size. For
                            // example, a base of 14 gives a title of 15 and a second line of 14;
                            // the second grid form also sets a duration of 12, a row number of 9
                            // and a year of 11.
                            holder.line1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutHelper.textSize + 1);
                            holder.line2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutHelper.textSize);
                        }
                    } else if (holder.icon_area.getLayoutParams().width != itemSize) {
                        holder.icon_area.getLayoutParams().width = itemSize;
                        if (activity.showAlbumArt) {
                            holder.icon_area.getLayoutParams().height = itemSize;
                        } else {
                            holder.icon_area.getLayoutParams().height = activityContext.getResources().getDimensionPixelSize(R.dimen.browser_grid2_item_no_albumart_height);
                        }
                        activity.layoutHelper.applyGrid2InfoStyle(holder.info_area_tag);
                        holder.line1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutHelper.textSize + 1);
                        holder.line2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutHelper.textSize);
                        holder.duration.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutHelper.textSize - 2);
                        holder.currentnumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutHelper.textSize - 5);
                        holder.year.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutHelper.textSize - 3);
                    }
                } else {
                    // In the list the row height follows itemSize, and the art square is the row
                    // height minus the left margin on both sides. For example, an itemSize of 120
                    // with a margin of 8 gives 104.
                    if (itemSize > 0 && holder.mAlbumView.getLayoutParams().height != itemSize) {
                        holder.mAlbumView.getLayoutParams().height = itemSize;
                        int imageSize = itemSize - context.getResources().getDimensionPixelSize(R.dimen.nowplaying_albumart_margin_left) * 2;
                        holder.icon_area.getLayoutParams().width = imageSize;
                        holder.icon_area.getLayoutParams().height = imageSize;
                        holder.line1.setMaxLines(!multiLineTitles ? 2 : 3);
                    }
                    // The comparison uses pixels because getTextSize returns pixels, and the sizes
                    // set here are also given in pixels.
                    if (titleTextSize > 0 && holder.line1.getTextSize() != titleTextSize) {
                        holder.line1.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
                        holder.line2.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize);
                        holder.currentnumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberTextSize);
                        holder.duration.setTextSize(TypedValue.COMPLEX_UNIT_PX, durationTextSize);
                    }
                }
            } catch (Exception e) {
            }

            String album = "";
            String artist = "";
            long album_id = -1L;
            long artist_id = -1L;

            try {
                album_id = cursor.getLong(albumIdColumn);
                if (activity.artistId != null) artist_id = Long.valueOf(activity.artistId);
                album = cursor.getString(albumColumn);
                album = TextHelper.repairEncodingOrDefaultTrimmed(album, unknownAlbumName, activity.characterSet);
                holder.line1.setText(album);

                // The flash consumes pendingAlbumId, so only the first bind of the matching row
                // highlights it.
                if (FeatureFlags.isHighlightEnabled() && pendingAlbumId == album_id) {
                    Logger.log("GOTO: bindView: current: " + album_id + " <- " + pendingAlbumId + ", name: " + album);
                    DisplayUtils.highlight(holder.line1);
                    pendingAlbumId = -1L;
                }

                artist = cursor.getString(artistColumn);
                artist = TextHelper.repairEncodingOrDefaultTrimmed(artist, unknownArtistName, activity.characterSet);

                if (holder.currentnumber != null) {
                    // Row numbers start at 1: cursor position 0 shows "1".
                    String formattedPosition = String.format("%d", cursor.getPosition() + 1);
                    holder.currentnumber.setText(formattedPosition);
                    holder.currentnumber.setVisibility(View.VISIBLE);
                }

                // The song count is shown only in the list and the second grid form; the first
                // grid form puts counts in line2 instead.
                if (layoutStyle == 0 || layoutStyle == 2) {
                    String formattedNumSongs = TextHelper.formatSongCount(context, cursor.getInt(numSongsColumn));
                    holder.duration.setText(formattedNumSongs);
                }

                if (holder.year != null && layoutStyle == 2) {
                    String formattedYear = Logger.format("(%d)", cursor.getInt(yearColumn));
                    holder.year.setText(formattedYear);
                    holder.line2.setText(artist);
                } else {
                    String line2;
                    // The first grid form under an artist shows the song count and year on line2,
                    // because the artist is already known; other cases show the artist with the
                    // year.
                    if (activity.artistId != null && layoutStyle == 1) {
                        int numSongs = cursor.getInt(numSongsColumn);
                        int year = cursor.getInt(yearColumn);
                        line2 = TextHelper.appendCount(TextHelper.formatSongCount(context, numSongs), year);
                    } else {
                        line2 = TextHelper.appendCount(artist, cursor.getInt(yearColumn));
                    }
                    holder.line2.setText(line2);
                }

                // The now-playing album gets theme highlights: the row number badge in the list,
                // the icon and back areas in the first grid form, and both icon and number in the
                // second.
                if (MediaActions.getCurrentAlbumId() == album_id) {
                    switch (layoutStyle) {
                        case 0:
                            if (holder.horz_expander != null) holder.horz_expander.setVisibility(View.VISIBLE);
                            holder.currentnumber.setBackgroundDrawable(ThemeUtils.getCurrentNumberBackground());
                            holder.currentnumber.setTextColor(ThemeUtils.getCurrentNumberTextColor());
                            break;
                        case 1:
                            holder.icon_area.setBackgroundDrawable(ThemeUtils.getCurrentIconBackground());
                            holder.back_area_tag.setBackgroundDrawable(ThemeUtils.getCurrentBackAreaBackground());
                            break;
                        default:
                            holder.icon_area.setBackgroundDrawable(ThemeUtils.getCurrentIconBackground());
                            holder.currentnumber.setBackgroundDrawable(ThemeUtils.getCurrentNumberBackground());
                            holder.currentnumber.setTextColor(ThemeUtils.getCurrentNumberTextColor());
                            break;
                    }
                } else {
                    switch (layoutStyle) {
                        case 0:
                            // Only list rows reset their background color, because views are
                            // recycled and a row may have been styled before.
                            view.setBackgroundColor(ThemeUtils.getListItemBackgroundColor());
                            if (holder.horz_expander != null) {
                                holder.horz_expander.setVisibility(View.VISIBLE);
                                // The expander is marked selected only for the row last opened by
                                // a tap.
                                if (activity.pendingPosition == cursor.getPosition()) {
                                    holder.horz_expander.setSelected(true);
                                } else {
                                    holder.horz_expander.setSelected(false);
                                }
                            }
                            holder.currentnumber.setBackgroundResource(R.drawable.shape_round_rect_track_curpos_normal);
                            holder.currentnumber.setTextColor(ThemeUtils.getNumberTextColor());
                            break;
                        case 1:
                            holder.icon_area.setBackgroundDrawable(ThemeUtils.getIconBackground());
                            holder.back_area_tag.setBackgroundDrawable(ThemeUtils.getBackAreaBackground());
                            break;
                        default:
                            holder.icon_area.setBackgroundDrawable(ThemeUtils.getIconBackground());
                            holder.currentnumber.setBackgroundResource(R.drawable.shape_round_rect_track_curpos_normal);
                            holder.currentnumber.setTextColor(ThemeUtils.getNumberTextColor());
                            break;
                    }
                }
            } catch (Exception ignored) {
            }

            try {
                if (holder.check != null) {
                    holder.check.setTag(Integer.valueOf(cursor.getPosition()));
                    // In select mode the list hides its trailing widgets so the checkbox fits;
                    // grids disable the menu button and show the back area behind the checkbox.
                    if (selectMode) {
                        if (layoutStyle == 0) {
                            holder.duration.setVisibility(View.INVISIBLE);
                            holder.currentnumber.setVisibility(View.INVISIBLE);
                            holder.horz_expander.setVisibility(View.INVISIBLE);
                            holder.check.setForListView(ThemeUtils.isLightTheme());
                        } else {
                            holder.mContextMenu.setEnabled(false);
                            holder.check.setForGridView();
                            holder.back_area.setVisibility(View.VISIBLE);
                        }
                        holder.check.setVisibility(View.VISIBLE);

                        if (AppSettings.supportsAccentColors()) {
                            int[] colors = ColorUtils.getAccentColors(activity);
                            if (colors != null) holder.check.setCheckedColor(colors[0]);
                        }
                        // Guards against a state array built from an older or shorter cursor.
                        if (items != null && items.length > cursor.getPosition()) {
                            AlbumItemState item = items[cursor.getPosition()];
                            holder.check.setChecked(item.checked);
                        }
                    } else if (holder.check.getVisibility() != View.GONE) {
                        holder.check.setChecked(false);
                        holder.check.setVisibility(View.GONE);
                        if (layoutStyle == 0) {
                            holder.duration.setVisibility(View.VISIBLE);
                            holder.currentnumber.setVisibility(View.VISIBLE);
                            holder.horz_expander.setVisibility(View.VISIBLE);
                        } else {
                            holder.mContextMenu.setEnabled(true);
                            holder.back_area.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            try {
                // A recycled row may still have an art load pending for its previous album, so
                // that load is cancelled before a new one starts.
                if (holder.artworkRequest != null) {
                    holder.artworkRequest.cancel();
                    holder.artworkRequest = null;
                }
                if (activity.showAlbumArt) {
                    if (layoutStyle != 0) {
                        holder.artIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.icon_area.setVisibility(View.VISIBLE);
                    }

                    ArtworkRequest req = new ArtworkRequest(1, null, holder.artIcon, -1L, album_id, artist_id, null, "", null, "");
                    // The artist and album names are attached only when both are known, so unknown
                    // placeholders are never sent with the art request.
                    if (!TextUtils.equals(artist, unknownArtistName) && !TextUtils.equals(album, unknownAlbumName)) {
                        req.artistName = artist;
                        req.albumName = album;
                        Logger.log("CACHE: start request: " + req.artistName + " / " + req.albumName);
                    }
                    req.backgroundView = holder.icon_area;
                    req.mode = 1;
                    holder.artworkRequest = req;
                    activity.layoutHelper.loadImageAsync(req);
                } else {
                    if (layoutStyle != 0) {
                        holder.artIcon.setVisibility(View.GONE);
                    } else {
                        holder.icon_area.setVisibility(View.GONE);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onContentChanged() {
            try {
                Browser_Base base = activity;
                if (base != null) base.handleContentChanged();
            } catch (Exception ignored) {
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The holder is stored as the view's tag last, after all lookups; bindView casts this
            // tag, so a failure before this point leaves the row without a holder.
            View view = super.newView(context, cursor, parent);
            try {
                AlbumViewHolder holder = new AlbumViewHolder();
                holder.mAlbumView = view.findViewById(R.id.track_list_item);
                holder.line1 = (TextView) view.findViewById(R.id.line1);
                holder.line2 = (TextView) view.findViewById(R.id.line2);
                holder.duration = (TextView) view.findViewById(R.id.duration);
                holder.currentnumber = (TextView) view.findViewById(R.id.currentnumber);
                holder.year = (TextView) view.findViewById(R.id.year);
                if (holder.year != null) holder.year.setVisibility(View.VISIBLE);
                // Only the list layout has an expander; only grid layouts have the grid item, info
                // and back areas.
                if (MediaActions.getLayoutType(activity.layoutStyle2) == 0) {
                    holder.horz_expander = (ImageView) view.findViewById(R.id.horz_expander);
                } else {
                    holder.grid_item_layout = view.findViewById(R.id.grid_item_layout);
                    holder.info_area = view.findViewById(R.id.info_area);
                    holder.info_area_tag = view.findViewById(R.id.info_area_tag);
                    holder.back_area = view.findViewById(R.id.back_area);
                    holder.back_area_tag = view.findViewById(R.id.back_area_bottom);
                }
                holder.artIcon = (ImageView) view.findViewById(R.id.icon);
                holder.icon_area = view.findViewById(R.id.icon_area);
                holder.check = (JRoundCheckBox) view.findViewById(R.id.check);

                if (holder.check != null) {
                    // The checkbox tag starts at -1 so that a click before the first bind changes
                    // no item state.
                    holder.check.setTag(Integer.valueOf(-1));
                    holder.check.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                JRoundCheckBox check = (JRoundCheckBox) v;
                                if (check != null) {
                                    check.toggle();
                                    // The tag holds -1 until bindView sets the row position.
                                    // Positions outside the state array change only the box
                                    // itself.
                                    int position = (Integer) check.getTag();
                                    if (items != null && position >= 0 && position < items.length) {
                                        items[position].checked = check.isChecked();
                                    }
                                    activity.updateSelectionCount(getCheckedCount(), getTotalCount());
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
                if (holder.horz_expander != null) {
                    holder.horz_expander.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                activity.openContextMenu(view);
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
                // The menu button takes its horizontal padding from the layout helper and keeps
                // its own top padding for the bottom as well.
                holder.mContextMenu = (ImageView) view.findViewById(R.id.context_menu);
                if (holder.mContextMenu != null) {
                    int leftPadding = activity.layoutHelper.menuPaddingLeft;
                    int rightPadding = activity.layoutHelper.menuPaddingRight;
                    int paddingTop = holder.mContextMenu.getPaddingTop();
                    holder.mContextMenu.setPadding(leftPadding, paddingTop, rightPadding, paddingTop);
                    holder.mContextMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                activity.openContextMenu(view);
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }

                holder.line1.setSelected(true);
                holder.line2.setSelected(true);

                // Art may be shown in grayscale; the filter is applied once per row view, not on
                // each bind.
                activity.applyGrayscaleFilter(holder.artIcon);

                setupSwipeButtons(view, holder);

                view.setTag(holder);
            } catch (Exception e) {
            }
            return view;
        }
    }

    /**
     * Adds a parenthesized OR match of the filter text on album and artist for all albums, on
     * album and album_artist for compilations, and on album alone for the artist, album artist,
     * composer and genre modes. An empty filter leaves the where clause untouched.
     */
    public static void appendAlbumFilter(int browseMode, String filterText, WhereClause where) {
        if (TextUtils.isEmpty(filterText)) return;
        try {
            where.addCondition("(");
            if (browseMode == 0) {
                MediaActions.appendLikeClause("album", filterText, where);
                where.appendClause(" OR ");
                MediaActions.appendLikeClause("artist", filterText, where);
                MediaActions.appendWordsClause(new String[] {"album", "artist"}, filterText, where);
            } else if (browseMode == 1) {
                MediaActions.appendLikeClause("album", filterText, where);
                where.appendClause(" OR ");
                MediaActions.appendLikeClause("album_artist", filterText, where);
                MediaActions.appendWordsClause(new String[] {"album", "album_artist"}, filterText, where);
            } else if (browseMode == 10 || browseMode == 11 || browseMode == 12 || browseMode == 13) {
                MediaActions.appendLikeClause("album", filterText, where);
                MediaActions.appendWordsClause(new String[] {"album"}, filterText, where);
            }
            where.appendClause(")");
        } catch (Exception e) {
        }
    }

    /**
     * Builds an ORDER BY where only the first key follows the chosen direction and the
     * tie-breakers stay ascending. For example, mode 2 with order 1 gives "artist COLLATE UNICODE
     * DESC, minyear COLLATE UNICODE ASC, album COLLATE UNICODE ASC". Modes outside 0 to 4, such as
     * 5, return null.
     */
    public static String buildSortOrder(int sortMode, int sortOrder) {
        String sortKey;
        String order = sortOrder == 0 ?
                " COLLATE UNICODE ASC" : " COLLATE UNICODE DESC";
        switch (sortMode) {
            case 0:
                sortKey = "album" + order;
                sortKey += ", ";
                sortKey += "artist COLLATE UNICODE ASC";
                break;
            case 1:
                sortKey = "artist" + order;
                sortKey += ", ";
                sortKey += "album COLLATE UNICODE ASC";
                break;
            case 2:
                sortKey = "artist" + order;
                sortKey += ", ";
                sortKey += "minyear COLLATE UNICODE ASC";
                sortKey += ", ";
                sortKey += "album COLLATE UNICODE ASC";
                break;
            case 3:
                sortKey = "minyear" + order;
                sortKey += ", ";
                sortKey += "album COLLATE UNICODE ASC";
                break;
            case 4:
                sortKey = "numsongs" + order;
                sortKey += ", ";
                sortKey += "album COLLATE UNICODE ASC";
                break;
            default:
                sortKey = null;
                break;
        }
        return sortKey;
    }

    /**
     * Reads the stored mode and direction from the app's shared preferences file, using the given
     * defaults when either is missing.
     */
    public static String loadSortOrder(Context context, String sortModePrefKey,
                                       int sortModePrefDefault, String sortOrderPrefKey, int sortOrderPrefDefault) {
        SharedPreferences prefs = context.getSharedPreferences(
                MediaActions.getPrefsName(context), 0);
        int sortMode = prefs.getInt(sortModePrefKey, sortModePrefDefault);
        int sortOrder = prefs.getInt(sortOrderPrefKey, sortOrderPrefDefault);
        return buildSortOrder(sortMode, sortOrder);
    }

    /**
     * A linear search over the projection picked at class load; it returns -1 when the column is
     * not part of it.
     */
    public static int indexOfProjectionColumn(String columnName) {
        for (int i = 0; i < albumProjection.length; i++) {
            if (albumProjection[i].equals(columnName)) return i;
        }
        return -1;
    }

    /**
     * A negative albumId leaves out the where clause and returns all albums. The cursor is moved
     * to its first row, and any failure, including a null cursor, returns null.
     */
    public static Cursor queryAlbumById(Context context, long albumId, String sortOrder) {
        try {
            Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            String where = albumId >= 0 ? "_id=" + albumId : null;
            Cursor cursor = MediaActions.query(context, uri, albumProjection, where, null, sortOrder);
            cursor.moveToFirst();
            return cursor;
        } catch (Exception e) {
            return null;
        }
    }

    public static Cursor queryAlbums(Context context, long artistId, String sortOrder) {
        return queryAlbumsFiltered(context, artistId, sortOrder, null);
    }

    /**
     * With an artist id the albums are limited to those the artist appears on, with the filter
     * matched against the album name only. Without one, all albums with a non-empty name are
     * returned, matched against album or artist.
     */
    public static Cursor queryAlbumsFiltered(Context context, long artistId,
                                             String sortOrder, String filterText) {
        try {
            Cursor cursor;
            if (artistId >= 0) {
                Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
                long[] albums = MediaActions.getAlbumIdsForArtist(context, artistId);

                WhereClause whereClause = new WhereClause();
                whereClause.appendClause(MediaActions.buildInClause("_id", albums));
                AlbumBrowserActivity.appendAlbumFilter(10, filterText, whereClause);
                cursor = MediaActions.query(context, uri, albumProjection,
                        whereClause.getClause(), whereClause.getArgs(), sortOrder);
            } else {
                Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
                WhereClause whereClause = new WhereClause();
                AlbumBrowserActivity.appendAlbumFilter(0, filterText, whereClause);
                whereClause.addCondition("album != ''");
                cursor = MediaActions.query(context, uri, albumProjection,
                        whereClause.getClause(), whereClause.getArgs(), sortOrder);
            }
            return cursor;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An artist query uses the sort preferences stored for mode 10; otherwise it sorts by
     * album_key.
     */
    public static Cursor queryAlbumsSorted(Context context, long artistId,
                                           boolean artistIdValid) {
        String sortOrder;
        if (artistIdValid) {
            sortOrder = loadSortOrder(context, sortModePrefKeyFor(10),
                    defaultSortType(10), sortOrderPrefKeyFor(10), 0);
        } else {
            sortOrder = "album_key";
        }
        return queryAlbums(context, artistId, sortOrder);
    }

    /**
     * The first non-empty id wins, in this order: artist, album artist, composer, genre. For
     * example, an intent with both artist_id and genre_id gives 10.
     */
    public static int pickBrowseMode(String artistId, String genreId,
                                     String composerId, String albumArtistId) {
        if (!TextUtils.isEmpty(artistId))
            return 10;
        if (!TextUtils.isEmpty(albumArtistId))
            return 11;
        if (!TextUtils.isEmpty(composerId))
            return 12;
        if (!TextUtils.isEmpty(genreId))
            return 13;
        return 0;
    }

    /**
     * Modes 10, 11 and 12 default to sort mode 3, the minyear sort; every other mode, genre 13
     * included, defaults to 0, the album title sort.
     */
    public static int defaultSortType(int mode) {
        if (mode != 10 && mode != 11 && mode != 12) {
            return 0;
        }
        return 3;
    }

    /**
     * Modes 10, 11 and 12 share one sort-mode key, while sortOrderPrefKeyFor gives each of them
     * its own direction key.
     */
    public static String sortModePrefKeyFor(int mode) {
        if (mode == 10) {
            return "album_sort_mode_for_artist";
        }
        if (mode == 11) {
            return "album_sort_mode_for_artist";
        }
        if (mode == 12) {
            return "album_sort_mode_for_artist";
        }
        if (mode == 13) {
            return "album_sort_mode_for_genre";
        }
        if (mode == 1) {
            return "album_sort_mode_for_compilation";
        }
        return "album_sort_mode";
    }

    public static String sortOrderPrefKeyFor(int mode) {
        if (mode == 10) {
            return "album_sort_order_for_artist";
        }
        if (mode == 11) {
            return "album_sort_order_for_albumartist";
        }
        if (mode == 12) {
            return "album_sort_order_for_composer";
        }
        if (mode == 13) {
            return "album_sort_order_for_genre";
        }
        if (mode == 1) {
            return "album_sort_order_for_compilation";
        }
        return "album_sort_order";
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();
        pendingPosition = -1;
        selectedPosition = -1;

        // Binds to the playback service before any view work; the returned controller is kept in
        // the base class.
        playbackController = MediaActions.bindToService(this, this);

        selectedAlbumId = -1L;
        String artistIdString = intent.getStringExtra("artist_id");
        artistId = artistIdString;
        String artistNameString = intent.getStringExtra("artist_name");
        artistName = artistNameString;
        String genreIdString = intent.getStringExtra("genre_id");
        genreId = genreIdString;
        String composerIdString = intent.getStringExtra("composer_id");
        composerId = composerIdString;
        String albumArtistIdString = intent.getStringExtra("albumartist_id");
        albumArtistId = albumArtistIdString;
        browseMode = intent.getIntExtra("browse_mode", -1);
        themeParent = intent.getIntExtra("theme_parent", -1);

        Logger.log("EXTMETA: AlbumBrowser: (1): artist: " + artistName);

        // An explicit browse_mode extra wins; without one the mode is derived from which id extras
        // are present.
        if (browseMode == -1) {
            browseMode = pickBrowseMode(artistIdString, genreIdString, composerIdString, albumArtistIdString);
        }

        // Must run after browseMode is final, because the preference keys depend on it, and before
        // the reads below that use them.
        initPrefKeys();

        // getLayoutStylePrefKey() returns the layout-style preference key for this mode and orientation. The
        // stored style is a numeric string, with default 13 for orientation 2 on layouts that set
        // needVeryBigAD, and 12 otherwise.
        if (getResources().getBoolean(R.bool.needVeryBigAD) && getOrientation() == 2) {
            layoutStyle2 = Integer.valueOf(prefs.getString(getLayoutStylePrefKey(), String.valueOf(13)));
        } else {
            layoutStyle2 = Integer.valueOf(prefs.getString(getLayoutStylePrefKey(), String.valueOf(12)));
        }
        // Album art and the large header art each have a per-mode preference key; large art
        // applies only to the artist-like modes.
        showAlbumArt = prefs.getBoolean(albumArtPrefKey, true);
        textSize = Integer.valueOf(prefs.getString("layout_textsize", "0"));

        if (isArtistBrowseMode()) {
            showLargeAlbumArt = prefs.getBoolean(largeAlbumArtPrefKey, true);
        } else {
            showLargeAlbumArt = false;
        }

        // A theme passed by the parent screen overrides the stored theme preference.
        themeId = themeParent >= 0 ? themeParent : Integer.valueOf(prefs.getString("layout_theme_preferences", "0"));
        applyDisplayMode(themeId, layoutStyle2);
        layoutHelper = new AlbumArtCache(this, this, layoutStyle2);

        // The receiver listens for meta, queue, play-state and track-sort changes; onDestroy
        // unregisters it.
        IntentFilter f = new IntentFilter();
        f.addAction("com.selneria.jetaudioplut.metachanged");
        f.addAction("com.selneria.jetaudioplut.queuechanged");
        f.addAction("com.selneria.jetaudioplut.playstatechanged");
        f.addAction("com.selneria.jetaudioplut.tracksortchanged");
        Logger.registerReceiver(this, mediaReceiver2, f);

        setContentView(R.layout.media_picker_activity_grid);
        ThemeUtils.applyTheme(this);

        // The artist, genre, album artist and composer tabs keep the tab from the intent; any
        // other value becomes the compilation or album tab, depending on the browse mode.
        int tab = intent.getIntExtra("tabname", -1);
        tabId = tab;
        if (tabId == R.id.artisttab || tabId == R.id.genretab ||
                tabId == R.id.albumartisttab || tabId == R.id.composertab) {
        } else {
            if (browseMode == 1) {
                tabId = R.id.compilationtab;
            } else {
                tabId = R.id.albumtab;
            }
        }
        setupTabBar(tabId);
        if ((tabId == R.id.albumtab || tabId == R.id.compilationtab) &&
                enterMode == 0) {
            hasTabs = false;
        } else {
            hasTabs = true;
        }

        // The grid is looked up first, because the views, the background refresh and the layout
        // setup all use gridView.
        setupGrid();
        setupViews();

        scheduleBackgroundRefresh();

        setupLayout(hasTabs, 0);

        // Without tabs, or with orientation value 1, the title is set now; updateCount refreshes
        // it later for tabs with orientation value 2.
        if (!hasTabs || getOrientation() == 1) {
            updateTitle();
        }
        setActionBarSubtitle(" ");

        // The adapter starts with whatever albumCursor holds and gets its rows from the query. The
        // query runs only with storage permission; otherwise onSettingsChanged2 schedules it once
        // permission is granted.
        if (gridAdapter == null) {
            gridAdapter = new AlbumGridAdapter(this, MediaActions.getLayoutResource(layoutStyle2), albumCursor);
            if (MediaActions.getLayoutType(layoutStyle2) == 0) applyBottomInset();
            gridView.setAdapter(gridAdapter);
            updateSortOrder();
            if (PermissionUtils.hasStoragePermission(this)) queryCursor();
        } else {
            gridAdapter.setActivity(this);
            gridView.setAdapter(gridAdapter);
            Cursor cursor = gridAdapter.getCursor();
            albumCursor = cursor;
            // A reused adapter's cursor is applied directly; without one, a new query is started.
            if (cursor != null) {
                onCursorSwapped(cursor);
            } else {
                updateSortOrder();
                queryCursor();
            }
        }
        reloadOnMediaChange();
        registerDownloadReceiver();
    }

    /**
     * The albums table is observed only when the content-observer flag is on; changes then reach
     * onContentRefresh.
     */
    public final void reloadOnMediaChange() {
        if (FeatureFlags.useContentObserver()) {
            observeContentUri(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI);
        }
    }

    @Override
    public void initTopStatusBar() {
        super.initTopStatusBar();
        try {
            topStatusBar.findViewById(R.id.do_sort).setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears cached art images before requerying, because album art may have changed along with
     * the rows.
     */
    @Override
    public void onContentRefresh() {
        super.onContentRefresh();
        try {
            if (gridAdapter != null) {
                Logger.log("CONTENT: AlbumBrowser: onContentChanged by observer");
                ImageLoader.clearMemoryCache(-1);
                queryCursor();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only entering multi-select is forwarded to the adapter here; leaving it goes through
     * exitMultiSelectMode.
     */
    @Override
    public void toggleMultiSelectMode() {
        super.toggleMultiSelectMode();
        try {
            if (isMultiSelectMode()) {
                gridAdapter.setSelectMode(true);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Picks one of six keys by browse mode and orientation. For example, the genre mode with
     * orientation value 2 gives "layout_style_preferences_album2_for_sub".
     */
    @Override
    public String getLayoutStylePrefKey() {
        return browseMode == 0 ? getOrientation() == 2 ? "layout_style_preferences_album2" : "layout_style_preferences_album"
                : browseMode == 1 ? getOrientation() == 2 ? "layout_style_preferences_compilation2" : "layout_style_preferences_compilation"
                : getOrientation() == 2 ? "layout_style_preferences_album2_for_sub" : "layout_style_preferences_album_for_sub";
    }

    /**
     * Leaves albumCursor at the given row rather than restoring its position; context and swipe
     * actions read the fields set here.
     */
    public final void loadSelectedRow(int position) {
        try {
            selectedPosition = position;
            albumCursor.moveToPosition(position);
            // A bad position or a missing album column clears all four fields together. A
            // missing artist_id column only leaves selectedArtistId at -1.
            try {
                selectedAlbumId = albumCursor.getLong(
                        albumCursor.getColumnIndexOrThrow("album_id")
                );
            } catch (Exception e) {
                selectedAlbumId = albumCursor.getLong(
                        albumCursor.getColumnIndexOrThrow("_id")
                );
            }
            selectedAlbum = albumCursor.getString(
                    albumCursor.getColumnIndexOrThrow("album")
            );
            selectedArtist = albumCursor.getString(
                    albumCursor.getColumnIndexOrThrow("artist")
            );
            try {
                selectedArtistId = albumCursor.getLong(
                        albumCursor.getColumnIndexOrThrow("artist_id")
                );
            } catch (Exception e) {
                selectedArtistId = -1L;
            }
        } catch (Exception e) {
            selectedAlbumId = -1L;
            selectedAlbum = "";
            selectedArtist = "";
            selectedArtistId = -1L;
        }
    }

    /**
     * An AlbumListCursor already holds each row's tracks, so they are read by position; otherwise
     * the tracks are looked up by album id, limited to artistId when it is set.
     */
    public final ArrayList<MediaItem> getAlbumSongs(int position, long albumId, String artistId) {
        if (albumCursor instanceof AlbumListCursor && position >= 0) {
            AlbumListCursor listCursor = (AlbumListCursor) albumCursor;
            return listCursor.getTracks(position);
        } else {
            return MediaActions.getAlbumTracks(this, albumId, artistId);
        }
    }

    /**
     * Receives the combined tracks of several albums and, for each album id, the index of that
     * album's first track in the list.
     */
    public interface ResultCallback {
        void onResult(ArrayList<MediaItem> list, HashMap<Long, Integer> indexByAlbumId);
    }

    /**
     * Unchecks every row before leaving select mode, so no stale checks remain for the next time
     * select mode opens.
     */
    @Override
    public void exitMultiSelectMode() {
        super.exitMultiSelectMode();
        try {
            if (gridAdapter != null) {
                gridAdapter.setAllChecked(false, true);
                gridAdapter.setSelectMode(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drops the cached play-all list so the next play-all loads fresh tracks.
     */
    public final void resetPlayAllInfo() {
        Logger.log("PL: reset play all info");
        playAllList = null;
        positionByAlbumId = null;
    }

    /**
     * Re-applies the stored background after the base class resets playback state.
     */
    @Override
    public void resetPlaybackState() {
        super.resetPlaybackState();
        applyBackground(backgroundBitmap);
    }

    /**
     * Only the artist, album-artist and composer modes get an image background, and only when the
     * preference is on; every other case passes null, which clears it. The artist mode tries the
     * default-size artist art first and then loads it directly for a valid id.
     */
    public final void updateBackground() {
        Bitmap bitmap = null;
        backgroundBitmap = null;
        boolean bgOn = prefs.getBoolean("albumwindow_setbackground_FLAG", true);
        if (bgOn && (browseMode == 10 || browseMode == 11 || browseMode == 12)) {
            try {
                long artistId = this.artistId != null ? Long.valueOf(this.artistId) : -1L;
                if (browseMode == 10) {
                    bitmap = AlbumArtLoader.getArtWithDefaultSize(this, -1L, -1L, artistId, 0);
                    if (bitmap == null && artistId >= 0) {
                        bitmap = ImageLoader.loadBitmap(this, AlbumArtLoader.artSize, 3, null, -1L, -1L, artistId, false, 3);
                    }
                } else if (browseMode == 11) {
                    String cacheKey = "albumartist_" + TextHelper.sanitizeFileName(this.albumArtistId);
                    bitmap = ImageLoader.loadBitmap(this, AlbumArtLoader.artSize, 3, cacheKey, -1L, -1L, -1L, false, 3);
                } else if (browseMode == 12) {
                    String cacheKey = "composer_" + TextHelper.sanitizeFileName(this.composerId);
                    bitmap = ImageLoader.loadBitmap(this, AlbumArtLoader.artSize, 3, cacheKey, -1L, -1L, -1L, false, 3);
                }
            } catch (Exception e) {
            }
        }
        applyBackground(bitmap);
    }

    /**
     * Posted to the grid so it runs after the current setup finishes, not during onCreate.
     */
    public final void scheduleBackgroundRefresh() {
        gridView.post(new Runnable() {
            @Override
            public void run() {
                updateBackground();
            }
        });
    }

    /**
     * An artist name takes priority over the compilation or albums title; the title text view is
     * synced only in the artist case.
     */
    public final void updateTitle() {
        try {
            if (!TextUtils.isEmpty(artistName)) {
                setStyledTitle(TextHelper.repairEncodingOrDefaultTrimmed(artistName, getString(R.string.unknown_artist_name), characterSet));
                if (titleText != null) titleText.setText(getTitle());
            } else if (browseMode == 1) {
                setTitleFromResource(R.string.compilation_menu);
            } else {
                setTitleFromResource(R.string.albums_title);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each new cursor invalidates the check states, because row positions may have changed. With
     * saved list state the counts are left untouched.
     */
    public final void updateCount(Cursor cursor) {
        try {
            if (gridAdapter != null) gridAdapter.clearItemStates();

            if (hasSavedState()) return;

            int numAlbums = 0;
            int numSongs = 0;
            if (cursor != null && !cursor.isClosed()) {
                numAlbums = cursor.getCount();
                // Song totals are summed only in the artist-like modes. For example, albums with
                // 10, 12 and 8 songs give formatAlbumsAndSongs(3, 30); in the all and compilation
                // modes numSongs stays 0 and only the album count is shown.
                if (browseMode != 0 && browseMode != 1) {
                    try {
                        int orig = cursor.getPosition();
                        int idx = cursor.getColumnIndexOrThrow("numsongs");
                        cursor.moveToFirst();
                        for (int i = 0; i < numAlbums; i++) {
                            numSongs += cursor.getInt(idx);
                            cursor.moveToNext();
                        }
                        cursor.moveToPosition(orig);
                    } catch (Exception e) {
                    }
                }
            }

            String message = "[" + (numSongs > 0 ? TextHelper.formatAlbumsAndSongs(this, numAlbums, numSongs) : TextHelper.formatAlbumCount(this, numAlbums)) + "]";
            subtitleText.setText(message);
            setActionBarSubtitle(message);

            if (hasTabs && getOrientation() == 2) {
                updateTitle();
            }
            if (browseMode == 0) {
                // The empty-library message is tied to the all-albums mode only.
                updateNoMusicMessage(numAlbums <= 0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * updateCount clears the check states first, and they are rebuilt only in select mode, so all
     * checks reset to unchecked on every new cursor.
     */
    public final void handleCursor(Cursor cursor) {
        try {
            updateCount(cursor);
            if (gridAdapter.isSelectMode()) gridAdapter.buildItemStates(cursor);
            resetPlayAllInfo();
            if (isMultiSelectMode()) updateSelectionCount(gridAdapter.getCheckedCount(), gridAdapter.getTotalCount());
            if (cursor != null) {
                updateHeaderInfo();
                notifySortChanged();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills the large artist header only with the enhanced UI and header mode 2. Art is requested
     * by artist id in the artist mode, by a cache key built from the name in the album-artist and
     * composer modes, and by genre id in the genre mode.
     */
    public final void updateHeaderInfo() {
        if (!FeatureFlags.isEnhancedUi()) return;
        try {
            if (getHeaderMode() != 2) return;

            View headerView = getAlbumHeaderView(getHeaderMode());

            String unknownArtist = getString(R.string.unknown_artist_name);

            String artist = "";
            if (!TextUtils.isEmpty(artistName)) {
                artist = TextHelper.repairEncodingOrDefaultTrimmed(artistName, unknownArtist, characterSet);
            }

            TextView line1 = (TextView) headerView.findViewById(R.id.albuminfo_line1);
            TextView line3 = (TextView) headerView.findViewById(R.id.albuminfo_line3);

            int[] sizes = MediaActions.getTextSizes(this, textSize);
            int albumSize = sizes[0];
            if (albumSize != 0) {
                // Header text is 1.2 times the list sizes; for example, a title size of 40 px
                // becomes 48 px.
                line1.setTextSize(TypedValue.COMPLEX_UNIT_PX, albumSize * 1.2f);
                line3.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizes[3] * 1.2f);
            }

            line1.setText(artist);
            if (albumCursor != null) {
                line3.setText(TextHelper.formatAlbumCount(this, albumCursor.getCount()));
            } else {
                line3.setVisibility(View.GONE);
            }

            ImageView icon = (ImageView) headerView.findViewById(R.id.albuminfo_icon);
            ArtworkRequest req = null;
            if (browseMode == 10) {
                req = new ArtworkRequest(3, null, icon, -1L, -1L, Long.valueOf(artistId), null, "", null, "");
            } else if (browseMode == 11) {
                String compilationAlbumKey = "";
                if (albumCursor instanceof AlbumListCursor) {
                    compilationAlbumKey = ((AlbumListCursor) albumCursor).getArtworkKey(100);
                }
                String cacheKey = "albumartist_" + TextHelper.sanitizeFileName(artistName);
                req = new ArtworkRequest(30, cacheKey, icon, -1L, -1L, -1L, null, compilationAlbumKey, null, "");
            } else if (browseMode == 12) {
                String compilationAlbumKey = "";
                if (albumCursor instanceof AlbumListCursor) {
                    compilationAlbumKey = ((AlbumListCursor) albumCursor).getArtworkKey(100);
                }
                String cacheKey = "composer_" + TextHelper.sanitizeFileName(artistName);
                req = new ArtworkRequest(31, cacheKey, icon, -1L, -1L, -1L, null, compilationAlbumKey, null, "");
            } else if (browseMode == 13) {
                req = new ArtworkRequest(2, "genre_" + genreId, icon, -1L, -1L, -1L, null, genreId, null, "");
            }
            if (!TextUtils.equals(artist, unknownArtist)) {
                req.artistName = artist;
                Logger.log("CACHE: start request: " + req.artistName);
            }
            req.backgroundView = headerView.findViewById(R.id.albuminfo_icon_area);
            req.mode = prefs.getInt("artist_image_search_method", 0);

            applyGrayscaleFilter(icon);
            layoutHelper.loadImageAsync(req);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Adds the returned song ids to the playlist whose id is the last segment of the
            // returned URI.
            case 1030: {
                if (resultCode == RESULT_OK) {
                    try {
                        Uri selectedUri = data.getData();
                        if (selectedUri != null) {
                            long[] ids = data.getLongArrayExtra("song_ids");
                            if (ids != null && ids.length > 0) {
                                MediaActions.addToPlaylist(this, Long.valueOf(selectedUri.getLastPathSegment()), ids, false);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            } break;
            // A result code of 0 closes this screen; any other result requeries.
            case 12: {
                if (resultCode == 0) {
                    finish();
                } else {
                    queryCursor();
                }
            } break;
            // After a delete, a successful result schedules a content refresh.
            case 10: {
                MediaActions.onDeleteResult(this, resultCode, true);
                if (resultCode == RESULT_OK) {
                    postContentChangedRunnable(0);
                }
            } break;
            // The result of CreatePlaylistDialog, started by context item 4: the selected album's
            // songs go into the newly created playlist.
            case 4: {
                if (resultCode == RESULT_OK) {
                    try {
                        Uri selectedUri = data.getData();
                        if (selectedUri != null && selectedAlbumId >= 0) {
                            ArrayList<MediaItem> list = getAlbumSongs(selectedPosition, selectedAlbumId, artistId);
                            MediaActions.addToPlaylist(this, Long.valueOf(selectedUri.getLastPathSegment()), list, false);
                        }
                    } catch (Exception ignored) {
                    }
                }
            } break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The base class gets the item first; cases 3, 4, 34 and 35 are handled here, and any other id
     * returns false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = super.onContextItemSelected(item);
        if (ret) return true;
        switch (item.getItemId()) {
            // The target playlist id comes from the menu item's intent extra, defaulting to 0.
            case 3: {
                ArrayList<MediaItem> list = getAlbumSongs(selectedPosition, selectedAlbumId, artistId);
                MediaActions.addToPlaylist(this, item.getIntent().getLongExtra("playlist", 0L), list, false);
            } return true;
            case 4: {
                Intent intent = new Intent();
                intent.setClass(this, CreatePlaylistDialog.class);
                startActivityForResult(intent, 4);
            } return true;
            case 34:
                if (!searchMediaArtist(selectedArtist)) Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
                return true;
            case 35:
                if (!searchMediaAlbum(selectedArtist, selectedAlbum)) Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
                return true;
        }
        return false;
    }

    /**
     * Skipped while contextActionsEnabled is set; a null title array means building the items
     * failed, so no header or extra items are added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (contextActionsEnabled) return;
        try {
            AdapterView.AdapterContextMenuInfo autoInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            String[] title = createContextMenuItems(menu, view.getId(), autoInfo.position, autoInfo.id);
            if (title != null) {
                menu.setHeaderTitle(TextHelper.joinWithSlash(title[0], title[1]));
                populateOptionsMenu(menu);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The row is loaded first, so both the menu title and the chosen action refer to it. Items are
     * grouped by play actions, playlist, go-to, edit and delete, then search and art.
     */
    @Override
    public String[] createContextMenuItems(Menu menu, int id, int position, long itemId) {
        try {
            loadSelectedRow(position);
            menu.add(0, 61, 0, R.string.play_all_from_this);
            menu.add(0, 58, 0, R.string.insertToNowPlayingPlaylist_contextmenu);
            menu.add(0, 28, 0, R.string.addToNowPlayingPlaylist_contextmenu);
            menu.add(0, 5, 0, R.string.play_selection);
            menu.add(0, 60, 0, R.string.play_shuffle);

            menu.add(1, 1, 0, R.string.add_to_playlist);
            // Go-to is offered only while list state is saved, because it leaves the search view
            // and scrolls back to this album.
            if (hasSavedState()) {
                menu.add(2, 7, 0, R.string.go_to);
            }
            menu.add(3, 10, 0, R.string.delete_item);
            menu.add(3, 52, 0, R.string.action_item_edit_tag);
            menu.add(4, 51, 0, R.string.action_item_youtube_search);
            menu.add(4, 50, 0, R.string.action_item_download_albumart);
            menu.add(4, 99, 0, getString(R.string.albumart) + "...");
            if (FeatureFlags.isShareEnabled()) {
                menu.add(4, 19, 0, R.string.share);
            }
            menu.add(4, 15, 0, R.string.search_menu);
            // The artist link is offered only for the all-albums mode, when the flag is on and
            // this screen was not itself opened by a go-to.
            if (FeatureFlags.isGotoEnabled() && !fromGoto && browseMode == 0) {
                menu.add(4, 102, 0, getString(R.string.goto_artist));
            }

            String[] title = new String[2];
            // The second title part stays null when the artist is blank or unknown.
            if (TextHelper.isBlankOrUnknown(selectedAlbum)) {
                title[0] = getString(R.string.unknown_album_name);
            } else {
                title[0] = TextHelper.fixMojibakeTrimmed(selectedAlbum, characterSet);
                if (!TextHelper.isBlankOrUnknown(selectedArtist)) {
                    title[1] = TextHelper.fixMojibakeTrimmed(selectedArtist, characterSet);
                }
            }
            return title;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Swipe buttons land here: the row is loaded the same way the context menu loads it, then the
     * same id dispatch runs.
     */
    public boolean handleContextAction(int actionId, int position) {
        loadSelectedRow(position);
        return onContextItemSelected2(actionId);
    }

    /**
     * The base class handles an id first. Each case here returns true on success; an exception
     * inside a case falls through to return false, except case 37, which returns true either way.
     */
    @Override
    public boolean onContextItemSelected2(int id) {
        boolean ret = super.onContextItemSelected2(id);
        if (ret) return true;
        switch (id) {
            case 1: {
                try {
                    ArrayList<MediaItem> list = getAlbumSongs(selectedPosition, selectedAlbumId, artistId);
                    if (!ListUtils.isEmpty(list)) {
                        AddToPlaylistDialog popup = new AddToPlaylistDialog(this, list, null, null, false);
                        popup.show();
                    }
                    return true;
                } catch (Exception e) {
                }
            } return false;
            case 5: {
                try {
                    enqueueAlbumOrPrompt(selectedPosition, selectedAlbumId, artistId, false);
                    return true;
                } catch (Exception e) {
                }
            } return false;
            // Stores the album as pending and collapses the search view; when the unfiltered
            // cursor arrives, applyCursor finds the album's row, scrolls to it and highlights it.
            case 7: {
                try {
                    pendingAlbumId = selectedAlbumId;
                    collapseSearchView();
                    return true;
                } catch (Exception e) {
                }
            } return false;
            case 10: {
                try {
                    deleteAlbumWithConfirm(selectedAlbumId, artistId, selectedAlbum, selectedArtist);
                    return true;
                } catch (Exception e) {
                }
            } return false;
            case 15: {
                try {
                    showSearchDialog();
                    return true;
                } catch (Exception e) {
                }
            } return false;
            case 19: {
                try {
                    String[] values = MediaActions.decodeNames(this, selectedAlbum, selectedArtist, characterSet);
                    ArrayList<MediaItem> list = getAlbumSongs(selectedPosition, selectedAlbumId, artistId);
                    MediaActions.shareTracks(this, values[0], list);
                    return true;
                } catch (Exception e) {
                }
            } return false;
            case 28: {
                try {
                    MediaActions.enqueueTracks(this, getAlbumSongs(selectedPosition, selectedAlbumId, artistId), 3);
                    return true;
                } catch (Exception e) {
                }
            } return false;
            // The adapter highlights the service's current album, and refreshAndPlay with -1 lets
            // onLayoutChanged scroll to that album's row.
            case 37: {
                try {
                    MediaPlaybackService service = playbackService;
                    if (service != null && gridAdapter != null) {
                        gridAdapter.pendingAlbumId = service.getAlbumId();
                    }
                    refreshAndPlay(true, true, -1);
                } catch (Exception e) {
                }
            } return true;
            case 58: {
                try {
                    MediaActions.enqueueTracks(this, getAlbumSongs(selectedPosition, selectedAlbumId, artistId), 2);
                    return true;
                } catch (Exception e) {
                }
            } return false;
            case 102: {
                try {
                    openArtist(selectedArtistId);
                    return true;
                } catch (Exception e) {
                }
            } return false;
            case 60: {
                try {
                    enqueueAlbumOrPrompt(selectedPosition, selectedAlbumId, artistId, true);
                    return true;
                } catch (Exception e) {
                }
            } return false;
            // Plays every album in the list starting at the selected album: playAlbumFromList
            // checks all rows, loads their tracks, and starts at this album's first index.
            case 61: {
                try {
                    if (FeatureFlags.isEnhancedUi()) {
                        playAlbumOrPrompt(selectedAlbumId, false, false);
                    } else {
                        playAlbumSongs(selectedAlbumId, false, false, true);
                    }
                    return true;
                } catch (Exception e) {
                }
            } return false;
            // Downloading album art may be disallowed; in that case a notice is shown and the
            // action still counts as handled.
            case 50: {
                try {
                    if (!FeatureFlags.isAlbumArtDownloadAllowed(this)) {
                        MediaActions.showFeatureUnavailable(this, getString(R.string.action_item_download_albumart));
                        return true;
                    }
                    playAlbumAction(0);
                    return true;
                } catch (Exception e) {
                }
            } return false;
            case 99:
                showAlbumArtOptions(String.valueOf(selectedAlbumId), "album_", selectedAlbum);
                return true;
            case 51: {
                try {
                    playAlbumAction(1);
                    return true;
                } catch (Exception e) {
                }
            } return false;
            case 52: {
                try {
                    long[] ids = MediaActions.getAlbumTrackIds(this, selectedAlbumId, artistId);
                    editTagsForSongs(ids);
                    return true;
                } catch (Exception e) {
                }
            } return false;
        }
        return false;
    }

    /**
     * Offers an artist or album search; the choice uses the names last loaded by loadSelectedRow
     * and shows a toast when nothing is found.
     */
    @Override
    public void showSearchDialog() {
        List<CharSequence> itemList = new ArrayList<>();
        itemList.add(MediaActions.makeMenuItem(this, R.string.search_artist, R.drawable.ic_menu_artist));
        itemList.add(MediaActions.makeMenuItem(this, R.string.search_album, R.drawable.ic_menu_album));
        CharSequence[] items = itemList.toArray(new CharSequence[0]);
        new AlertDialog.Builder(this)
                .setTitle(R.string.search_title)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            if (!searchMediaArtist(selectedArtist)) Toast.makeText(AlbumBrowserActivity.this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
                        } else if (which == 1) {
                            if (!searchMediaAlbum(selectedArtist, selectedAlbum)) Toast.makeText(AlbumBrowserActivity.this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .create().show();
    }

    /**
     * Broadcasts only under an artist or genre; this activity's own receiver hears it and drops
     * the cached play-all list.
     */
    public final void notifySortChanged() {
        if (artistId != null || genreId != null) {
            Logger.sendBroadcast(this, new Intent("com.selneria.jetaudioplut.tracksortchanged"));
        }
    }

    /**
     * Applies the blur that the meta-changed broadcast deferred while the activity was not at
     * lifecycleState 3.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isPaused2) applyBlurBackground(gridView, layoutStyle2, backgroundBitmap);
        isPaused2 = false;
    }

    /**
     * Re-reads the sort preferences each time the screen starts, so a sort changed elsewhere
     * applies to the next query.
     */
    @Override
    public void onStart() {
        super.onStart();
        updateSortOrder();
    }

    @Override
    public void onPause() {
        Logger.log("AlbumBrowser : onPause");
        super.onPause();
    }

    /**
     * Multi-select does not survive leaving the screen.
     */
    @Override
    public void onStop() {
        Logger.log("AlbumBrowser : onStop");
        super.onStop();
        exitMultiSelectMode();
    }

    @Override
    public void onDestroy() {
        Logger.log("AlbumBrowser : onDestroy");
        // Teardown order: the pending retry is removed, then the cursor is detached through
        // changeCursor(null), and only then is the adapter dropped.
        if (gridView != null) gridView.removeCallbacks(scrollRunnable);
        if (gridAdapter != null) gridAdapter.changeCursor(null);
        if (gridView != null) gridView.setAdapter(null);
        gridAdapter = null;
        Logger.unregisterReceiver(this, mediaReceiver2);
        playbackService = null;
        exitMultiSelectMode();
        super.onDestroy();
        layoutHelper.cancelLoading();
    }

    /**
     * The base class gets the item first, and again when this switch does not handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item))
            return true;
        boolean handled = true;
        switch (item.getItemId()) {
            case 33: {
                onSortClicked();
            } break;
            case 37: {
                try {
                    MediaPlaybackService service = playbackService;
                    if (service != null && gridAdapter != null) {
                        gridAdapter.pendingAlbumId = service.getAlbumId();
                    }
                    refreshAndPlay(true, true, -1);
                } catch (Exception e) {
                }
            } break;
            case 63: {
                showFindDialog();
            } break;
            default:
                handled = false;
                break;
        }
        if (handled)
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Item states are built first when requested, because the position lookup in onLayoutChanged
     * needs them.
     */
    public final void refreshAndPlay(boolean deselect, boolean alwaysUpdate, int savedPosition) {
        if (gridAdapter == null) return;
        if (deselect) {
            gridAdapter.ensureItemStates();
        }
        onLayoutChanged(alwaysUpdate, savedPosition);
    }

    /**
     * Runs when the service has just connected, when forced, or when a position was given. Without
     * a position the current album's row is looked up, but only in enterMode 0, or enterMode 1
     * while not editing. isConnected is cleared afterwards, so the connection scroll happens once.
     */
    @Override
    public void onLayoutChanged(boolean alwaysUpdate, int savedPosition) {
        if (isConnected || alwaysUpdate || savedPosition >= 0) {
            long currentAlbumId = MediaActions.getCurrentAlbumId();
            if (currentAlbumId >= 0 && gridAdapter != null && gridAdapter.getTotalCount() > 0) {
                int position = savedPosition;
                if (position < 0) {
                    if ((enterMode == 0 || (enterMode == 1 && !isEditing)) && currentAlbumId >= 0) {
                        try {
                            position = gridAdapter.findPositionById(currentAlbumId);
                        } catch (Exception e) {
                            position = -1;
                        }
                    } else {
                        position = -1;
                    }
                }
                scrollToPosition(gridAdapter, position);
            }
        }
        isConnected = false;
    }

    /**
     * Uses the mode's default sort type and ascending order when nothing is stored.
     */
    public final void updateSortOrder() {
        sortKey = loadSortOrder(this, sortModePrefKey,
                defaultSortType(browseMode), sortOrderPrefKey, 0);
    }

    @Override
    public void showWebServerStatus(Intent serverIntent, int requestCode) {
        super.showWebServerStatus(serverIntent, requestCode);
    }

    /**
     * Runs the online search or art download for the selected album; a false result shows the
     * no-results toast.
     */
    public final void playAlbumAction(int menuId) {
        if (!searchOnline(selectedArtist, selectedAlbum, null, -1L, selectedAlbumId, -1L, null, menuId, null)) {
            Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The track ids are collected before the confirmation is built. The message names the album,
     * and also the artist when one is known; if formatting fails, the plain delete prompt is kept.
     */
    public final void deleteAlbumWithConfirm(long albumId, String artistId, String albumNameForDialog1, String albumNameForDialog2) {
        long[] ids = MediaActions.getAlbumTrackIds(this, albumId, artistId);
        String albumname = TextHelper.fixMojibakeTrimmed(albumNameForDialog1, characterSet);
        if (TextHelper.isBlankOrUnknown(albumNameForDialog1)) {
            albumname = getString(R.string.unknown_album_name);
        }
        String desc = getString(R.string.delete_item) + " \"" + albumname + "\"?";
        try {
            if (TextHelper.isBlankOrUnknown(albumNameForDialog2)) {
                desc = String.format(getString(R.string.delete_confirm_album), albumname);
            } else {
                desc = getString(R.string.delete_confirm_album2);
                desc = desc.replace("%t", albumname);
                desc = desc.replace("%a", TextHelper.fixMojibakeTrimmed(albumNameForDialog2, characterSet));
            }
        } catch (Exception e) {
        }
        MediaActions.deleteTracks(this, ids, desc, new MediaActions.ActionCallback() {
            @Override
            public void onComplete(boolean cancelled) {
                postContentChangedRunnable(0);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Finds the next album or artist whose name contains the typed text, ignoring case and
     * accents, then scrolls to it and highlights it.
     */
    public final void showFindDialog() {
        new SearchDialog(this, new SearchDialog.OnSearchListener() {
            @Override
            public void onSearch(final String name) {
                // The visible rows are read here on the main thread, before the background scan.
                final int firstVisible = gridView.getFirstVisiblePosition();
                final int lastVisible = gridView.getLastVisiblePosition();
                BackgroundTask.execute(AlbumBrowserActivity.this, true, new BackgroundTask.TaskCallback() {
                    public int foundPosition = -1;
                    public long foundAlbumId = -1L;

                    @Override
                    public boolean doInBackground() {
                        // The scan reads its own cursor, because the grid binds from the shared one.
                        Cursor cursor = createCursor(null, filterText2);
                        if (cursor == null) return false;
                        // The start is clamped to the cursor and forced into the visible range.
                        // For example, with findPosition -1, 50 rows and rows 10 to 25 visible,
                        // the clamp gives 0, which is outside the range, so the scan starts at 10;
                        // after a match at 12 the next search starts at 13.
                        int nextPos = Math.min(Math.max(findPosition + 1, 0), cursor.getCount() - 1);
                        if (nextPos < firstVisible || nextPos > lastVisible) {
                            nextPos = firstVisible;
                        }
                        try {
                            int id_idx = cursor.getColumnIndexOrThrow("_id");
                            int album_idx = cursor.getColumnIndexOrThrow("album");
                            int artist_idx = cursor.getColumnIndexOrThrow("artist");
                            for (int i = nextPos; i < cursor.getCount(); i++) {
                                cursor.moveToPosition(i);
                                String album = cursor.getString(album_idx);
                                String artist = cursor.getString(artist_idx);
                                if (TextHelper.containsAccentFreeIgnoreCase(album, name)
                                        || TextHelper.containsAccentFreeIgnoreCase(artist, name)) {
                                    foundPosition = i;
                                    foundAlbumId = cursor.getLong(id_idx);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                        }
                        // The scan's own cursor is closed once the search is done.
                        cursor.close();
                        return false;
                    }

                    @Override
                    public void onPostExecute(boolean cancelled) {
                        try {
                            // A miss stores -1, so the next search restarts from the first visible
                            // row rather than wrapping.
                            findPosition = foundPosition;
                            if (foundPosition >= 0) {
                                gridAdapter.pendingAlbumId = foundAlbumId;
                                gridView.invalidateViews();
                                refreshAndPlay(true, true, foundPosition);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }).show();
    }

    /**
     * The shuffle reorders the list returned by getAlbumSongs in place. A true enqueue flag calls
     * playTracks from the start, and a false one calls enqueueTracks with mode 1.
     */
    public final void playOrEnqueueAlbum(int position, long albumId, String artistId, boolean shuffle, boolean enqueue) {
        ArrayList<MediaItem> list = getAlbumSongs(position, albumId, artistId);
        if (shuffle) {
            Collections.shuffle(list);
        }
        if (enqueue) {
            MediaActions.playTracks(this, list, -1, false);
        } else {
            MediaActions.enqueueTracks(this, list, 1);
        }
    }

    /**
     * Only sets flags to true, so the caller clears all checks first; every state is compared
     * against every saved id.
     */
    private void restoreCheckedIds(long[] ids) {
        if (ids == null || gridAdapter.items == null) return;
        for (AlbumGridAdapter.AlbumItemState state : gridAdapter.items) {
            for (long id : ids) {
                if (state.id == id) state.checked = true;
            }
        }
    }

    /**
     * Uses playType 1 for the combined album play.
     */
    public final void playAlbumSongs(long albumId, boolean fromAllAlbums, boolean shuffle, boolean updateView) {
        playAlbumFromList(albumId, fromAllAlbums, shuffle, updateView, 1);
    }

    // playType: 1 play, 2 play next, 3 add to now playing, 4 add to playlist
    public final void playAlbumFromList(final long albumId, final boolean fromAllAlbums, final boolean shuffle, final boolean updateView, final int playType) {
        // The cached path runs only without saved list state and with both caches set. A known
        // album starts playback, or insertion, at that album's first track; otherwise playType
        // decides what happens to the whole list.
        boolean loaded = !hasSavedState();
        try {
            if (loaded && positionByAlbumId != null && playAllList != null) {
                Integer position = !ListUtils.isEmpty(playAllList) ? positionByAlbumId.get(albumId) : null;
                if (position != null) {
                    if (updateView) {
                        MediaActions.playTracks(this, playAllList, position, fromAllAlbums);
                        return;
                    }
                    MediaActions.enqueueTracksAt(this, playAllList, 1, position, false);
                    return;
                }
                ArrayList<MediaItem> list = playAllList;
                if (shuffle) {
                    list = new ArrayList<>(playAllList);
                    Collections.shuffle(list);
                }
                switch (playType) {
                    case 1:
                        if (updateView) {
                            MediaActions.playTracks(this, list, -1, fromAllAlbums);
                        } else {
                            MediaActions.enqueueTracks(this, list, 1);
                        }
                        break;
                    case 2:
                    case 3:
                        MediaActions.enqueueTracks(this, list, playType);
                        break;
                    case 4: {
                        if (!ListUtils.isEmpty(list)) {
                            new AddToPlaylistDialog(this, list, null, null, false).show();
                        }
                    } break;
                }
                return;
            }
            // The user's checks are saved, then every row is checked silently, so queryAlbumTracks
            // loads every album. If no row exists, getCheckedIds returns null, queryAlbumTracks
            // starts nothing, and the callback never runs.
            gridAdapter.ensureItemStates();
            final long[] userChecked = gridAdapter.getCheckedIds();
            gridAdapter.setAllChecked(true, false);
            queryAlbumTracks(new ResultCallback() {
                @Override
                public void onResult(ArrayList<MediaItem> list, HashMap<Long, Integer> indexByAlbumId) {
                    // Clear the temporary all-checked state and restore the user's checks before
                    // anything else. The checkboxes then reflect real user selection again even if
                    // starting playback fails.
                    gridAdapter.setAllChecked(false, false);
                    restoreCheckedIds(userChecked);
                    try {
                        // For example, with albums A of 3 tracks and B of 2 tracks, and B
                        // requested, the position is 3 and playback starts at B's first track. An
                        // album id of -1L finds no start unless an album has that id, so the
                        // shuffle and playType branch handles the whole list.
                        Integer position = !ListUtils.isEmpty(list) ? indexByAlbumId.get(albumId) : null;
                        if (position != null) {
                            if (updateView) {
                                MediaActions.playTracks(AlbumBrowserActivity.this, list, position, fromAllAlbums);
                            } else {
                                MediaActions.enqueueTracksAt(AlbumBrowserActivity.this, list, 1, position, false);
                            }
                        } else {
                            ArrayList<MediaItem> filtered;
                            if (shuffle) {
                                filtered = new ArrayList<>(list);
                                Collections.shuffle(filtered);
                            } else {
                                filtered = list;
                            }
                            switch (playType) {
                                case 1:
                                    if (updateView) {
                                        MediaActions.playTracks(AlbumBrowserActivity.this, filtered, -1, fromAllAlbums);
                                    } else {
                                        MediaActions.enqueueTracks(AlbumBrowserActivity.this, filtered, 1);
                                    }
                                    break;
                                case 2:
                                case 3:
                                    MediaActions.enqueueTracks(AlbumBrowserActivity.this, filtered, playType);
                                    break;
                                case 4: {
                                    if (!ListUtils.isEmpty(filtered)) {
                                        new AddToPlaylistDialog(AlbumBrowserActivity.this, filtered, null, null, false).show();
                                    }
                                } break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Without a queued track it plays at once. Otherwise the choice dialog runs: choice 1 passes
     * updateView false and choice 2 passes true, and any other choice does nothing.
     */
    public final void playAlbumOrPrompt(final long albumId, final boolean fromAllAlbums, final boolean shuffle) {
        try {
            if (!playbackService.hasQueue()) {
                playAlbumSongs(albumId, fromAllAlbums, shuffle, true);
                return;
            }
            MediaActions.showPlayChoiceDialog(this, shuffle, new MediaActions.ChoiceListener() {
                @Override
                public void onChoice(int which) {
                    if (which == 1) {
                        playAlbumSongs(albumId, fromAllAlbums, shuffle, false);
                    } else if (which == 2) {
                        playAlbumSongs(albumId, fromAllAlbums, shuffle, true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * An empty or null id array does nothing. Completion leaves multi-select and refreshes the
     * content; a cancel changes nothing.
     */
    public final void deleteTracks(long[] ids) {
        if (ids != null && ids.length > 0) {
            MediaActions.deleteTracks(this, ids, null, new MediaActions.ActionCallback() {
                @Override
                public void onComplete(boolean cancelled) {
                    exitMultiSelectMode();
                    postContentChangedRunnable(0);
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    /**
     * Same prompt rule as playAlbumOrPrompt, applied to the checked albums' combined tracks.
     */
    public final void playAllOrPrompt(final boolean fromAllAlbums, final boolean shuffle) {
        try {
            if (!playbackService.hasQueue()) {
                playAllAlbums(fromAllAlbums, shuffle, true);
                return;
            }
            MediaActions.showPlayChoiceDialog(this, shuffle, new MediaActions.ChoiceListener() {
                @Override
                public void onChoice(int which) {
                    if (which == 1) {
                        playAllAlbums(fromAllAlbums, shuffle, false);
                    } else if (which == 2) {
                        playAllAlbums(fromAllAlbums, shuffle, true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Loads the checked albums' tracks, then enqueues them with mode 3 or 2, or opens the playlist
     * dialog; dismissMultiSelect is passed only to that dialog.
     */
    public final void runMultiSelectAddAction(final int action, final boolean dismissMultiSelect) {
        queryAlbumTracks(new ResultCallback() {
            @Override
            public void onResult(ArrayList<MediaItem> items, HashMap<Long, Integer> indexByAlbumId) {
                try {
                    switch (action) {
                        case R.id.idMultiSelect2_addToNowPlaying: {
                            MediaActions.enqueueTracks(AlbumBrowserActivity.this, items, 3);
                        } break;
                        case R.id.idMultiSelect2_addToPlaylist: {
                            if (!ListUtils.isEmpty(items)) {
                                new AddToPlaylistDialog(AlbumBrowserActivity.this, items, null, null, dismissMultiSelect).show();
                            }
                        } break;
                        case R.id.idMultiSelect2_playNext: {
                            MediaActions.enqueueTracks(AlbumBrowserActivity.this, items, 2);
                        } break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * A successful blur stores the bitmap for later re-application. Otherwise the bitmap is
     * blended over the theme background at alpha 0.4, or 0 when album art is shown in black and
     * white. A null bitmap falls back to the plain theme color when blur is not applied.
     */
    public final void applyBackground(Bitmap bitmap) {
        if (bitmap != null) {
            if (applyBlurBackground(gridView, layoutStyle2, bitmap)) {
                backgroundBitmap = bitmap;
            } else {
                int bgColor = ColorUtils2.blend(ThemeUtils.getBackgroundColor(), ThemeUtils.getBackgroundTintColor());
                float alpha = albumArtBw ? 0.0f : 0.4f;
                BitmapBackground.applyBackground(this, gridView, bitmap, false, 0, alpha, ThemeUtils.getBackgroundBlendMode(), 1, null, bgColor, 0);
            }
        } else if (!applyBlurBackground(gridView, layoutStyle2, null)) {
            gridView.setBackgroundColor(ThemeUtils.getBackgroundColor());
        }
    }

    /**
     * Sizes rows for the current layout and sets how many art loads run at once. Grids get
     * margins, padding and a computed column width; the list gets a fixed row height and no
     * spacing.
     */
    @Override
    public boolean applyBottomInset() {
        super.applyBottomInset();
        if (gridAdapter == null) return false;
        if (MediaActions.getLayoutType(layoutStyle2) != 0) {
            int margin = layoutHelper.gridMargin;
            if (prefs.getBoolean("layout_style_grid_margin", false)) {
                margin = layoutHelper.wideGridMargin;
            }

            // The width is split after subtracting both side margins. Parallelism is columns times
            // rows in integer division; for example, width 1080, height 1800 and column 300 give 3
            // times 6, which is 18.
            int columnWidth = layoutHelper.calculateColumnWidth(gridView.getWidth() - margin * 2, margin);
            gridAdapter.setItemSize(columnWidth, false);
            gridView.setColumnWidth(columnWidth);
            // Under an artist with a header shown, the grid gets no extra top margin, because the
            // header sits above the first row.
            if (artistId != null && getHeaderMode() != 0) {
                gridView.setPadding(margin, getMultiSelectToolbarHeight(), margin, getContentBottomOffset() + margin);
            } else {
                gridView.setPadding(margin, getMultiSelectToolbarHeight() + margin, margin, getContentBottomOffset() + margin);
            }
            gridView.setHorizontalSpacing(margin);
            gridView.setVerticalSpacing(margin + layoutHelper.labelHeight * 3 / 2);
            layoutHelper.setRequestParallelism(gridView.getWidth() / columnWidth * (gridView.getHeight() / columnWidth));
            setHeaderDividerVisible(false);
        } else {
            int height = MediaActions.getItemHeight(this, layoutStyle2, textSize);
            boolean artShown = MediaActions.isAlbumArtShown(this, layoutStyle2);
            gridAdapter.setItemSize(height, artShown);
            gridAdapter.setLayoutAndTextSize(layoutStyle2, textSize);
            gridView.setPadding(0, getMultiSelectToolbarHeight(), 0, getContentBottomOffset());
            gridView.setHorizontalSpacing(0);
            gridView.setVerticalSpacing(0);
            layoutHelper.setRequestParallelism(gridView.getHeight() / height);
            setHeaderDividerVisible(true);
        }
        return true;
    }

    /**
     * With no adapter the cursor is closed and dropped. If the adapter ends up without a cursor,
     * as after a failed query or while finishing, the context menu is closed and the query is
     * retried after 1000 ms.
     */
    public void onCursorSwapped(Cursor cursor) {
        if (gridAdapter == null) {
            if (cursor != null) cursor.close();
            return;
        }
        gridAdapter.applyCursor(cursor);
        if (albumCursor == null) {
            closeContextMenu();
            gridView.postDelayed(scrollRunnable, 1000L);
            return;
        }
        getIntent().getIntExtra("tabname", -1);
        updateTitle();
    }

    /**
     * Requeries only when the text actually changed, comparing null-safely; it always returns
     * false.
     */
    @Override
    public boolean onFilterTextChanged(String text) {
        super.onFilterTextChanged(text);
        Logger.log("Query: Filter: " + text);
        try {
            if (!TextHelper.equalsNullSafe(text, filterText2)) {
                filterText2 = text;
                queryCursor();
                if (hasSavedState()) scrollToTop(gridAdapter);
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Starts an asynchronous query through the adapter's handler, so it returns null and the
     * result arrives in onCursorSwapped.
     */
    public final Cursor queryCursor() {
        if (gridAdapter != null) {
            Logger.log("AlbumBrowser: getCursor: constraint: " + filterText2);
            return createCursor(gridAdapter.getQueryHandler(), filterText2);
        }
        return null;
    }

    /**
     * With a handler the query runs asynchronously, returns null, and delivers its result through
     * onCursorSwapped. Without one, as from runQueryOnBackgroundThread, the cursor is built and returned
     * directly.
     */
    public final Cursor createCursor(AsyncQueryHandler async, String filterText) {
        // A null sort key, as from an unhandled sort mode, falls back to album_key.
        if (sortKey == null) {
            sortKey = "album_key";
        }
        Cursor cursor = null;
        // The compilation and the artist-like modes load through MediaListLoader with their own
        // loader mode and id. The mode numbers match the ones queryAlbumTracks uses, and only the
        // first entry's albums become rows.
        if (browseMode == 1 || browseMode == 13 ||
                browseMode == 11 || browseMode == 12 ||
                browseMode == 10) {
            try {
                String modeId;
                int mediaMode = 11;
                if (browseMode == 1) {
                    mediaMode = 4;
                    modeId = null;
                } else if (browseMode == 13) {
                    modeId = genreId;
                } else if (browseMode == 11) {
                    modeId = albumArtistId;
                    mediaMode = 2;
                } else if (browseMode == 12) {
                    modeId = composerId;
                    mediaMode = 3;
                } else if (browseMode == 10) {
                    modeId = artistId;
                    mediaMode = 0;
                } else {
                    modeId = null;
                    mediaMode = 1;
                }

                WhereClause where = new WhereClause();
                AlbumBrowserActivity.appendAlbumFilter(this.browseMode, filterText, where);
                // The asynchronous loader result goes straight to onCursorSwapped. An empty result
                // still yields an AlbumListCursor with no albums, so the adapter receives a cursor
                // rather than null.
                if (async != null) {
                    MediaListLoader.loadArtistsAsync(this, mediaMode, modeId, where, new MediaListLoader.ResultCallback() {
                        @Override
                        public void onLoaded(ArrayList<MediaListLoader.ArtistEntry> artistList) {
                            try {
                                if (artistList != null && artistList.size() > 0) {
                                    onCursorSwapped(new AlbumListCursor(AlbumBrowserActivity.this, artistList.get(0).Albums));
                                } else {
                                    onCursorSwapped(new AlbumListCursor(AlbumBrowserActivity.this, null));
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    ArrayList<MediaListLoader.ArtistEntry> list = MediaListLoader.loadArtists(this, mediaMode, modeId, where);
                    if (list != null && list.size() > 0) {
                        cursor = new AlbumListCursor(this, list.get(0).Albums);
                    } else {
                        cursor = new AlbumListCursor(this, null);
                    }
                }
            } catch (Exception e) {
            }
        } else {
            // The all-albums mode queries MediaStore and skips albums with an empty name; the
            // filter is added before that condition.
            Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            WhereClause where = new WhereClause();
            AlbumBrowserActivity.appendAlbumFilter(this.browseMode, filterText, where);
            where.addCondition("album != ''");
            if (async != null) {
                async.startQuery(0, null, uri, albumProjection, where.getClause(), where.getArgs(), sortKey);
            } else {
                cursor = MediaActions.query(this, uri, albumProjection, where.getClause(), where.getArgs(), sortKey);
            }
        }
        return cursor;
    }

    /**
     * The tab icon is shown only when this screen runs inside tabs.
     */
    public final void setupViews() {
        initTopStatusBar();
        initMultiSelectToolbar();
        if (hasTabs) {
            if (tabIconButton != null) tabIconButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The list layout uses one column and grids fit as many columns as the width allows; the large
     * header is added only for artist-like modes with the enhanced UI.
     */
    public final void setupGrid() {
        gridView = (GridView) findViewById(R.id.list);
        if (MediaActions.getLayoutType(layoutStyle2) == 0) {
            gridView.setNumColumns(1);
        } else {
            gridView.setNumColumns(GridView.AUTO_FIT);
        }
        gridView.setTextFilterEnabled(true);
        if (FeatureFlags.isEnhancedUi() && isArtistBrowseMode()) {
            updateAlbumHeader(gridView, showLargeAlbumArt ? 2 : 1, true);
        }
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // A tap that only clears the active filter stops there; in select mode a tap
                    // toggles the row; a double tap is ignored.
                    if (clearListFilter()) {
                        return;
                    }
                    if (gridAdapter != null && gridAdapter.isSelectMode()) {
                        gridAdapter.toggleChecked(position);
                        return;
                    }
                    if (isDoubleTap(position)) {
                        return;
                    }
                    // pendingPosition marks the opened row, and bindView shows that row's expander
                    // as selected.
                    pendingPosition = position;
                    String album = "";
                    String artist = "";
                    int numTracks = 0;
                    // Reads the tapped row's names and track count, restoring the cursor position
                    // in finally, because the adapter binds from the same cursor.
                    if (albumCursor != null) {
                        int currentPosition = albumCursor.getPosition();
                        try {
                            albumCursor.moveToPosition(position);
                            album = albumCursor.getString(albumCursor.getColumnIndexOrThrow("album"));
                            artist = albumCursor.getString(albumCursor.getColumnIndexOrThrow("artist"));
                            numTracks = albumCursor.getInt(albumCursor.getColumnIndexOrThrow("numsongs"));
                        } catch (Exception e) {
                        } finally {
                            albumCursor.moveToPosition(currentPosition);
                        }
                    }
                    Intent intent = new Intent("android.intent.action.PICK");
                    intent.setClass(AlbumBrowserActivity.this, AlbumTracksBrowserActivity.class);
                    intent.putExtra("album_id", Long.valueOf(id).toString());
                    if (!TextUtils.isEmpty(artistId)) {
                        intent.putExtra("artist_id", artistId);
                        intent.putExtra("artist_name", artistName);
                    }
                    if (!TextUtils.isEmpty(genreId)) {
                        intent.putExtra("genre_id", genreId);
                    }
                    if (!TextUtils.isEmpty(albumArtistId)) {
                        intent.putExtra("albumartist_id", albumArtistId);
                    }
                    if (!TextUtils.isEmpty(composerId)) {
                        intent.putExtra("composer_id", composerId);
                    }
                    intent.putExtra("album_name", album);
                    intent.putExtra("artist_name", artist);
                    intent.putExtra("tabname", tabId);
                    // A top-level screen, enterMode 0, is passed on as parent type 1; other values
                    // pass through unchanged.
                    intent.putExtra("parent_type", enterMode == 0 ? 1 : enterMode);
                    intent.putExtra("from_goto", fromGoto);
                    intent.putExtra("num_tracks", numTracks);
                    // The artist-like modes pass every album id in cursor order, so the track
                    // browser knows the whole set.
                    if (browseMode == 10 || browseMode == 11 || browseMode == 12 || browseMode == 13) {
                        try {
                            int currentPosition = albumCursor.getPosition();
                            long[] ids = new long[albumCursor.getCount()];
                            int idIndex = albumCursor.getColumnIndexOrThrow("_id");
                            for (int i = 0; i < albumCursor.getCount(); i++) {
                                albumCursor.moveToPosition(i);
                                ids[i] = albumCursor.getLong(idIndex);
                            }
                            albumCursor.moveToPosition(currentPosition);
                            intent.putExtra("all_album_ids", ids);
                        } catch (Exception e) {
                        }
                    }
                    startSubBrowser(intent);
                } catch (Exception e) {
                }
            }
        });
        super.setListView(gridView, true);
    }

    /**
     * Extra play-next, add-to-queue and add-to-playlist items appear only for compilations, album
     * artist, composer and genre.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        addMenuItems(menu, true);
        if (!isActionBarReady()) {
            menu.add(0, 32, 0, R.string.multi_select).setIcon(getTabDrawable(R.drawable.ic_menu_multi_select));
        }
        if (browseMode == 1 || browseMode == 13 ||
                browseMode == 11 || browseMode == 12) {
            menu.add(0, 58, 0, R.string.insertToNowPlayingPlaylist_contextmenu).setIcon(getTabDrawable(R.drawable.ic_menu_play_next));
            menu.add(0, 28, 0, R.string.addToNowPlayingPlaylist_contextmenu).setIcon(getTabDrawable(R.drawable.ic_menu_add_to_list));
        }
        menu.add(0, 61, 0, R.string.play_all).setIcon(
                getTabDrawable(R.drawable.ic_menu_play));
        menu.add(0, 60, 0, R.string.shuffle_all).setIcon(
                getTabDrawable(R.drawable.ic_menu_shuffle));
        if (browseMode == 1 || browseMode == 13 ||
                browseMode == 11 || browseMode == 12) {
            menu.add(0, 1, 0, R.string.add_to_playlist).setIcon(getTabDrawable(R.drawable.ic_menu_add_playlist));
        }
        menu.add(0, 8, 0, R.string.party_shuffle).setIcon(R.drawable.ic_menu_empty);
        menu.add(1, 63, 0, getString(R.string.find) + "...").setIcon(getTabDrawable(R.drawable.ic_menu_search));
        menu.add(1, 33, 0, R.string.SortMenuTitle).setIcon(getTabDrawable(R.drawable.ic_menu_sort));
        menu.add(1, 37, 0, R.string.goto_current_song);
        addMenuItems(menu, false);
        return true;
    }

    /**
     * Add actions and edit actions load the checked albums' tracks first; unknown ids go to the
     * base class.
     */
    @Override
    public boolean performAction(int id) {
        boolean ret = true;
        switch (id) {
            case R.id.idMultiSelect2_addToNowPlaying:
            case R.id.idMultiSelect2_addToPlaylist:
            case R.id.idMultiSelect2_playNext: {
                runMultiSelectAddAction(id, false);
            } break;
            case R.id.idMultiSelect2_delete:
            case R.id.idMultiSelect2_editTag: {
                runMultiSelectEditAction(id);
            } break;
            case R.id.idMultiSelect2_play: {
                playAllOrPrompt(false, false);
            } break;
            // When isAllSelected returns true every row is checked, otherwise every row is
            // cleared; both paths redraw and update the count.
            case R.id.idMultiSelect2_selectAll: {
                if (isAllSelected()) {
                    gridAdapter.setAllChecked(true, true);
                } else {
                    gridAdapter.setAllChecked(false, true);
                }
            } break;
            case R.id.idMultiSelect2_share: {
                queryAlbumTracks(new ResultCallback() {
                    @Override
                    public void onResult(ArrayList<MediaItem> list, HashMap<Long, Integer> indexByAlbumId) {
                        try {
                            MediaActions.shareTracks(AlbumBrowserActivity.this, null, list);
                        } catch (Exception e) {
                        }
                    }
                });
            } break;
            case R.id.idMultiSelect2_shuffle: {
                playAllOrPrompt(false, true);
            } break;
            default:
                ret = super.performAction(id);
                break;
        }
        return ret;
    }

    /**
     * Menu ids are mapped to playAlbumFromList with album id -1L, so they act on the whole
     * combined list; ids 60 and 61 prompt first with the enhanced UI.
     */
    @Override
    public boolean onExtraMenuItem(int id) {
        boolean ret = true;
        switch (id) {
            case 1: {
                playAlbumFromList(-1L, false, false, false, 4);
            } break;
            case 28: {
                playAlbumFromList(-1L, false, false, false, 3);
            } break;
            case 58: {
                playAlbumFromList(-1L, false, false, false, 2);
            } break;
            case 60: {
                if (FeatureFlags.isEnhancedUi()) {
                    playAlbumOrPrompt(-1L, false, true);
                } else {
                    playAlbumSongs(-1L, false, true, true);
                }
            } break;
            case 61: {
                if (FeatureFlags.isEnhancedUi()) {
                    playAlbumOrPrompt(-1L, false, false);
                } else {
                    playAlbumSongs(-1L, false, false, true);
                }
            } break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * Shuffles the loaded list in place, then plays it from the start or enqueues it with mode 1.
     */
    public final void playAllAlbums(final boolean fromAllAlbums, final boolean shuffle, final boolean updateView) {
        queryAlbumTracks(new ResultCallback() {
            @Override
            public void onResult(ArrayList<MediaItem> list, HashMap<Long, Integer> indexByAlbumId) {
                try {
                    if (shuffle) {
                        Collections.shuffle(list);
                    }
                    if (updateView) {
                        MediaActions.playTracks(AlbumBrowserActivity.this, list, -1, fromAllAlbums);
                    } else {
                        MediaActions.enqueueTracks(AlbumBrowserActivity.this, list, 1);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Same prompt rule as playAlbumOrPrompt, for a single album's tracks.
     */
    public final void enqueueAlbumOrPrompt(final int position, final long albumId, final String artistId, final boolean shuffle) {
        try {
            if (!playbackService.hasQueue()) {
                playOrEnqueueAlbum(position, albumId, artistId, shuffle, true);
                return;
            }
            MediaActions.showPlayChoiceDialog(this, shuffle, new MediaActions.ChoiceListener() {
                @Override
                public void onChoice(int which) {
                    if (which == 1) {
                        playOrEnqueueAlbum(position, albumId, artistId, shuffle, false);
                    } else if (which == 2) {
                        playOrEnqueueAlbum(position, albumId, artistId, shuffle, true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * The tracks' ids are collected, then deleted or opened in the tag editor; an empty list does
     * nothing.
     */
    public final void runMultiSelectEditAction(final int id) {
        queryAlbumTracks(new ResultCallback() {
            @Override
            public void onResult(ArrayList<MediaItem> list, HashMap<Long, Integer> indexByAlbumId) {
                try {
                    if (!ListUtils.isEmpty(list)) {
                        long[] ids = MediaItem.toIdArray(list);
                        if (id == R.id.idMultiSelect2_delete) {
                            deleteTracks(ids);
                        } else if (id == R.id.idMultiSelect2_editTag) {
                            editTagsForSongs(ids);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Runs only when at least one row is checked; with none, the callback is never invoked. The
     * album indexes are recorded before each album's tracks are appended, and the callback
     * receives the lists after the background step.
     */
    public final void queryAlbumTracks(final ResultCallback callback) {
        try {
            final long[] albumIds = gridAdapter.getCheckedIds();
            if (albumIds != null && albumIds.length > 0) {
                final AlbumBrowserActivity self = this;
                BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback() {
                    public ArrayList<MediaItem> items = new ArrayList<>();
                    public HashMap<Long, Integer> indexByAlbumId = new HashMap<>();

                    @Override
                    public boolean doInBackground() {
                        try {
                            ArrayList<MediaListLoader.ArtistEntry> list = null;
                            // Each mode maps to the same loader mode and id createCursor uses,
                            // limited to the checked album ids.
                            if (browseMode == 0) {
                                WhereClause where = new WhereClause();
                                where.addCondition(MediaActions.buildInClause("album_id", albumIds));
                                list = MediaListLoader.loadArtists(self, 1, null, where);
                            } else if (browseMode == 1) {
                                WhereClause where = new WhereClause();
                                where.addCondition(MediaActions.buildInClause("album_id", albumIds));
                                list = MediaListLoader.loadArtists(self, 4, null, where);
                            } else if (browseMode == 10) {
                                WhereClause where = new WhereClause();
                                where.addCondition(MediaActions.buildInClause("album_id", albumIds));
                                list = MediaListLoader.loadArtists(self, 0, artistId, where);
                            } else if (browseMode == 11) {
                                WhereClause where = new WhereClause();
                                where.addCondition(MediaActions.buildInClause("album_id", albumIds));
                                list = MediaListLoader.loadArtists(self, 2, albumArtistId, where);
                            } else if (browseMode == 12) {
                                WhereClause where = new WhereClause();
                                where.addCondition(MediaActions.buildInClause("album_id", albumIds));
                                list = MediaListLoader.loadArtists(self, 3, composerId, where);
                            } else if (browseMode == 13) {
                                WhereClause where = new WhereClause();
                                where.addCondition(MediaActions.buildInClause("album_id", albumIds));
                                list = MediaListLoader.loadArtists(self, 11, genreId, where);
                            }
                            if (list != null && list.size() > 0) {
                                for (MediaListLoader.AlbumEntry album : list.get(0).Albums) {
                                    indexByAlbumId.put(album.albumId, items.size());
                                    items.addAll(album.getTrackInfos());
                                }
                            }
                        } catch (Exception e) {
                        }
                        return true;
                    }

                    @Override
                    public void onPostExecute(boolean cancelled) {
                        if (callback != null) {
                            callback.onResult(items, indexByAlbumId);
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * The artist, album-artist and composer modes offer title, year and song count, plus date
     * added when the flag is on; other modes, genre included, offer five options. A saved mode not
     * in the list shows index 0 checked, and the ascending and descending buttons save both mode
     * and direction, then requery.
     */
    @Override
    public void onSortClicked() {
        exitMultiSelectMode();
        selectedSortMode = prefs.getInt(sortModePrefKey, defaultSortType(browseMode));
        Logger.log("EXTMETA: AlbumBrowser: sort: mode: " + sortModePrefKey + ", order: " + sortOrderPrefKey);
        String titleLabel = getString(R.string.AlbumBrowserSortOrderTitleContextMenu);
        String artistLabel = getString(R.string.CursorArtistSortOrderContextMenu);
        String yearLabel = getString(R.string.AlbumBrowserSortOrderYearContextMenu);
        List<CharSequence> names = new ArrayList<>();
        final List<Integer> modes = new ArrayList<>();
        if (artistId == null && albumArtistId == null && composerId == null) {
            names.add(titleLabel);
            names.add(artistLabel + " / " + titleLabel);
            names.add(artistLabel + " / " + yearLabel);
            names.add(yearLabel);
            names.add(getResources().getString(R.string.AlbumBrowserSortOrderNumberOfSongsContextMenu));
            modes.add(0);
            modes.add(1);
            modes.add(2);
            modes.add(3);
            modes.add(4);
        } else {
            names.add(titleLabel);
            names.add(yearLabel);
            names.add(getResources().getString(R.string.AlbumBrowserSortOrderNumberOfSongsContextMenu));
            modes.add(0);
            modes.add(3);
            modes.add(4);
            if (FeatureFlags.isDateAddedSortEnabled()) {
                names.add(getResources().getString(R.string.CursorDateAddedSortOrderContextMenu));
                modes.add(5);
            }
        }
        // For example, a saved mode 3 in the short list gives index 1.
        checkedSortIndex = 0;
        for (int i = 0; i < modes.size(); i++) {
            if (modes.get(i).intValue() == selectedSortMode) {
                checkedSortIndex = i;
                break;
            }
        }
        CharSequence[] items = names.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.SortSubMenuTitle)
                .setNegativeButton(R.string.descending, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MediaActions.putIntPreference(AlbumBrowserActivity.this, sortModePrefKey, selectedSortMode);
                        MediaActions.putIntPreference(AlbumBrowserActivity.this, sortOrderPrefKey, 1);
                        updateSortOrder();
                        isPaused = true;
                        queryCursor();
                        resetPlayAllInfo();
                    }
                })
                .setPositiveButton(R.string.ascending, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MediaActions.putIntPreference(AlbumBrowserActivity.this, sortModePrefKey, selectedSortMode);
                        MediaActions.putIntPreference(AlbumBrowserActivity.this, sortOrderPrefKey, 0);
                        updateSortOrder();
                        isPaused = true;
                        queryCursor();
                        resetPlayAllInfo();
                    }
                })
                .setSingleChoiceItems(items, checkedSortIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedSortMode = modes.get(which);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        // the button matching the saved sort order is shown in bold italic
        if (prefs.getInt(sortOrderPrefKey, 0) == 0) {
            // getButton is called after show, because an AlertDialog returns its buttons only once
            // it has been shown.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        } else {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        }
    }

    /**
     * Once permission is granted, the query is retried after 1000 ms through scrollRunnable.
     */
    @Override
    public void onSettingsChanged2(boolean bootFlag) {
        super.onSettingsChanged2(bootFlag);
        Logger.log("ArtistBrowser: permission granted: " + bootFlag);
        if (bootFlag) {
            gridView.postDelayed(scrollRunnable, 1000L);
        }
    }

    /**
     * Dispatches by the changed setting's name: text encoding, layout and text size, album art
     * display, header art, grayscale art, background, tags and swipe buttons.
     */
    @Override
    public void handlePreferenceChange(String name, Intent intent) {
        super.handlePreferenceChange(name, intent);
        try {
            if (name.equalsIgnoreCase("CharacterSetChange")) {
                ImageLoader.clearMemoryCache();
                gridAdapter.notifyDataSetChanged();
            } else if (name.equalsIgnoreCase("LayoutStyleChange")) {
                // The new style arrives under this screen's own layout-style key, so a change for
                // another mode or orientation is ignored.
                int style = intent.getIntExtra(getLayoutStylePrefKey(), -1);
                if (style >= 0) {
                    layoutStyle2 = style;
                    layoutHelper.setLayoutStyle(this, this, style);
                    applyBottomInset();
                    if (MediaActions.getLayoutType(layoutStyle2) == 0) {
                        gridView.setNumColumns(1);
                    } else {
                        gridView.setNumColumns(GridView.AUTO_FIT);
                    }
                    gridAdapter.setViewResource(MediaActions.getLayoutResource(layoutStyle2));
                    resetAdapter(gridView, gridAdapter, false);
                }
                int textsize = intent.getIntExtra("layout_textsize", -1);
                if (textsize >= 0) {
                    textSize = textsize;
                    applyBottomInset();
                    resetAdapter(gridView, gridAdapter, true);
                    if (isArtistBrowseMode() && showLargeAlbumArt) {
                        updateHeaderInfo();
                    }
                }
            } else if (name.equalsIgnoreCase("ShowAlbumart")) {
                if (intent.hasExtra(albumArtPrefKey)) {
                    showAlbumArt = intent.getBooleanExtra(albumArtPrefKey, true);
                    ImageLoader.clearMemoryCache();
                    resetAdapter(gridView, gridAdapter, true);
                }
            } else if (name.equalsIgnoreCase(largeAlbumArtPrefKey)) {
                showLargeAlbumArt = prefs.getBoolean(largeAlbumArtPrefKey, true);
                if (isArtistBrowseMode()) {
                    updateAlbumHeader(gridView, showLargeAlbumArt ? 2 : 1, true);
                }
                if (showLargeAlbumArt) updateHeaderInfo();
                updateAlbumHeaderColors();
                gridAdapter.notifyDataSetChanged();
            } else if (name.equalsIgnoreCase("browser_albumart_bw")) {
                ImageLoader.clearMemoryCache();
                resetAdapter(gridView, gridAdapter, true);
            } else if (name.equalsIgnoreCase("BackgroundFlagChange")) {
                updateBackground();
            } else if (name.equalsIgnoreCase("TagChanged")) {
                gridAdapter.notifyDataSetChanged();
            } else if (name.equalsIgnoreCase("browser_use_swipe_buttons")) {
                gridAdapter.updateSwipeEnabled();
                resetAdapter(gridView, gridAdapter, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Genre counts here too, although background images and defaultSortType treat only 10 to 12
     * alike.
     */
    public final boolean isArtistBrowseMode() {
        return browseMode == 10 || browseMode == 11 ||
                browseMode == 12 || browseMode == 13;
    }

    /**
     * Saving list state forces the small header, header mode 1; restoring it brings back the large
     * header in the artist-like modes when enabled.
     */
    @Override
    public boolean saveListState(boolean flag) {
        boolean ret = super.saveListState(flag);
        if (flag) {
            if (isArtistBrowseMode()) {
                setHeaderMode(gridView, 1);
            } else {
                updateAlbumHeader(gridView, 1, true);
            }
        } else {
            if (isArtistBrowseMode()) {
                setHeaderMode(gridView, showLargeAlbumArt ? 2 : 1);
            } else {
                updateAlbumHeader(gridView, 1, false);
            }
        }
        return ret;
    }

    /**
     * In the artist-like modes the last flag slot is the large-art setting added by
     * getControlNames and loadPreferenceFlags, so it is saved and announced here.
     */
    @Override
    public void setPreferenceFlag(String[] prefKeys, boolean[] prefValues, int position, boolean enabled) {
        if (isArtistBrowseMode() && position == prefKeys.length - 1) {
            prefs.edit().putBoolean(prefKeys[position], enabled).commit();
            MediaActions.notifyPreferenceChanged(this, prefKeys[position]);
        } else {
            super.setPreferenceFlag(prefKeys, prefValues, position, enabled);
        }
    }

    @Override
    public List<CharSequence> getControlNames() {
        List<CharSequence> items = super.getControlNames();
        if (isArtistBrowseMode()) {
            items.add(getString(R.string.show_large_albumart_title));
        }
        return items;
    }

    /**
     * Fills the last slot with the large-art preference, which needs no restart to apply.
     */
    @Override
    public void loadPreferenceFlags(String[] prefKeys,
                                    boolean[] prefValues, boolean[] requireReboot) {
        super.loadPreferenceFlags(prefKeys, prefValues, requireReboot);
        if (isArtistBrowseMode()) {
            int last = prefKeys.length - 1;
            prefKeys[last] = largeAlbumArtPrefKey;
            prefValues[last] = prefs.getBoolean(largeAlbumArtPrefKey, true);
            requireReboot[last] = false;
        }
    }

    /**
     * The art preference key depends on the browse mode, while the large header art uses one key
     * for every mode.
     */
    public final void initPrefKeys() {
        sortModePrefKey = sortModePrefKeyFor(browseMode);
        sortOrderPrefKey = sortOrderPrefKeyFor(browseMode);

        albumArtPrefKey = "ShowAlbumartOnAlbumTab";
        if (browseMode == 10) {
            albumArtPrefKey = "ShowAlbumartOnArtistTab";
        } else if (browseMode == 11) {
            albumArtPrefKey = "ShowAlbumartOnAlbumArtistTab";
        } else if (browseMode == 12) {
            albumArtPrefKey = "ShowAlbumartOnComposerTab";
        } else if (browseMode == 13) {
            albumArtPrefKey = "ShowAlbumartOnGenreTab";
        } else if (browseMode == 1) {
            albumArtPrefKey = "ShowAlbumartOnCompilationTab";
        }

        largeAlbumArtPrefKey = "show_large_albumart_album";
    }
}
