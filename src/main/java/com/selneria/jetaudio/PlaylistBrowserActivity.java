/*
 * Lists the playlists and runs actions on them. queryPlaylists builds an in-memory cursor: the
 * built-in lists with negative ids come first, then the MediaStore playlists, then the app's file
 * playlists. PlaylistListAdapter shows that cursor and keeps one check flag per row for
 * multi-select. Row taps open a list in TrackBrowserActivity. The context menu, the swipe buttons
 * and the multi-select toolbar all end in onContextItemSelected2 or in a LoadPlaylistTracksTask
 * whose ResultCallback gets the loaded tracks. selectedId and selectedName are shared state: they
 * must be set before onContextItemSelected2 runs, because that method reads them rather than
 * taking a row. requery rebuilds the cursor after content changes and after every activity result.
 */
package com.selneria.jetaudio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selneria.jetaudio.dialog.CreatePlaylistDialog;
import com.selneria.jetaudio.dialog.RenamePlaylistDialog;
import com.selneria.jetaudio.dialog.WeekSelectorDialog;
import com.selneria.jetaudio.ui_component.JRoundCheckBox;
import com.selneria.jetaudio.ui_component.SwipeLayout.SwipeLayout;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import unnamed.BackgroundTask;
import unnamed.BaseCursorAdapter;
import unnamed.MediaItem;
import unnamed.ThemeUtils;
import unnamed.PlaylistIds;
import unnamed.PlaylistUtils;

/**
 * The playlists tab: the built-in lists (recently added, recently played, most played,
 * favorites, podcasts) and the user's playlists (MediaStore ones and the app's own files). A row
 * opens its tracks in TrackBrowserActivity; the item menu and the multi-select toolbar play,
 * queue, rename, delete or set the week span of the lists.
 */
public class PlaylistBrowserActivity extends Browser_Base {
    /**
     * Column order matters: _id is at index 0 and name at index 1. queryPlaylists, bindView and
     * createContextMenuItems read the columns by these indexes, not by name.
     */
    public static final String[] PROJECTION = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};

    /** Receives the tracks of the playlists a LoadPlaylistTracksTask loaded, and where each list starts. */
    public interface ResultCallback {
        /**
         * positionById maps a playlist id to the index in tracks where that list's tracks begin,
         * so several lists can be played as one combined list.
         */
        void onResult(ArrayList<MediaItem> tracks, HashMap<Long, Integer> positionById);
    }

    public AbsListView listView;
    public Cursor cursor;
    public PlaylistListAdapter adapter;
    /** The tracks and start positions of the last "play" of several lists (PlayByIdCallback). */
    public ArrayList<MediaItem> playAllTracks;
    public HashMap<Long, Integer> playlistPositions;
    /**
     * Starts at -99, which matches none of the built-in ids (-1, -3, -10, -11, -12). It is written
     * by createContextMenuItems, by the swipe buttons and by the multi-select delete loop.
     * onContextItemSelected2 reads it.
     */
    public long selectedId = -99;
    public String selectedName;

    /**
     * The playlists as rows of (_id, name): unless userOnly, the built-in lists first (recently
     * added, recently played, most played; favorites only withFavorites; podcasts only
     * withAutoPlaylists), then the MediaStore playlists by name, then, withFilePlaylists, the
     * app's own playlists.
     */
    public static Cursor queryPlaylists(Context context, boolean userOnly, boolean withFilePlaylists,
                                        boolean withAutoPlaylists, boolean withFavorites) {
        // A MatrixCursor lets the built-in lists, which are not rows of any table, sit alongside
        // the real playlists under the same two columns.
        MatrixCursor result = new MatrixCursor(PROJECTION);
        if (!userOnly) {
            result.addRow(new Object[] {-1L, context.getString(R.string.recentlyadded_title)});
            result.addRow(new Object[] {-10L, context.getString(R.string.recently_played)});
            result.addRow(new Object[] {-11L, context.getString(R.string.most_played)});
            // Favorites also appear when only withAutoPlaylists is set. requery passes every flag
            // as true, which yields the rows -1, -10, -11, -12 and -3 before any user list.
            if (withFavorites || withAutoPlaylists) {
                result.addRow(new Object[] {-12L, context.getString(R.string.favorites)});
            }
            if (withAutoPlaylists) {
                result.addRow(new Object[] {-3L, context.getString(R.string.podcasts_title)});
            }
        }
        // Only playlists with a non-empty name are returned, ordered by name. A null cursor is
        // skipped, so the result then holds just the built-in and file rows.
        Cursor c = MediaActions.query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, PROJECTION,
                MediaStore.Audio.Playlists.NAME + " != ''", null, MediaStore.Audio.Playlists.NAME);
        if (c != null) {
            while (c.moveToNext()) {
                result.addRow(new Object[] {c.getLong(0), c.getString(1)});
            }
            // The source cursor is closed once its rows are copied, so the returned cursor holds
            // no database resources.
            c.close();
        }
        if (withFilePlaylists) {
            // File playlists go last. Their ids come from PlaylistIds.getId, which isUserPlaylist
            // and isFilePlaylist later use to tell them apart.
            for (PlaylistIds playlist : PlaylistUtils.getPlaylists(context)) {
                result.addRow(new Object[] {playlist.getId(), playlist.name});
            }
        }
        return result;
    }

    /**
     * Plays (showPlayer) or queues the tracks of one list, shuffled if asked; the tracks are read
     * in the background. finishActivity opens the player once playback starts.
     */
    public static void playPlaylistTracks(final Activity activity, final long playlistId, final boolean sorted,
                                          final boolean shuffle, final boolean showPlayer, final boolean finishActivity) {
        BackgroundTask.execute(activity, true, new BackgroundTask.TaskCallback() {
            ArrayList<MediaItem> tracks;

            public boolean doInBackground() {
                tracks = MediaActions.getPlaylistItems(activity, playlistId, sorted);
                if (shuffle) {
                    // Shuffles the loaded list in place, before onPostExecute receives it.
                    Collections.shuffle(tracks);
                }
                // The flag is ignored in onPostExecute. Whether the track list is empty decides
                // what happens next.
                return true;
            }

            public void onPostExecute(boolean result) {
                if (tracks == null || tracks.isEmpty()) {
                    // Nothing to play (a shortcut to a playlist that is gone): the saved library tab opens.
                    MediaActions.showBrowserTab(activity, MediaActions.getIntPref(activity, "active_tab_v2", 0), finishActivity);
                    return;
                }
                if (showPlayer) {
                    // showPlayer chooses playback. Otherwise the tracks are queued with mode 1. In
                    // this file, mode 2 goes with the play-next actions and mode 3 with
                    // add-to-now-playing.
                    MediaActions.playTracks(activity, tracks, -1, finishActivity);
                } else {
                    MediaActions.enqueueTracks(activity, tracks, 1);
                }
            }
        });
    }

    /** The extra TrackBrowserActivity reads for a list: a built-in list's name, else the id. */
    public static String playlistKey(long id) {
        // Example: playlistKey(-10) returns "recentlyplayed", while a user list with id 42 returns
        // "42".
        return id == -1 ? "recentlyadded" : id == -3 ? "podcasts" : id == -10 ? "recentlyplayed"
                : id == -11 ? "mostplayed" : id == -12 ? "favorites" : String.valueOf(id);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        MediaActions.bindToService(this, this);
        // The layout must be set before findViewById. The adapter is attached before requery so
        // the first cursor has a view to fill.
        setContentView(R.layout.media_picker_activity_grid);
        ThemeUtils.applyTheme(this);
        setupTabBar(R.id.playlisttab);
        setupLayout(false, 0);
        initTopStatusBar();
        initMultiSelectToolbar();
        setTitle(R.string.playlists_title);
        listView = (AbsListView) findViewById(R.id.list);
        adapter = new PlaylistListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multi-select, a tap checks or unchecks the row instead of opening it.
                if (adapter.multiSelect) {
                    adapter.toggle(position);
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setClass(PlaylistBrowserActivity.this, TrackBrowserActivity.class);
                // The row id is turned into the string key that TrackBrowserActivity reads from
                // the "playlist" extra.
                intent.putExtra("playlist", playlistKey(id));
                intent.putExtra("tabname", R.id.playlisttab);
                intent.putExtra("parent_type", 1);
                startSubBrowser(intent);
            }
        });
        registerForContextMenu(listView);
        setListView(listView, true);
        observeContentUri(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI);
        // Runs last, once the adapter and the content observer are in place.
        requery();
    }

    public final void requery() {
        // Each requery passes a new cursor to changeCursor, which resets every check flag, so any
        // selection is dropped. The count is then reported as 0 of the new total.
        cursor = queryPlaylists(this, false, true, true, true);
        adapter.changeCursor(cursor);
        updateSelectionCount(0, cursor.getCount());
    }

    @Override
    public void onContentRefresh() {
        super.onContentRefresh();
        requery();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The data URI's last path segment is parsed as the target playlist's id, and the returned
        // song_ids are added to it. Nothing is added when the array is missing or empty.
        if (requestCode == 1030 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            long[] ids = data.getLongArrayExtra("song_ids");
            if (ids != null && ids.length > 0) {
                MediaActions.addToPlaylist(this, Long.parseLong(data.getData().getLastPathSegment()), ids, false);
            }
        }
        // Runs for every result, including create (4), rename (106) and week span (107), so names
        // and new lists appear at once.
        requery();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 4, 0, R.string.new_playlist).setIcon(R.drawable.ic_menu_add_playlist);
        menu.add(0, 32, 0, R.string.multi_select).setIcon(R.drawable.ic_menu_multi_select);
        return true;
    }

    @Override
    public boolean onExtraMenuItem(int id) {
        if (id == 4) {
            // The dialog's result comes back through onActivityResult, which requeries.
            startActivityForResult(new Intent(this, CreatePlaylistDialog.class), 4);
            return true;
        }
        if (id == 32) {
            toggleMultiSelectMode();
            return true;
        }
        return super.onExtraMenuItem(id);
    }

    @Override
    public void toggleMultiSelectMode() {
        super.toggleMultiSelectMode();
        // The adapter follows the mode the base class has just switched to. clear = true drops any
        // checks.
        adapter.setSelectionMode(isMultiSelectMode(), true);
    }

    @Override
    public void exitMultiSelectMode() {
        super.exitMultiSelectMode();
        adapter.setSelectionMode(false, true);
    }

    /** The multi-select toolbar: play, shuffle, queue or add the tracks of the checked lists. */
    @Override
    public boolean performAction(int id) {
        if (super.performAction(id)) {
            return true;
        }
        if (id == R.id.idMultiSelect2_selectAll) {
            // Every row gets the value isAllSelected returns. The count is then recomputed from
            // the flags.
            java.util.Arrays.fill(adapter.checked, isAllSelected());
            adapter.notifyDataSetChanged();
            updateSelectionCount(adapter.getCheckedPositions().length, adapter.checked.length);
            return true;
        }
        long[] ids = adapter.getCheckedIds();
        if (ids.length == 0) {
            // With no row checked, the toolbar actions below do nothing and report false.
            return false;
        }
        if (id == R.id.idMultiSelect2_delete) {
            // The ids are captured before this loop. That matters because case 10 calls requery,
            // which resets the check flags after each delete. Built-in lists are skipped.
            for (long playlistId : ids) {
                if (PlaylistIds.isUserPlaylist(playlistId)) {
                    selectedId = playlistId;
                    // Reuses the single-item delete path by pointing selectedId at each list in
                    // turn.
                    onContextItemSelected2(10);
                }
            }
            exitMultiSelectMode();
            return true;
        }
        ResultCallback callback;
        if (id == R.id.idMultiSelect2_play || id == R.id.idMultiSelect2_shuffle) {
            // Play and shuffle differ only in the second argument.
            callback = new PlaylistCallback(this, id == R.id.idMultiSelect2_shuffle, true, false);
        } else if (id == R.id.idMultiSelect2_playNext || id == R.id.idMultiSelect2_addToNowPlaying) {
            // Play next maps to mode 2, add to now playing to mode 3.
            final int mode = id == R.id.idMultiSelect2_playNext ? 2 : 3;
            callback = new ResultCallback() {
                public void onResult(ArrayList<MediaItem> tracks, HashMap<Long, Integer> positionById) {
                    MediaActions.enqueueTracks(PlaylistBrowserActivity.this, tracks, mode);
                }
            };
        } else if (id == R.id.idMultiSelect2_editTag || id == R.id.idMultiSelect2_share) {
            final boolean share = id == R.id.idMultiSelect2_share;
            callback = new ResultCallback() {
                public void onResult(ArrayList<MediaItem> tracks, HashMap<Long, Integer> positionById) {
                    if (share) {
                        MediaActions.shareTracks(PlaylistBrowserActivity.this, null, tracks);
                    } else {
                        // Tag editing needs only the track ids, so the loaded items are reduced to
                        // an id array.
                        editTagsForSongs(MediaItem.toIdArray(tracks));
                    }
                }
            };
        } else if (id == R.id.idMultiSelect2_addToPlaylist) {
            callback = new ResultCallback() {
                public void onResult(ArrayList<MediaItem> tracks, HashMap<Long, Integer> positionById) {
                    new unnamed.AddToPlaylistDialog(PlaylistBrowserActivity.this, tracks, null, null, false).show();
                }
            };
        } else {
            return false;
        }
        // One task loads every checked list and hands the combined tracks to the chosen callback.
        // Leaving multi-select right after does not affect the load, because ids was already
        // copied.
        new LoadPlaylistTracksTask(this, this, ids, callback).execute(new String[0]);
        exitMultiSelectMode();
        return true;
    }

    @Override
    public String[] createContextMenuItems(Menu menu, int viewId, int position, long id) {
        // If the position no longer exists in the cursor, null is returned and no menu title is
        // set.
        if (!cursor.moveToPosition(position)) {
            return null;
        }
        // Stored so the later menu choice, handled in onContextItemSelected2, knows which list to
        // act on.
        selectedId = cursor.getLong(0);
        selectedName = cursor.getString(1);
        menu.add(0, 5, 0, R.string.play_selection);
        menu.add(0, 60, 0, R.string.play_shuffle);
        menu.add(0, 58, 0, R.string.insertToNowPlayingPlaylist_contextmenu);
        menu.add(0, 28, 0, R.string.addToNowPlayingPlaylist_contextmenu);
        // Rename and delete are offered only for user lists. The week-span picker is offered only
        // for recently added (-1), recently played (-10) and most played (-11), so podcasts and
        // favorites get neither.
        if (PlaylistIds.isUserPlaylist(selectedId)) {
            menu.add(1, 106, 0, R.string.rename_playlist_menu);
            menu.add(1, 10, 0, R.string.delete_item);
        } else if (selectedId == -1 || selectedId == -10 || selectedId == -11) {
            menu.add(1, 107, 0, R.string.weekpicker_title);
        }
        return new String[] {selectedName, null};
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Only list rows supply AdapterContextMenuInfo, so other menus get no playlist items.
        if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
            return; // the now-playing bar's menu
        }
        String[] title = createContextMenuItems(menu, view.getId(),
                ((AdapterView.AdapterContextMenuInfo) menuInfo).position, ((AdapterView.AdapterContextMenuInfo) menuInfo).id);
        if (title != null) {
            menu.setHeaderTitle(title[0]);
        }
    }

    @Override
    public boolean onContextItemSelected2(int id) {
        if (super.onContextItemSelected2(id)) {
            return true;
        }
        switch (id) {
            case 5:
                // Plain play uses PlayByIdCallback with the chosen list's id, where shuffle (case
                // 60) uses PlaylistCallback.
                new LoadPlaylistTracksTask(this, this, new long[] {selectedId},
                        new PlayByIdCallback(this, false, selectedId, true, false)).execute(new String[0]);
                return true;
            case 60:
                new LoadPlaylistTracksTask(this, this, new long[] {selectedId},
                        new PlaylistCallback(this, true, true, false)).execute(new String[0]);
                return true;
            case 58:
            case 28:
                // Same mapping as the toolbar: 58 is play next (mode 2) and 28 is add to now
                // playing (mode 3).
                final int mode = id == 58 ? 2 : 3;
                new LoadPlaylistTracksTask(this, this, new long[] {selectedId}, new ResultCallback() {
                    public void onResult(ArrayList<MediaItem> tracks, HashMap<Long, Integer> positionById) {
                        MediaActions.enqueueTracks(PlaylistBrowserActivity.this, tracks, mode);
                    }
                }).execute(new String[0]);
                return true;
            case 106:
                startActivityForResult(new Intent(this, RenamePlaylistDialog.class).putExtra("playlist_id", selectedId), 106);
                return true;
            case 10:
                // File playlists are removed through PlaylistUtils. Any other id is deleted from
                // MediaStore by _id. The list is then reloaded.
                if (PlaylistIds.isFilePlaylist(selectedId)) {
                    PlaylistUtils.deletePlaylist(this, selectedId, true);
                } else {
                    getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                            MediaStore.Audio.Playlists._ID + "=?", new String[] {String.valueOf(selectedId)});
                }
                requery();
                return true;
            case 107:
                startActivityForResult(new Intent(this, WeekSelectorDialog.class).putExtra("playlist_id", selectedId), 107);
                return true;
        }
        return false;
    }

    /** Rows of the playlists: name, an icon per kind of list, and a check box in multi-select. */
    public static class PlaylistListAdapter extends BaseCursorAdapter {
        public boolean multiSelect;
        /**
         * One flag per cursor row, indexed by row position. changeCursor replaces it, so its
         * length always follows the current cursor.
         */
        public boolean[] checked = new boolean[0];
        private final PlaylistBrowserActivity activity;

        public PlaylistListAdapter(PlaylistBrowserActivity activity) {
            super(activity, R.layout.track_list_item, null);
            this.activity = activity;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            // A new array of the cursor's size, all unchecked. A null cursor leaves an empty
            // array.
            checked = new boolean[cursor != null ? cursor.getCount() : 0];
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            long id = cursor.getLong(0);
            ((TextView) view.findViewById(R.id.line1)).setText(cursor.getString(1));
            TextView line2 = (TextView) view.findViewById(R.id.line2);
            if (line2 != null) {
                line2.setText("");
            }
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            if (icon != null) {
                icon.setImageResource(iconFor(id));
            }
            // Captured as final for the click listener. Rows are reused, so each bind replaces the
            // listener for the row's current position.
            final int position = cursor.getPosition();
            swipeButtons(view, id, cursor.getString(1));
            JRoundCheckBox check = (JRoundCheckBox) view.findViewById(R.id.check);
            if (check != null) {
                check.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
                // The length check guards against binding a position the array does not cover.
                check.setChecked(position < checked.length && checked[position]);
                check.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        toggle(position);
                    }
                });
            }
        }

        /** The row's swipe buttons run its item-menu actions (rename and delete only for the user's lists). */
        private void swipeButtons(final View row, final long id, final String name) {
            // Each pair is a view id and the menu id it runs. 0 means no action, and such buttons
            // are hidden.
            int[][] buttons = {{R.id.swipe_play_next, 58}, {R.id.swipe_add_to_now_playing, 28}, {R.id.swipe_play, 5},
                    {R.id.swipe_shuffle, 60}, {R.id.swipe_rename, 106}, {R.id.swipe_delete, 10}, {R.id.swipe_add_to_playlist, 0},
                    {R.id.swipe_add_to_favorites, 0}, {R.id.swipe_copy, 0}, {R.id.swipe_download, 0}};
            for (final int[] button : buttons) {
                View view = row.findViewById(button[0]);
                if (view == null) {
                    continue;
                }
                // Example: swipe_rename (106) shows only when isUserPlaylist(id), swipe_play (5)
                // always shows, and swipe_copy (0) never shows.
                boolean shown = button[1] == 106 || button[1] == 10 ? PlaylistIds.isUserPlaylist(id) : button[1] != 0;
                view.setVisibility(shown ? View.VISIBLE : View.GONE);
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((SwipeLayout) row.findViewById(R.id.swipe_layout)).close();
                        activity.selectedId = id;
                        activity.selectedName = name;
                        activity.onContextItemSelected2(button[1]);
                    }
                });
            }
        }

        private static int iconFor(long id) {
            // Any id that is not a built-in list, whether a MediaStore or a file playlist, gets
            // the generic list icon.
            return id == -1 ? R.drawable.ic_mp_playlist_recently_added_200
                    : id == -10 ? R.drawable.ic_mp_playlist_recently_played_200
                    : id == -11 ? R.drawable.ic_mp_playlist_most_played_200
                    : id == -12 ? R.drawable.ic_mp_playlist_favorite_200
                    : id == -3 ? R.drawable.ic_mp_playlist_podcast_200
                    : R.drawable.ic_mp_playlist_list_200;
        }

        public void toggle(int position) {
            // Positions outside the array are ignored.
            if (position < checked.length) {
                checked[position] = !checked[position];
                notifyDataSetChanged();
                // Reports the number of checked rows out of the total.
                activity.updateSelectionCount(getCheckedPositions().length, checked.length);
            }
        }

        /** Multi-select on or off; leaving it (or clear) unchecks every row. */
        public void setSelectionMode(boolean on, boolean clear) {
            multiSelect = on;
            if (!on || clear) {
                // Same length, all false. Turning multi-select on with clear = false keeps the
                // current checks.
                checked = new boolean[checked.length];
            }
            notifyDataSetChanged();
        }

        public int[] getCheckedPositions() {
            // First counts the checked rows so the result array is sized exactly, then fills it.
            // Example: flags {true, false, true} give {0, 2}.
            int count = 0;
            for (boolean c : checked) {
                if (c) count++;
            }
            int[] positions = new int[count];
            for (int i = 0, j = 0; i < checked.length; i++) {
                if (checked[i]) positions[j++] = i;
            }
            return positions;
        }

        public long[] getCheckedIds() {
            int[] positions = getCheckedPositions();
            long[] ids = new long[positions.length];
            for (int i = 0; i < positions.length; i++) {
                // The ids come out in ascending row order, which sets the order in which the lists
                // are loaded.
                ids[i] = getItemId(positions[i]);
            }
            return ids;
        }
    }
}
