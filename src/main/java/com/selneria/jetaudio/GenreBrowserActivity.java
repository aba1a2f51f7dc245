/*
 * Shows the media store's genres as a one-column list or an auto-fit grid, and lets the user play,
 * queue, share, tag-edit or delete one genre or a checked set of genres. Genre queries are built
 * in buildCursorWith and normally run through the adapter's AsyncQueryHandler. Results come back
 * through applyCursor into GenreAdapter.changeCursor, which updates the activity's cursor field
 * and calls processCursor. Actions on several genres go through loadSelectedTracks, which runs
 * LoadTracksTask over the checked ids and hands back a flat track list plus each genre's start
 * index. Playback broadcasts and preference changes redraw or requery the view.
 */
package com.selneria.jetaudio;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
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

import com.selneria.jetaudio.dialog.CreatePlaylistDialog;
import com.selneria.jetaudio.ui_component.JRoundCheckBox;
import com.selneria.jetaudio.ui_component.SwipeLayout.SwipeLayout;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import unnamed.AlbumArtCache;
import unnamed.ImageLoader;
import unnamed.AddToPlaylistDialog;
import unnamed.AppSettings;
import unnamed.ArtworkRequest;
import unnamed.BaseCursorAdapter;
import unnamed.ColorUtils;
import unnamed.DisplayUtils;
import unnamed.FeatureFlags;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.PermissionUtils;
import unnamed.TextHelper;
import unnamed.ThemeUtils;
import unnamed.WhereClause;

/**
 * Fields used here but not declared here, such as prefs, playbackService, lifecycleState,
 * isPaused2, characterSet and subtitleText, are inherited from Browser_Base. This class adds the
 * genre queries, menus, multi-select actions and the row adapter.
 */
public class GenreBrowserActivity extends Browser_Base implements View.OnCreateContextMenuListener {
    /**
     * Name filter applied to every genre query. An empty string adds no filter clause.
     * onFilterTextChanged compares against it so an unchanged filter does not requery.
     */
    public String filterText5 = "";
    /**
     * Built in onCreate when still null, otherwise re-pointed to this activity there. onDestroy
     * sets it to null, so late query results, posted runnables and handlers that test it for null
     * do nothing after teardown.
     */
    public GenreAdapter adapter;
    /**
     * Layout style read from the preference key that getLayoutStylePrefKey() returns. When
     * MediaActions.getLayoutType() gives 0 the view is a one-column list; any other value gives an
     * auto-fit grid.
     */
    public int layoutStyle5;
    /**
     * Serves both list and grid layouts. setupGrid and the LayoutStyleChange handler switch its
     * column count between 1 and AUTO_FIT to match layoutStyle5.
     */
    public GridView gridView;
    /**
     * Parsed from the "layout_textsize" preference, with "0" as default, and replaced by a
     * LayoutStyleChange broadcast. applyBottomInset passes it to the adapter only in list layout.
     */
    public int textSize;
    /**
     * GenreAdapter.changeCursor keeps this in step with the adapter's cursor. loadGenreAt and
     * LoadTracksTask move its position.
     */
    public Cursor cursor;
    /**
     * Genre chosen by the last loadGenreAt call, made from the context menu or a swipe button. It
     * is -1 after a failed load, and the context-menu handlers and the create-playlist result skip
     * or find nothing for a negative id.
     */
    public long selectedGenreId;
    /**
     * Display name of that genre, decoded with characterSet, with the unknown-genre string when it
     * is blank. It is used as the context menu header and in the delete prompt, and is empty after
     * a failed load.
     */
    public String selectedGenreName;
    /**
     * Position of the last row opened by a tap. bindView marks the list expander of the row at
     * this position as selected; -1 marks none.
     */
    public int playingPosition = -1;
    /**
     * Only id and name are read. bindColumnIndexes, loadGenreAt and LoadTracksTask look up exactly
     * these two columns.
     */
    public static final String[] GENRE_PROJECTION = {
        Audio.Genres._ID, Audio.Genres.NAME };
    /**
     * Cached flat track list of all genres in name order, filled by playGenreTracksNow; null means
     * not built yet.
     */
    public ArrayList<MediaItem> playAllList;
    /**
     * Maps each genre id to the index of its first track in playAllList. resetPlayAll clears both
     * caches together, so they never refer to different loads.
     */
    public HashMap<Long, Integer> genrePositions;
    /**
     * Read from "ShowAlbumartOnGenreTab" (default true). bindView uses it to show or hide the icon
     * and to choose the grid cell height.
     */
    public boolean showAlbumArt;
    /**
     * Holds grid margins, label height, padding, text size and the async artwork loader for the
     * current layout style. It is built in onCreate and updated by the LayoutStyleChange handler.
     */
    public AlbumArtCache layoutHelper;

    /**
     * Genre to scroll to and highlight after the next cursor arrives, set by context action 7.
     * swapCursorAndRestore acts on it only when it is above 0 and then resets it to -1.
     */
    public long pendingPlayId = -1L;

    /**
     * Receives the four playback actions registered in onCreate and stays registered until
     * onDestroy.
     */
    public BroadcastReceiver metaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Unless the flag limits redraws to metadata changes, every one of these
                // broadcasts redraws all visible rows.
                if (!FeatureFlags.invalidateOnMetaChangeOnly()) {
                    gridView.invalidateViews();
                }

                final String action = intent.getAction();
                Logger.log("GenreBrowser: TrackListListener: " + action);

                // The cached play-all list holds tracks in the old order, so it is dropped and
                // rebuilt on the next play-all.
                if (action.equals("com.selneria.jetaudioplut.tracksortchanged")) {
                    resetPlayAll();
                } else if (action.equals("com.selneria.jetaudioplut.metachanged")) {
                    if (FeatureFlags.invalidateOnMetaChangeOnly()) {
                        gridView.invalidateViews();
                    }
                    updateNowPlaying(true, true);

                    // When lifecycleState is 3, the blurred background is redrawn at once. In any
                    // other state isPaused2 is set, and onResume redraws it then.
                    if (lifecycleState == 3) {
                        applyBlurBackground(gridView, layoutStyle5, null);
                    } else {
                        isPaused2 = true;
                    }
                } else {
                    // Queue and play-state changes reach here and call updateNowPlaying with its
                    // first argument false, unlike metadata changes.
                    updateNowPlaying(false, true);
                }
            }
        };

    /**
     * Retry posted by applyCursor 1 s after a query gave no cursor. It is removed in onDestroy and
     * does nothing once the adapter is null.
     */
    public final Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    buildCursor();
                }
            }
        };

    /**
     * Created on the first root_music_folder change and then reused, so removeCallbacks can find
     * and cancel a pending run before it is posted again.
     */
    public Runnable rescanRunnable = null;

    /**
     * Genre ids staged before MediaActions.deleteTracks starts. onActivityResult with request 10
     * deletes them when the track delete reports RESULT_OK.
     */
    public long[] pendingDeleteIds = null;

    /**
     * Watches the genre table through the base class only when the feature flag allows it;
     * otherwise no observer is set up here.
     */
    public final void refreshGenreList() {
        if (FeatureFlags.useContentObserver()) {
            observeContentUri(Audio.Genres.EXTERNAL_CONTENT_URI);
        }
    }

    @Override
    public void handleContentChanged() {
        super.handleContentChanged();
    }

    @Override
    public void adjustOptionsMenu(final Menu menu) {
        try {
            menu.removeGroup(3);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackgroundSettingChanged() {
        super.onBackgroundSettingChanged();
        updateBackground();
    }

    /**
     * Receives the loaded tracks and, for each genre id, the index of that genre's first track in
     * them. LoadTracksTask calls it from onPostExecute unless the user cancelled.
     */
    public interface ResultCallback {
        void onTracksLoaded(ArrayList<MediaItem> tracks, HashMap<Long, Integer> positions);
    }

    /**
     * Base items are added before and after the genre items. Multi-select is listed only while the
     * action bar is not ready. Ids 61 and 60 are handled in onExtraMenuItem and 37 in
     * onOptionsItemSelected.
     */
    private void createOptionsMenu(final Menu menu) {
        addMenuItems(menu, true);

        if (!isActionBarReady()) {
            menu.add(0, 32, 0, R.string.multi_select).setIcon(getTabDrawable(R.drawable.ic_menu_multi_select));
        }

        menu.add(0, 61, 0, R.string.play_all).setIcon(getTabDrawable(R.drawable.ic_menu_play));
        menu.add(0, 60, 0, R.string.shuffle_all).setIcon(getTabDrawable(R.drawable.ic_menu_shuffle));
        menu.add(0, 8, 0, R.string.party_shuffle).setIcon(R.drawable.ic_menu_empty);
        menu.add(1, 37, 0, R.string.goto_current_song);
        addMenuItems(menu, false);
    }

    /**
     * Appends a parenthesised name filter for non-empty text; null or empty text adds nothing. The
     * LIKE and word clauses come from MediaActions and stay grouped inside the parentheses, apart
     * from the name condition that callers add after them.
     */
    public static void scanGenreList(final String filter, final WhereClause where) {
        if (!TextUtils.isEmpty(filter)) {
            try {
                where.appendClause("(");
                MediaActions.appendLikeClause("name", filter, where);
                MediaActions.appendWordsClause(new String[] {
                                                         "name"
                                                     }, filter, where);
                where.appendClause(")");
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Runs a synchronous, unfiltered query of all genres with a non-empty name, ordered by name.
     * It builds the same clause as buildCursorWith with an empty filter.
     */
    public static Cursor queryGenres(final Context context) {
        final Uri uri = Audio.Genres.EXTERNAL_CONTENT_URI;
        final WhereClause where = new WhereClause();
        where.addCondition(Audio.Genres.NAME + " != ''");
        return MediaActions.query(context, uri, GENRE_PROJECTION, where.getClause(), where.getArgs(), Audio.Genres.NAME);
    }

    @Override
    public boolean performAction(final int id) {
        boolean result = true;

        switch (id) {
        case R.id.idMultiSelect2_play:
            // Play and shuffle act on all checked genres through confirmShuffleAll, which asks
            // whether to add or replace when a queue already exists.
            confirmShuffleAll(false, false);
            break;

        case R.id.idMultiSelect2_shuffle:
            confirmShuffleAll(false, true);
            break;

        case R.id.idMultiSelect2_playNext:
        case R.id.idMultiSelect2_addToNowPlaying:
        case R.id.idMultiSelect2_addToPlaylist:
            applyMultiSelectAction(id, false);
            break;

        case R.id.idMultiSelect2_editTag:
        case R.id.idMultiSelect2_delete:
            handleMultiSelect(id);
            break;

        case R.id.idMultiSelect2_share:
            // Share loads the checked genres' tracks sorted before passing them on with no extra
            // text.
            loadSelectedTracks(new ResultCallback() {
                @Override
                public void onTracksLoaded(final ArrayList<MediaItem> tracks, final HashMap<Long, Integer> positions) {
                    MediaActions.shareTracks(GenreBrowserActivity.this, null, tracks);
                }
            }, true);
            break;

        case R.id.idMultiSelect2_selectAll:
            if (isAllSelected()) {
                adapter.setAllChecked(true, true);
            } else {
                adapter.setAllChecked(false, true);
            }

            break;

        default:
            result = super.performAction(id);
            break;
        }

        return result;
    }

    /**
     * Loads the checked genres' tracks unsorted, then either deletes them together with the genre
     * rows or opens the tag editor for the tracks. Exceptions inside the callback are dropped, and
     * the list is left unchanged.
     */
    public final void handleMultiSelect(final int id) {
        loadSelectedTracks(new ResultCallback() {
                @Override
                public void onTracksLoaded(final ArrayList<MediaItem> tracks, final HashMap<Long, Integer> positions) {
                    try {
                        // The checked genre ids are kept apart from the track ids so the genre
                        // rows can be deleted after their tracks.
                        final long[] checkedIds = adapter.getCheckedIds();
                        final long[] ids = MediaItem.toIdArray(tracks);

                        if (id == R.id.idMultiSelect2_delete) {
                            confirmDeleteTracks(checkedIds, ids);
                        } else if (id == R.id.idMultiSelect2_editTag) {
                            editTagsForSongs(ids);
                        }
                    } catch (Exception ex) {
                    }
                }
            }, false);
    }

    /**
     * Loads the checked genres' tracks sorted, then queues them. addToNowPlaying passes mode 3 and
     * playNext passes mode 2, the same values used by context actions 28 and 58.
     */
    public final void applyMultiSelectAction(final int id, final boolean dialogFlag) {
        loadSelectedTracks(new ResultCallback() {
                @Override
                public void onTracksLoaded(final ArrayList<MediaItem> tracks, final HashMap<Long, Integer> positions) {
                    try {
                        switch (id) {
                        case R.id.idMultiSelect2_addToNowPlaying:
                            MediaActions.enqueueTracks(GenreBrowserActivity.this, tracks, 3);
                            break;

                        case R.id.idMultiSelect2_addToPlaylist:
                            // The playlist dialog is skipped when the checked genres held no
                            // tracks.
                            if (!ListUtils.isEmpty(tracks)) {
                                new AddToPlaylistDialog(GenreBrowserActivity.this, tracks, null, null, dialogFlag).show();
                            }

                            break;

                        case R.id.idMultiSelect2_playNext:
                            MediaActions.enqueueTracks(GenreBrowserActivity.this, tracks, 2);
                            break;

                        default:
                            break;
                        }
                    } catch (Exception ex) {
                    }
                }
            }, true);
    }

    /**
     * Must run after setContentView, because it binds the layout's list view. It sets the column
     * count and tap handler before onCreate attaches the adapter.
     */
    public final void setupGrid() {
        gridView = ((GridView)findViewById(R.id.list));

        if (MediaActions.getLayoutType(layoutStyle5) == 0) {
            gridView.setNumColumns(1);
        } else {
            gridView.setNumColumns(GridView.AUTO_FIT);
        }

        gridView.setTextFilterEnabled(true);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    try {
                        // When clearing an active list filter takes the tap, the tap does nothing
                        // more.
                        if (clearListFilter()) {
                            return;
                        }

                        // In select mode a tap toggles the row's check instead of opening the
                        // genre.
                        if ((adapter != null) && adapter.isSelectMode()) {
                            adapter.toggleItem(position);
                            return;
                        }

                        if (isDoubleTap(position)) return;

                        // Remembered so bindView marks this row's expander as selected.
                        playingPosition = position;

                        // Opens the track browser for this genre. The row id is the cursor's _id
                        // column, passed as a string under "genre_id".
                        final Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setClass(GenreBrowserActivity.this, TrackBrowserActivity.class);
                        intent.putExtra("genre_id", String.valueOf(id));
                        intent.putExtra("tabname", R.id.genretab);
                        intent.putExtra("parent_type", 1);

                        startSubBrowser(intent);
                    } catch (Exception ex) {
                    }
                }
            });

        // The base class receives the view last, after the column count and click listener are
        // set.
        super.setListView(gridView, true);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Base items come first, then createOptionsMenu. The method always returns true, so the
        // menu is shown.
        super.onCreateOptionsMenu(menu);
        createOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onExtraMenuItem(final int id) {
        switch (id) {
        case 60:
            // With askBeforePlay, a non-empty queue leads to the add-or-replace choice. Without it
            // the queue is always replaced.
            if (FeatureFlags.askBeforePlay()) {
                confirmPlayGenre( -1, false, true);
            } else {
                playGenreTracksNow( -1, false, true, true);
            }

            return true;

        case 61:
            if (FeatureFlags.askBeforePlay()) {
                confirmPlayGenre( -1, false, false);
            } else {
                playGenreTracksNow( -1, false, false, true);
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
        case 37:
            try {
                if (playbackService != null) {
                    if (adapter != null) {
                        adapter.highlightId = playbackService.getAudioId();
                    }
                }

                // Builds item states if missing and asks onLayoutChanged to scroll to the current
                // item. Any exception is dropped and the view stays where it is.
                updateCursorState(true, true, -1);
            } catch (Exception ex) {
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (contextActionsEnabled) return;

        try {
            final AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // createContextMenuItems also loads the pressed row into selectedGenreId and
            // selectedGenreName, which the item handlers read later.
            String[] headers = createContextMenuItems(menu, view.getId(), mi.position, mi.id);

            // Null headers means adding the items threw, so no header or extra options are set.
            if (headers != null) {
                menu.setHeaderTitle(headers[0]);
                populateOptionsMenu(menu);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (super.onContextItemSelected(item)) {
            return true;
        }

        boolean result = true;

        switch (item.getItemId()) {
        case 3: {
            // A negative id means loadGenreAt failed, so nothing is added.
            if (selectedGenreId >= 0) {
                final ArrayList<MediaItem> tracks = MediaActions.getGenreTracks(this, selectedGenreId, true);
                MediaActions.addToPlaylist(this, item.getIntent().getLongExtra("playlist", 0L), tracks, false);
            }

            break;
        }

        case 4: {
            final Intent intent = new Intent();
            intent.setClass(this, CreatePlaylistDialog.class);
            startActivityForResult(intent, 4);
            break;
        }

        default:
            result = false;
            break;
        }

        return result;
    }

    @Override
    public boolean onContextItemSelected2(final int id) {
        boolean result = super.onContextItemSelected2(id);
        if (result) return true;

        result = true;

        try {
            // Add to playlist goes through the dialog, which is skipped when the genre has no
            // tracks.
            if (id == 1) {
                final ArrayList<MediaItem> tracks = MediaActions.getGenreTracks(this, selectedGenreId, true);

                if (!ListUtils.isEmpty(tracks)) {
                    new AddToPlaylistDialog(this, tracks, null, null, false).show();
                }
            } else if (id == 5) {
                // Ids 5 and 60 play only this genre, in order or shuffled, and ask first when a
                // queue exists.
                confirmPlayGenreSongs(selectedGenreId, false);
            } else if (id == 60) {
                confirmPlayGenreSongs(selectedGenreId, true);
            } else if (id == 61) {
                if (FeatureFlags.askBeforePlay()) {
                    confirmPlayGenre(selectedGenreId, false, false);
                } else {
                    playGenreTracksNow(selectedGenreId, false, false, true);
                }
            } else if (id == 58) {
                final ArrayList<MediaItem> tracks2 = MediaActions.getGenreTracks(this, selectedGenreId, true);
                MediaActions.enqueueTracks(this, tracks2, 2);
            } else if (id == 28) {
                final ArrayList<MediaItem> tracks3 = MediaActions.getGenreTracks(this, selectedGenreId, true);
                MediaActions.enqueueTracks(this, tracks3, 3);
            } else if (id == 52) {
                // Tag editing works on track ids, read sorted.
                final long[] trackIds = MediaActions.getGenreTrackIds(this, selectedGenreId, true);
                editTagsForSongs(trackIds);
            } else if (id == 10) {
                // Deletes the genre's tracks first, then the genre row.
                confirmDeleteGenre(selectedGenreId, selectedGenreName);
            } else if (id == 37) {
                try {
                    if (playbackService != null) {
                        if (adapter != null) {
                            adapter.highlightId = playbackService.getAudioId();
                        }
                    }

                    updateCursorState(true, true, -1);
                } catch (Exception ex) {
                }
            } else if (id == 7) {
                // swapCursorAndRestore scrolls to and highlights this genre after the next cursor
                // arrives. Item 7 is offered only when hasSavedState is true.
                pendingPlayId = selectedGenreId;
                collapseSearchView();
            } else {
                result = false;
            }
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    /**
     * Marks each item whose id appears in ids; it never unchecks others and never redraws.
     * Duplicate ids have no extra effect, and null ids or missing items do nothing.
     */
    private void restoreCheckedIds(long[] ids) {
        if (ids == null || adapter == null || adapter.items == null) return;
        for (GenreAdapter.ItemState state : adapter.items) {
            for (long id : ids) {
                if (state.id == id) state.checked = true;
            }
        }
    }

    /**
     * Plays or queues all genres' tracks in genre order, starting at genreId's first track when it
     * has one. Example: genre A with 3 tracks and B with 2 give 5 tracks and positions {A:0, B:3},
     * so starting at B plays from index 3. With -1 or an unknown id the whole list plays from the
     * start, shuffled when asked. clearQueue picks playTracks over enqueue with mode 1.
     */
    public final void playGenreTracksNow(final long genreId, final boolean optionSetAsDefault, final boolean shuffle, final boolean clearQueue) {
        // The cache is read and filled only while hasSavedState is false.
        final boolean useCache = !hasSavedState();

        try {
            if (useCache && (genrePositions != null) && (playAllList != null)) {
                // An empty cached list counts as having no start position, so it falls through to
                // play the whole list.
                final Integer idPos = ListUtils.isEmpty(playAllList) ? null : genrePositions.get(genreId);

                if (idPos != null) {
                    if (clearQueue) {
                        MediaActions.playTracks(this, playAllList, idPos, optionSetAsDefault);
                    } else {
                        MediaActions.enqueueTracksAt(this, playAllList, 1, idPos, false);
                    }

                    return;
                }

                ArrayList<MediaItem> allList = playAllList;

                if (shuffle) {
                    // A copy is shuffled so the cached playAllList keeps genre order and
                    // genrePositions stays valid for later calls.
                    allList = new ArrayList<MediaItem>(playAllList);
                    Collections.shuffle(allList);
                }

                if (clearQueue) {
                    MediaActions.playTracks(this, allList, -1, optionSetAsDefault);
                } else {
                    MediaActions.enqueueTracks(this, allList, 1);
                }

                return;
            }

            // setAllChecked does nothing while items is null, so the ids are built first. Every
            // row is then checked with no redraw, so that loadSelectedTracks loads all genres, and
            // the callback puts the user's checks back.
            adapter.ensureItems();
            final long[] userChecked = adapter.getCheckedIds();
            adapter.setAllChecked(true, false);

            loadSelectedTracks(new ResultCallback() {
                    @Override
                    public void onTracksLoaded(final ArrayList<MediaItem> tracks, final HashMap<Long, Integer> positions) {
                        // Runs before the try so the user's checks are put back even if starting
                        // playback throws.
                        adapter.setAllChecked(false, false);
                        restoreCheckedIds(userChecked);

                        try {
                            if (useCache) {
                                // This is the only place the cache is written.
                                playAllList = tracks;
                                genrePositions = positions;
                            }

                            // Same start-index lookup as the cached path, now on the freshly
                            // loaded list.
                            final Integer idPos = ListUtils.isEmpty(tracks) ? null : positions.get(genreId);

                            if (idPos != null) {
                                if (clearQueue) {
                                    MediaActions.playTracks(GenreBrowserActivity.this, tracks, idPos, optionSetAsDefault);
                                } else {
                                    MediaActions.enqueueTracksAt(GenreBrowserActivity.this, tracks, 1, idPos, false);
                                }

                                return;
                            }

                            ArrayList<MediaItem> allList2 = tracks;

                            if (shuffle) {
                                // The loaded list is about to become the cache, so again only a
                                // copy is shuffled.
                                allList2 = new ArrayList<MediaItem>(tracks);
                                Collections.shuffle(allList2);
                            }

                            if (clearQueue) {
                                MediaActions.playTracks(GenreBrowserActivity.this, allList2, -1, optionSetAsDefault);
                            } else {
                                MediaActions.enqueueTracks(GenreBrowserActivity.this, allList2, 1);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }, true);
        } catch (Exception ex) {
        }
    }

    /**
     * Plays one genre's sorted tracks, replacing the queue when setAsDefaultPlaylist is true, or
     * appends them with mode 1. A negative id does nothing. The list from MediaActions is shuffled
     * in place.
     */
    public final void playTracksOfGenre(final long genreId, final boolean shuffle, final boolean setAsDefaultPlaylist) {
        if (genreId >= 0) {
            final ArrayList<MediaItem> tracks = MediaActions.getGenreTracks(this, genreId, true);

            if (shuffle) {
                Collections.shuffle(tracks);
            }

            if (setAsDefaultPlaylist) {
                MediaActions.playTracks(this, tracks, -1, false);
            } else {
                MediaActions.enqueueTracks(this, tracks, 1);
            }
        }
    }

    /**
     * When items are not built or nothing is checked, no task starts and the callback never runs.
     * The activity serves as both owner and context of the task.
     */
    public final void loadSelectedTracks(final ResultCallback callback, final boolean sorted) {
        try {
            final long[] genreIds = adapter.getCheckedIds();

            if ((genreIds != null) && (genreIds.length > 0)) {
                new LoadTracksTask(this, this, genreIds, sorted, callback).execute(new String[0]);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * With an empty queue it plays directly, replacing. Otherwise choice 1 adds to the queue, 2
     * replaces it, and any other choice does nothing. A failure, such as a missing
     * playbackService, is dropped.
     */
    public final void confirmPlayGenre(final long genreId, final boolean optionSetAsDefault, final boolean shuffle) {
        try {
            if (!playbackService.hasQueue()) {
                playGenreTracksNow(genreId, optionSetAsDefault, shuffle, true);
            } else {
                MediaActions.showPlayChoiceDialog(this, shuffle, new MediaActions.ChoiceListener() {
                        @Override
                        public void onChoice(final int choice) {
                            if (choice == 1) {
                                playGenreTracksNow(genreId, optionSetAsDefault, shuffle, false);
                            } else if (choice == 2) {
                                playGenreTracksNow(genreId, optionSetAsDefault, shuffle, true);
                            }
                        }
                    });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Same add-or-replace choice as confirmPlayGenre, for one genre's own tracks.
     */
    public final void confirmPlayGenreSongs(final long genreId, final boolean shuffle) {
        try {
            if (!playbackService.hasQueue()) {
                playTracksOfGenre(genreId, shuffle, true);
            } else {
                MediaActions.showPlayChoiceDialog(this, shuffle, new MediaActions.ChoiceListener() {
                        @Override
                        public void onChoice(final int choice) {
                            if (choice == 1) {
                                playTracksOfGenre(genreId, shuffle, false);
                            } else if (choice == 2) {
                                playTracksOfGenre(genreId, shuffle, true);
                            }
                        }
                    });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Same add-or-replace choice, for the checked genres' tracks.
     */
    public final void confirmShuffleAll(final boolean optionSetAsDefault, final boolean shuffle) {
        try {
            if (!playbackService.hasQueue()) {
                playSelectedTracks(optionSetAsDefault, shuffle, true);
            } else {
                MediaActions.showPlayChoiceDialog(this, shuffle, new MediaActions.ChoiceListener() {
                        @Override
                        public void onChoice(final int choice) {
                            if (choice == 1) {
                                playSelectedTracks(optionSetAsDefault, shuffle, false);
                            } else if (choice == 2) {
                                playSelectedTracks(optionSetAsDefault, shuffle, true);
                            }
                        }
                    });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the prompt, keeping the plain text when the format string throws. With tracks, the
     * genre id is staged and the tracks go to MediaActions.deleteTracks. onComplete then deletes
     * the genre row, and onCancel leaves it. An empty genre is deleted at once without a prompt.
     */
    public final void confirmDeleteGenre(final long id, final String name) {
        final long[] songIds = MediaActions.getGenreTrackIds(this, id, false);
        String desc = getString(R.string.delete_item) + " \"" + name + "\"?";

        try {
            desc = String.format(getString(R.string.delete_confirm_general), name);
        } catch (Exception ex) {
        }

        if ((songIds != null) && (songIds.length > 0)) {
            pendingDeleteIds = new long[] { id };
            MediaActions.deleteTracks(this, songIds, desc, new MediaActions.ActionCallback() {
                    @Override
                    public void onComplete(final boolean confirmed) {
                        final long[] ids = new long[] { id };
                        deleteGenres(ids);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        } else {
            deleteGenres(new long[] { id });
        }
    }

    /**
     * Multi-select variant: ids are the checked genres and songIds their tracks, and the message
     * counts the tracks.
     */
    public final void confirmDeleteTracks(final long[] ids, final long[] songIds) {
        String desc = getString(R.string.delete_item) + "?";

        try {
            desc = String.format(getString(R.string.delete_file_desc), songIds.length);
        } catch (Exception ex) {
        }

        if ((songIds != null) && (songIds.length > 0)) {
            pendingDeleteIds = ids;
            MediaActions.deleteTracks(this, songIds, desc, new MediaActions.ActionCallback() {
                    @Override
                    public void onComplete(final boolean confirmed) {
                        deleteGenres(ids);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        } else {
            deleteGenres(ids);
        }
    }

    /**
     * Deletes the genre rows with an IN clause on _id, leaves select mode and posts a content
     * refresh. Null or empty ids do nothing, and a failing delete skips the refresh.
     */
    public final void deleteGenres(final long[] ids) {
        try {
            if ((ids != null) && (ids.length > 0)) {
                final ContentResolver resolver = getContentResolver();
                final String where = MediaActions.buildInClause(Audio.Genres._ID, ids);
                resolver.delete(Audio.Genres.EXTERNAL_CONTENT_URI, where, null);

                exitMultiSelectMode();
                postContentChangedRunnable(0);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Plays or appends the checked genres' tracks, each genre sorted, and shuffles the loaded list
     * itself when asked.
     */
    public final void playSelectedTracks(final boolean optionSetAsDefault, final boolean shuffle, final boolean clearQueue) {
        loadSelectedTracks(new ResultCallback() {
                @Override
                public void onTracksLoaded(final ArrayList<MediaItem> tracks, final HashMap<Long, Integer> positions) {
                    try {
                        if (shuffle) {
                            Collections.shuffle(tracks);
                        }

                        if (clearQueue) {
                            MediaActions.playTracks(GenreBrowserActivity.this, tracks, -1, optionSetAsDefault);
                        } else {
                            MediaActions.enqueueTracks(GenreBrowserActivity.this, tracks, 1);
                        }
                    } catch (Exception ex) {
                    }
                }
            }, true);
    }

    @Override
    public void toggleMultiSelectMode() {
        super.toggleMultiSelectMode();

        try {
            if (isMultiSelectMode()) {
                adapter.setSelectMode(true);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void exitMultiSelectMode() {
        super.exitMultiSelectMode();

        try {
            if (adapter != null) {
                adapter.setAllChecked(false, true);
                adapter.setSelectMode(false);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean saveListState(final boolean optionSetAsDefault) {
        final boolean result = super.saveListState(optionSetAsDefault);
        updateAlbumHeader(gridView, 1, optionSetAsDefault);
        return result;
    }

    @Override
    public String getLayoutStylePrefKey() {
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            return "layout_style_preferences_genre2";
        } else {
            return "layout_style_preferences_genre";
        }
    }

    @Override
    public int getDefaultLayoutStyle() {
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            if (getResources().getBoolean(R.bool.needVeryBigAD)) {
                return 8;
            } else {
                return 7;
            }
        } else {
            return 1;
        }
    }

    @Override
    public boolean applyBottomInset() {
        super.applyBottomInset();

        if (adapter == null) {
            return false;
        }

        if (MediaActions.getLayoutType(layoutStyle5) == 0) {
            // List rows sit edge to edge, so every gap and padding beyond the toolbar and bottom
            // offsets is 0.
            final int itemGap = 0;
            final int itemSize = MediaActions.getItemHeight(this, layoutStyle5, textSize);
            final boolean multiLine = MediaActions.isMultiLineLayout(this, layoutStyle5);
            adapter.setItemSize(itemSize, multiLine);
            adapter.setLayoutAndTextSize(layoutStyle5, textSize);
            gridView.setPadding(itemGap, getMultiSelectToolbarHeight() + itemGap, itemGap, getContentBottomOffset() + itemGap);
            gridView.setHorizontalSpacing(itemGap);
            gridView.setVerticalSpacing(itemGap);
        } else {
            // In grid layout the gap is used on both sides, so the view width minus two gaps goes
            // to calculateColumnWidth. Example: a 1080 px view with a 12 px gap leaves 1056 px.
            int itemGap = layoutHelper.gridMargin;

            if (prefs.getBoolean("layout_style_grid_margin", false)) {
                itemGap = layoutHelper.wideGridMargin;
            }

            final int itemWidth = layoutHelper.calculateColumnWidth(gridView.getWidth() - itemGap * 2, itemGap);
            adapter.setItemSize(itemWidth, false);
            gridView.setColumnWidth(itemWidth);
            gridView.setPadding(itemGap, getMultiSelectToolbarHeight() + itemGap, itemGap, getContentBottomOffset() + itemGap);
            gridView.setHorizontalSpacing(itemGap);
            // Each row also gets one and a half label heights below it. A 20 px label and a 12 px
            // gap give 12 + 30 = 42 px.
            gridView.setVerticalSpacing(itemGap + (layoutHelper.labelHeight * 3 / 2));
        }

        return true;
    }

    @Override
    public void onLayoutChanged(final boolean scrollToCurrent, final int scrollDirection) {
        if (isConnected || scrollToCurrent || (scrollDirection >= 0)) {
            final long trackId = MediaActions.getCurrentAudioId();

            if (trackId >= 0) {
                if ((adapter != null) && (adapter.getItemCount() > 0)) {
                    int position = scrollDirection;

                    if (position < 0) {
                        position = -1;

                        if (trackId >= 0) {
                            try {
                                position = adapter.findPositionById(trackId);
                            } catch (Exception ex) {
                            }
                        }
                    }

                    scrollToPosition(adapter, position);
                }
            }
        }

        isConnected = false;
    }

    public final void setGenreTitle() {
        setTitleFromResource(R.string.genre_title);
    }

    /**
     * Handles content changes before the action bar is set up.
     */
    public final void refreshAll() {
        handleContentChanged();
        setupActionBar();
    }

    /**
     * Posted to the view's queue so the background is applied after onCreate returns.
     */
    public final void postBackgroundRefresh() {
        gridView.post(new Runnable() {
                @Override
                public void run() {
                    updateBackground();
                }
            });
    }

    /**
     * Uses the theme's flat colour when no blurred background is applied.
     */
    public final void updateBackground() {
        if (!applyBlurBackground(gridView, layoutStyle5, null)) {
            gridView.setBackgroundColor(ThemeUtils.getBackgroundColor());
        }
    }

    /**
     * Runs from changeCursor each time the cursor changes. updateCount drops the item states, so
     * checks do not survive a requery. In select mode they are rebuilt at once, all unchecked.
     * Otherwise ensureItems rebuilds them on demand.
     */
    public final void processCursor(final Cursor newCursor) {
        try {
            updateCount(newCursor);

            if (adapter.isSelectMode()) {
                adapter.buildItems(newCursor);
            }

            resetPlayAll();

            if (isMultiSelectMode()) {
                updateSelectionCount(adapter.countChecked(), adapter.getItemCount());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Always drops the item states first. With saved state, the subtitle and the no-music message
     * are left as they are. A null or closed cursor counts as 0 genres and shows the no-music
     * message.
     */
    public final void updateCount(final Cursor cursor) {
        try {
            if (adapter != null) {
                adapter.clearItems();
            }

            if (hasSavedState()) return;

            int count = 0;

            if ((cursor != null) && (cursor.isClosed() == false)) {
                count = cursor.getCount();
            }

            final String msg = "[" + TextHelper.formatGenreCount(this, count) + "]";

            subtitleText.setText(msg);
            setActionBarSubtitle(msg);

            updateNoMusicMessage(count <= 0);
        } catch (Exception ex) {
        }
    }

    @Override
    public void handlePreferenceChange(final String key, final Intent intent) {
        super.handlePreferenceChange(key, intent);

        try {
            if (key.equalsIgnoreCase("CharacterSetChange")) {
                ImageLoader.clearMemoryCache();
                adapter.notifyDataSetChanged();
            } else if (key.equalsIgnoreCase("root_music_folder")) {
                // Repeated changes within 2 s collapse into one cache clear and redraw, because
                // the pending run is removed before it is posted again.
                if (rescanRunnable == null) {
                    rescanRunnable = new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader.clearMemoryCache(2);
                                adapter.notifyDataSetChanged();
                            }
                        };
                }

                if (gridView != null) {
                    gridView.removeCallbacks(rescanRunnable);
                    gridView.postDelayed(rescanRunnable, 2000);
                }
            } else if (key.equalsIgnoreCase("LayoutStyleChange")) {
                // The new style arrives under the extra named by the current orientation's
                // preference key; -1 means no style change was sent.
                final int style = intent.getIntExtra(getLayoutStylePrefKey(), -1);

                if (style >= 0) {
                    layoutStyle5 = style;
                    layoutHelper.setLayoutStyle(this, this, style);
                    // Sizes are recomputed before the column count and row layout resource change,
                    // and resetAdapter rebinds the rows after them.
                    applyBottomInset();

                    if (MediaActions.getLayoutType(layoutStyle5) == 0) {
                        gridView.setNumColumns(1);
                    } else {
                        gridView.setNumColumns(GridView.AUTO_FIT);
                    }

                    adapter.setViewResource(MediaActions.getLayoutResource(layoutStyle5));
                    resetAdapter(gridView, adapter, false);
                }

                // Text size can change in the same broadcast, separately from the style.
                final int size = intent.getIntExtra("layout_textsize", -1);

                if (size >= 0) {
                    textSize = size;
                    applyBottomInset();
                    resetAdapter(gridView, adapter, true);
                }
            } else if (key.equalsIgnoreCase("ShowAlbumart")) {
                // Only acted on when the genre-tab extra is present; other album-art changes are
                // ignored here.
                if (intent.hasExtra("ShowAlbumartOnGenreTab")) {
                    showAlbumArt = intent.getBooleanExtra("ShowAlbumartOnGenreTab", true);
                    ImageLoader.clearMemoryCache();
                    resetAdapter(gridView, adapter, true);
                }
            } else if (key.equalsIgnoreCase("browser_albumart_bw")) {
                ImageLoader.clearMemoryCache();
                resetAdapter(gridView, adapter, true);
            } else if (key.equalsIgnoreCase("TagChanged")) {
                // Tag edits can change genre names, so the rows are redrawn.
                adapter.notifyDataSetChanged();
            } else if (key.equalsIgnoreCase("browser_use_swipe_buttons")) {
                adapter.loadSwipePreference();
                resetAdapter(gridView, adapter, true);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
        case 4: // Add the selected genre's tracks to the newly created playlist.
            if (resultCode == RESULT_OK) {
                try {
                    final Uri uri = intent.getData();

                    if (uri != null) {
                        if (selectedGenreId >= 0) {
                            final ArrayList<MediaItem> tracks = MediaActions.getGenreTracks(this, selectedGenreId, true);
                            // The new playlist id is the last path segment of the returned URI; a
                            // non-numeric segment throws and is dropped.
                            MediaActions.addToPlaylist(this, Long.valueOf(uri.getLastPathSegment()), tracks, false);
                        }
                    }
                } catch (Exception ex) {
                }
            }

            break;

        case 10:
            // Request 10 is the track delete result. Only on RESULT_OK are the staged genre ids
            // deleted as well.
            MediaActions.onDeleteResult(this, resultCode, true);

            if (resultCode == RESULT_OK) {
                deleteGenres(pendingDeleteIds);
            }

            break;

        case 1030:
            if (resultCode == RESULT_OK) {
                try {
                    final Uri uri = intent.getData();

                    if (uri != null) {
                        // The songs to add come in the "song_ids" extra; a missing or empty array
                        // adds nothing.
                        final long[] ids = intent.getLongArrayExtra("song_ids");

                        if (ids != null && ids.length > 0) {
                            MediaActions.addToPlaylist(this, Long.valueOf(uri.getLastPathSegment()), ids, false);
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When releaseAlbumArt takes the press, the activity stays open.
        if (releaseAlbumArt()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        playingPosition = -1;

        playbackController = MediaActions.bindToService(this, this);

        // Preference strings are parsed with Integer.valueOf, so a non-numeric value throws here.
        // The default style depends on orientation.
        layoutStyle5 = Integer.valueOf(prefs.getString(getLayoutStylePrefKey(), String.valueOf(getDefaultLayoutStyle())));
        showAlbumArt = prefs.getBoolean("ShowAlbumartOnGenreTab", true);
        textSize = Integer.valueOf(prefs.getString("layout_textsize", "0"));
        final int style = Integer.valueOf(prefs.getString("layout_theme_preferences", "0"));

        applyDisplayMode(style, layoutStyle5);
        // Built after layoutStyle5 is read, since it takes that style.
        layoutHelper = new AlbumArtCache(this, this, layoutStyle5);

        final IntentFilter filter = new IntentFilter();

        filter.addAction("com.selneria.jetaudioplut.metachanged");
        filter.addAction("com.selneria.jetaudioplut.queuechanged");
        filter.addAction("com.selneria.jetaudioplut.playstatechanged");
        filter.addAction("com.selneria.jetaudioplut.tracksortchanged");

        // Unregistered in onDestroy.
        Logger.registerReceiver(this, metaReceiver, filter);

        setContentView(R.layout.media_picker_activity_grid);

        ThemeUtils.applyTheme(this);

        setupTabBar(R.id.genretab);
        setupGrid();
        initTopStatusBar();
        initMultiSelectToolbar();
        refreshAll();
        postBackgroundRefresh();

        setupLayout(false, 0);
        setGenreTitle();

        setActionBarSubtitle(" ");

        if (adapter == null) {
            // cursor is normally still null here. The query result arrives later through
            // applyCursor and changeCursor.
            adapter = new GenreAdapter(this, MediaActions.getLayoutResource(layoutStyle5), cursor);

            if (MediaActions.getLayoutType(layoutStyle5) == 0) {
                // Only list layout is sized now. Grid sizing divides gridView.getWidth(), which is
                // not measured yet during onCreate.
                applyBottomInset();
            }

            gridView.setAdapter(adapter);

            // Without storage permission no query runs and the list stays empty.
            if (PermissionUtils.hasStoragePermission(this)) {
                buildCursor();
            }
        } else {
            adapter.setActivity(this);
            gridView.setAdapter(adapter);
            // The cursor field is resynced from the adapter, then handled as a fresh result, or
            // queried again when absent.
            cursor = adapter.getCursor();

            if (cursor != null) {
                applyCursor(cursor);
            } else {
                buildCursor();
            }
        }

        refreshGenreList();
        registerDownloadReceiver();
    }

    @Override
    public String[] createContextMenuItems(final Menu menu, final int viewId, final int position, final long id) {
        try {
            loadGenreAt(position);
            menu.add(0, 61, 0, R.string.play_all_from_this);
            menu.add(0, 58, 0, R.string.insertToNowPlayingPlaylist_contextmenu);
            menu.add(0, 28, 0, R.string.addToNowPlayingPlaylist_contextmenu);
            menu.add(0, 5, 0, R.string.play_selection);
            menu.add(0, 60, 0, R.string.play_shuffle);

            menu.add(1, 1, 0, R.string.add_to_playlist);

            if (hasSavedState()) {
                menu.add(2, 7, 0, R.string.go_to);
            }

            menu.add(2, 10, 0, R.string.delete_item);
            menu.add(2, 52, 0, R.string.action_item_edit_tag);

            final String[] headers = new String[2];
            headers[0] = selectedGenreName;
            return headers;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The order matters here. The retry and rescan runnables are removed first, then the cursor and adapter are
     * detached and the adapter field cleared. Late query results and posted runnables then find no
     * adapter and return. Because the adapter is already null, exitMultiSelectMode runs only the base
     * part. layoutHelper is released after super.onDestroy.
     */
    @Override
    public void onDestroy() {
        Logger.log("GenreBrowser : onDestroy");

        if (gridView != null) {
            // Both removals must happen before the adapter is cleared, or a queued retry or rescan
            // could still run during teardown.
            gridView.removeCallbacks(refreshRunnable);
            gridView.removeCallbacks(rescanRunnable);
        }

        if (adapter != null) {
            adapter.changeCursor(null);
        }

        if (gridView != null) {
            gridView.setAdapter(null);
        }

        adapter = null;
        Logger.unregisterReceiver(this, metaReceiver);
        playbackService = null;
        exitMultiSelectMode();

        super.onDestroy();
        // Pending artwork loads are cancelled after the base class teardown.
        layoutHelper.cancelLoading();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws a background change deferred by metaReceiver while not in lifecycle state 3.
        if (isPaused2) {
            applyBlurBackground(gridView, layoutStyle5, null);
        }

        isPaused2 = false;
    }

    @Override
    public void onStop() {
        Logger.log("GenreBrowser : onStop");
        super.onStop();
        // Leaving the screen always ends multi-select and clears the checks.
        exitMultiSelectMode();
    }

    @Override
    public void showWebServerStatus(final Intent intent, final int requestCode) {
        super.showWebServerStatus(intent, requestCode);
    }

    /**
     * Moves the shared cursor to position and reads id and display name, and leaves the cursor
     * there. On any failure, such as a null cursor or a bad position, the id becomes -1 and the
     * name empty.
     */
    public final void loadGenreAt(final int position) {
        try {
            cursor.moveToPosition(position);

            selectedGenreId = cursor.getLong(cursor.getColumnIndexOrThrow(Audio.Genres._ID));
            selectedGenreName = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Genres.NAME));
            selectedGenreName = MediaActions.getGenreName(this, selectedGenreName);
            selectedGenreName = TextHelper.repairEncodingOrDefaultTrimmed(selectedGenreName, getString(R.string.unknown_genre_name), characterSet);
        } catch (Exception ex) {
            selectedGenreId = -1;
            selectedGenreName = "";
        }
    }

    /**
     * Builds item states when asked, then lets onLayoutChanged decide about scrolling. applyCursor
     * is passed as its scroll request and position as the target.
     */
    public final void updateCursorState(final boolean processCursor, final boolean applyCursor, final int position) {
        if (adapter == null) return;

        if (processCursor) {
            adapter.ensureItems();
        }

        onLayoutChanged(applyCursor, position);
    }

    /**
     * Swipe buttons reuse context-menu ids, so a swipe acts like choosing the same item from that
     * row's menu.
     */
    public boolean performSwipeAction(final int id, final int position) {
        loadGenreAt(position);
        return onContextItemSelected2(id);
    }

    @Override
    public void onContentRefresh() {
        super.onContentRefresh();

        try {
            if (adapter != null) {
                Logger.log("CONTENT: GenreBrowser: onContentChanged by observer");
                ImageLoader.clearMemoryCache(2);
                buildCursor();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onFilterTextChanged(final String selectedItem) {
        super.onFilterTextChanged(selectedItem);
        Logger.log("Query: Filter: " + selectedItem);

        try {
            if (TextHelper.equalsNullSafe(selectedItem, filterText5) == false) {
                filterText5 = selectedItem;
                buildCursor();

                if (hasSavedState()) {
                    scrollToTop(adapter);
                }
            }
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Called on every new cursor and on each track sort change.
     */
    public final void resetPlayAll() {
        Logger.log("PL: reset play all info");
        playAllList = null;
        genrePositions = null;
    }

    /**
     * With an adapter the query always goes through its handler, so both branches return null. The
     * result arrives later in applyCursor.
     */
    public final Cursor buildCursor() {
        if (adapter != null) {
            Logger.log("GenreBrowser: getCursor: constraint: " + filterText5);
            return buildCursorWith(adapter.getQueryHandler(), filterText5);
        } else {
            return null;
        }
    }

    /**
     * With a handler the query runs asynchronously and null is returned. Without one it runs
     * synchronously and returns the cursor, which is how runQueryOnBackgroundThread uses it. The filter
     * clause goes before the non-empty-name condition, and results are sorted by name.
     */
    public final Cursor buildCursorWith(final AsyncQueryHandler handler, final String selectedFilter) {
        final Uri uri = Audio.Genres.EXTERNAL_CONTENT_URI;
        final WhereClause where = new WhereClause();

        // The filter clause comes before the non-empty-name condition.
        scanGenreList(selectedFilter, where);

        where.addCondition(Audio.Genres.NAME + " != ''");

        if (handler != null) {
            handler.startQuery(0, null, uri, GENRE_PROJECTION, where.getClause(), where.getArgs(), Audio.Genres.NAME);
            return null;
        } else {
            return MediaActions.query(this, uri, GENRE_PROJECTION, where.getClause(), where.getArgs(), Audio.Genres.NAME);
        }
    }

    /**
     * swapCursorAndRestore updates the activity's cursor through changeCursor. If the cursor is
     * still null afterwards, either because the query failed or the activity is finishing, the
     * query is retried in 1 s.
     */
    public void applyCursor(final Cursor newCursor) {
        if (adapter == null) {
            // A result that arrives after onDestroy is closed here, since no adapter will take it.
            if (newCursor != null) newCursor.close();
            return;
        }

        adapter.swapCursorAndRestore(newCursor);

        // Query again later if no cursor has been loaded yet.
        if (cursor == null) {
            // Any open context menu refers to rows that are gone, so it is closed before the
            // retry.
            closeContextMenu();
            gridView.postDelayed(refreshRunnable, 1000);
            return;
        }

        setGenreTitle();
    }

    /**
     * Cursor adapter for genre rows. It also holds per-row check states for multi-select, the
     * state of the last swipe button press and the async query handler. Check states sit in items,
     * indexed by cursor position, each with its genre id.
     */
    public static class GenreAdapter extends BaseCursorAdapter {
        /**
         * Refreshed by bindColumnIndexes for every non-null new cursor.
         */
        public int idColumn;
        public int nameColumn;
        /**
         * Id to highlight once. bindView clears it after highlighting the matching row.
         */
        public long highlightId = -1L;
        public boolean selectMode = false;
        public boolean swipeEnabled = true;
        /**
         * Null means not built. buildItems fills it from the cursor and clearItems drops it on
         * every cursor change. When built, its length equals the cursor count.
         */
        public ItemState[] items = null;
        /**
         * Holds the menu id recorded by the last swipe button press, -1 when none. onStartClose
         * runs the action and resets it.
         */
        public int swipePosition = -1;
        /**
         * Row position of that same press, -1 when none.
         */
        public int swipeRow = -1;
        public final Context context;
        /**
         * Not final, so onCreate can re-point an existing adapter through setActivity.
         */
        public GenreBrowserActivity activity;
        public AsyncQueryHandler queryHandler;
        public final String unknownGenreName;

        public GenreAdapter(final GenreBrowserActivity context, final int layout, final Cursor cursor) {
            super(context, layout, cursor);

            this.context = context;
            this.activity = context;
            // Created once per adapter; its results go to the adapter's current activity.
            this.queryHandler = new QueryHandler(context.getContentResolver());
            this.unknownGenreName = context.getString(R.string.unknown_genre_name);

            bindColumnIndexes(cursor);
            loadSwipePreference();
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            final View view = super.newView(context, cursor, parent);

            try {
                final ViewHolder holder = new ViewHolder();
                holder.rowView = view.findViewById(R.id.track_list_item);
                holder.titleView = (TextView) view.findViewById(R.id.line1);
                holder.subtitleView = (TextView) view.findViewById(R.id.line2);
                holder.durationView = (TextView) view.findViewById(R.id.duration);
                holder.currentNumberView = (TextView) view.findViewById(R.id.currentnumber);

                if (MediaActions.getLayoutType(activity.layoutStyle5) == 0) {
                    holder.horzExpanderView = (ImageView) view.findViewById(R.id.horz_expander);
                } else {
                    holder.gridItemLayout = view.findViewById(R.id.grid_item_layout);
                    holder.infoArea = view.findViewById(R.id.info_area);
                    holder.infoAreaTag = view.findViewById(R.id.info_area_tag);
                    holder.backArea = view.findViewById(R.id.back_area);
                    holder.backAreaBottom = view.findViewById(R.id.back_area_bottom);
                }

                holder.iconView = (ImageView) view.findViewById(R.id.icon);
                holder.iconArea = view.findViewById(R.id.icon_area);
                holder.checkBox = (JRoundCheckBox) view.findViewById(R.id.check);

                if (holder.checkBox != null) {
                    // Stays -1 until bindView stores the row position, so a click before binding
                    // changes no item.
                    holder.checkBox.setTag(-1);
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                try {
                                    final JRoundCheckBox checkBox = (JRoundCheckBox) view;

                                    if (checkBox != null) {
                                        checkBox.toggle();
                                        final int position = (Integer) checkBox.getTag();

                                        // The check box toggles itself first. The matching item is
                                        // updated only when the tag is a valid index, and the
                                        // toolbar count is refreshed either way.
                                        if ((items != null) && (position >= 0) && (position < items.length)) {
                                            items[position].checked = checkBox.isChecked();
                                        }

                                        activity.updateSelectionCount(countChecked(), getItemCount());
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        });
                }

                if (holder.horzExpanderView != null) {
                    holder.horzExpanderView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                try {
                                    activity.openContextMenu(view);
                                } catch (Exception ex) {
                                }
                            }
                        });
                }

                holder.contextMenuView = (ImageView) view.findViewById(R.id.context_menu);

                if (holder.contextMenuView != null) {
                    final int paddingRight = activity.layoutHelper.paddingLeft;
                    final int paddingLeft = activity.layoutHelper.paddingRight;
                    final int paddingTop = holder.contextMenuView.getPaddingTop();
                    holder.contextMenuView.setPadding(paddingRight, paddingTop, paddingLeft, paddingTop);

                    holder.contextMenuView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                try {
                                    activity.openContextMenu(view);
                                } catch (Exception ex) {
                                }
                            }
                        });
                }

                holder.titleView.setSelected(true);
                holder.subtitleView.setSelected(true);

                activity.applyGrayscaleFilter(holder.iconView);
                // Swipe setup reads swipeEnabled when the view is created, so a changed preference
                // takes effect through resetAdapter.
                setupSwipeLayout(view, holder);

                view.setTag(holder);
            } catch (Exception ex) {
            }

            return view;
        }

        public static class ItemState {
            public long id = -1L;
            public boolean checked = false;
        }

        public void clearItems() {
            items = null;
        }

        /**
         * Changes only the check flags while items exists. Only when serious is true and some flag
         * changed does it redraw and update the toolbar count. With items null it does nothing.
         */
        public void setAllChecked(final boolean checked, final boolean serious) {
            try {
                boolean changed = false;

                if (items != null) {
                    for (int i = 0; i < items.length; ++i) {
                        final ItemState state = items[i];
                        if (state.checked != checked) changed = true;
                        state.checked = checked;
                    }

                    if (changed && serious) {
                        notifyDataSetChanged();
                        activity.updateSelectionCount(countChecked(), getItemCount());
                    }
                }
            } catch (Exception ex) {
            }
        }

        public int countChecked() {
            try {
                int result = 0;

                if ((items != null) && (items.length != 0)) {
                    for (int i = 0; i < items.length; ++i) {
                        if (items[i].checked) {
                            ++result;
                        }
                    }
                }

                return result;
            } catch (Exception ex) {
                return 0;
            }
        }

        /**
         * Positions come in cursor order. It returns null when items is null or empty, and an
         * empty array when nothing is checked.
         */
        public int[] getCheckedPositions() {
            try {
                if ((items == null) || (items.length == 0)) {
                    return null;
                }

                final List<Integer> list = new ArrayList<Integer>();

                for (int i = 0; i < items.length; ++i) {
                    if (items[i].checked) {
                        list.add(Integer.valueOf(i));
                    }
                }

                final int[] selected = new int[list.size()];

                for (int i = 0; i < list.size(); ++i) {
                    selected[i] = list.get(i).intValue();
                }

                return selected;
            } catch (Exception ex) {
            }

            return null;
        }

        /**
         * Walks items in the same order as getCheckedPositions, so index i of both refers to the
         * same row; LoadTracksTask relies on this when it shows progress names.
         */
        public long[] getCheckedIds() {
            try {
                if ((items == null) || (items.length == 0)) {
                    return null;
                }

                final List<Long> list = new ArrayList<Long>();

                for (int i = 0; i < items.length; ++i) {
                    final ItemState state = items[i];

                    if (state.checked) {
                        list.add(state.id);
                    }
                }

                final long[] selected = new long[list.size()];

                for (int i = 0; i < list.size(); ++i) {
                    selected[i] = list.get(i).longValue();
                }

                return selected;
            } catch (Exception ex) {
            }

            return null;
        }

        /**
         * Counts built items, not cursor rows, so it is 0 until ensureItems or buildItems runs.
         */
        public int getItemCount() {
            return (items != null) ? items.length : 0;
        }

        /**
         * Linear search over items; -1 when items is null or the id is absent.
         */
        public int findPositionById(final long id) {
            if (items == null) {
                return -1;
            }

            for (int index = 0; index < items.length; index++) {
                if (items[index].id == id) {
                    return index;
                }
            }

            return -1;
        }

        public void setActivity(final GenreBrowserActivity act) {
            activity = act;
        }

        public AsyncQueryHandler getQueryHandler() {
            return queryHandler;
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            final ViewHolder holder = (ViewHolder) view.getTag();

            try {
                if (swipeEnabled && (holder.swipeLayout != null)) {
                    final int position = cursor.getPosition();
                    // The row position is stored where readSwipeTag reads it when a swipe button
                    // is pressed.
                    holder.swipeLayout.setTag(R.id.swipe_play, Integer.valueOf(position));

                    holder.addToPlaylistButton.setTag(Integer.valueOf(position));
                }
            } catch (Exception ex) {
            }

            final int layoutMode = MediaActions.getLayoutType(activity.layoutStyle5);

            try {
                if (layoutMode == 0) { // List
                    // Sizes are applied only when they differ, so rebinding a recycled view skips
                    // the layout change.
                    if ((itemSize > 0) && (holder.rowView.getLayoutParams().height != itemSize)) {
                        holder.rowView.getLayoutParams().height = itemSize;
                        // The icon area is a square the row height minus two left margins.
                        // Example: itemSize 160 px and an 8 px margin give 144 px.
                        final int btnLayoutWidth = itemSize - context.getResources().getDimensionPixelSize(R.dimen.nowplaying_albumart_margin_left) * 2;
                        holder.iconArea.getLayoutParams().width = btnLayoutWidth;
                        holder.iconArea.getLayoutParams().height = btnLayoutWidth;

                        if (multiLineTitles) {
                            holder.titleView.setMaxLines(3);
                        } else {
                            holder.titleView.setMaxLines(2);
                        }
                    }

                    if (titleTextSize > 0) {
                        if (holder.titleView.getTextSize() != titleTextSize) {
                            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
                            holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize);
                            holder.currentNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberTextSize);
                            holder.durationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, durationTextSize);
                        }
                    }
                } else if (layoutMode == 1) {
                    // Layout type 1 sizes the whole cell. Other grid types size only the icon area
                    // and use a different height without artwork.
                    if (holder.gridItemLayout.getLayoutParams().width != itemSize) {
                        holder.gridItemLayout.getLayoutParams().width = itemSize;

                        if (activity.showAlbumArt) {
                            holder.gridItemLayout.getLayoutParams().height = itemSize;
                        } else {
                            holder.gridItemLayout.getLayoutParams().height =
                                this.context.getResources().getDimensionPixelSize(R.dimen.browser_grid1_item_no_albumart_height);
                        }

                        activity.layoutHelper.applyGrid1InfoStyle(holder.infoAreaTag);

                        holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutHelper.textSize + 1);
                        holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutHelper.textSize);
                    }
                } else {
                    if (holder.iconArea.getLayoutParams().width != itemSize) {
                        holder.iconArea.getLayoutParams().width = itemSize;

                        if (activity.showAlbumArt) {
                            holder.iconArea.getLayoutParams().height = itemSize;
                        } else {
                            holder.iconArea.getLayoutParams().height =
                                this.context.getResources().getDimensionPixelSize(R.dimen.browser_grid2_item_no_albumart_height);
                        }

                        activity.layoutHelper.applyGrid2InfoStyle(holder.infoAreaTag);

                        holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutHelper.textSize + 1);
                        holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutHelper.textSize);
                        holder.durationView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutHelper.textSize - 2);
                        holder.currentNumberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.layoutHelper.textSize - 5);
                    }
                }
            } catch (Exception ex) {
            }

            long currentTrackId = -1;
            long trackId = -1;

            try {
                trackId = cursor.getLong(idColumn);
                currentTrackId = MediaActions.getCurrentAudioId();
                final String name = MediaActions.getGenreName(context, cursor.getString(nameColumn));
                holder.titleView.setText(TextHelper.repairEncodingOrDefaultTrimmed(name, unknownGenreName, activity.characterSet));

                if (FeatureFlags.isHighlightEnabled()) {
                    if (highlightId == trackId) {
                        DisplayUtils.highlight(holder.titleView);
                        // Cleared after use, so the highlight shows only once.
                        highlightId = -1;
                    }
                }
            } catch (Exception ex) {
            }

            try {
                if (currentTrackId == trackId) {
                    if (layoutMode == 0) { // List
                        if (holder.horzExpanderView != null) {
                            holder.horzExpanderView.setVisibility(View.VISIBLE);
                        }

                        holder.currentNumberView.setBackgroundDrawable(ThemeUtils.getCurrentNumberBackground());
                        holder.currentNumberView.setText("\u2713");
                        holder.currentNumberView.setVisibility(View.VISIBLE);
                    } else if (layoutMode == 1) {
                        holder.iconArea.setBackgroundDrawable(ThemeUtils.getCurrentIconBackground());
                        holder.backAreaBottom.setBackgroundDrawable(ThemeUtils.getCurrentBackAreaBackground());
                    } else {
                        holder.iconArea.setBackgroundDrawable(ThemeUtils.getCurrentIconBackground());

                        holder.currentNumberView.setBackgroundDrawable(ThemeUtils.getCurrentNumberBackground());
                        holder.currentNumberView.setTextColor(ThemeUtils.getCurrentNumberTextColor());
                    }
                } else {
                    if (layoutMode == 0) { // List
                        view.setBackgroundColor(ThemeUtils.getListItemBackgroundColor());

                        if (holder.horzExpanderView != null) {
                            holder.horzExpanderView.setVisibility(View.VISIBLE);

                            if (activity.playingPosition == cursor.getPosition()) {
                                holder.horzExpanderView.setSelected(true);
                            } else {
                                holder.horzExpanderView.setSelected(false);
                            }
                        }

                        holder.currentNumberView.setVisibility(View.INVISIBLE);
                    } else if (layoutMode == 1) {
                        holder.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
                        holder.backAreaBottom.setBackgroundDrawable(ThemeUtils.getBackAreaBackground());
                    } else {
                        holder.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());

                        holder.currentNumberView.setBackgroundResource(R.drawable.shape_round_rect_track_curpos_normal);
                        holder.currentNumberView.setTextColor(ThemeUtils.getNumberTextColor());
                    }
                }
            } catch (Exception ex) {
            }

            try {
                if (holder.checkBox != null) {
                    // Stores the row position so the check box listener updates the right item.
                    holder.checkBox.setTag(cursor.getPosition());

                    if (selectMode) {
                        if (layoutMode == 0) { // List
                            holder.durationView.setVisibility(View.INVISIBLE);
                            holder.currentNumberView.setVisibility(View.INVISIBLE);
                            holder.horzExpanderView.setVisibility(View.INVISIBLE);
                            holder.checkBox.setForListView(ThemeUtils.isLightTheme());
                        } else { // Grid
                            holder.contextMenuView.setEnabled(false);
                            holder.checkBox.setForGridView();
                            holder.backArea.setVisibility(View.VISIBLE);
                        }

                        holder.checkBox.setVisibility(View.VISIBLE);

                        if (AppSettings.supportsAccentColors()) {
                            final int accentColor[] = ColorUtils.getAccentColors(activity);

                            if (accentColor != null) {
                                holder.checkBox.setCheckedColor(accentColor[0]);
                            }
                        }

                        // Checks that the position is inside items before reading it.
                        if ((items != null) && (items.length > cursor.getPosition())) {
                            final ItemState state = items[cursor.getPosition()];
                            holder.checkBox.setChecked(state.checked);
                        }
                    } else {
                        // The row is restored only when the box is not already GONE, so ordinary
                        // binds outside select mode skip this work.
                        if (holder.checkBox.getVisibility() != View.GONE) {
                            holder.checkBox.setChecked(false);
                            holder.checkBox.setVisibility(View.GONE);

                            if (layoutMode == 0) { // List
                                holder.durationView.setVisibility(View.VISIBLE);

                                if (trackId == currentTrackId) {
                                    holder.currentNumberView.setVisibility(View.VISIBLE);
                                }

                                if (holder.horzExpanderView != null) {
                                    holder.horzExpanderView.setVisibility(View.VISIBLE);
                                }
                            } else { // Grid
                                holder.contextMenuView.setEnabled(true);
                                holder.backArea.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }

            try {
                // Cancels the earlier artwork request of a recycled view so its late result cannot
                // land on this row.
                if (holder.currentTrackState != null) {
                    holder.currentTrackState.cancel();
                    holder.currentTrackState = null;
                }

                if (activity.showAlbumArt) {
                    if (layoutMode != 0) {
                        holder.iconView.setVisibility(View.VISIBLE);
                    } else {
                        holder.iconArea.setVisibility(View.VISIBLE);
                    }

                    // Artwork is cached under "genre_" plus the id. Without album art, a shorter
                    // request still fills the subtitle and duration views.
                    holder.currentTrackState = new ArtworkRequest(2, "genre_" + trackId, holder.iconView, -1L, -1L, -1L, holder.subtitleView, Long.toString(trackId), holder.durationView, null);
                } else {
                    if (layoutMode != 0) {
                        holder.iconView.setVisibility(View.GONE);
                    } else {
                        holder.iconArea.setVisibility(View.GONE);
                    }

                    holder.currentTrackState = new ArtworkRequest(2, "genre_" + trackId, holder.subtitleView, Long.toString(trackId), holder.durationView, null);
                }

                activity.layoutHelper.loadImageAsync(holder.currentTrackState);
            } catch (Exception ex) {
            }
        }

        @Override
        public void onContentChanged() {
            try {
                Logger.log("CONTENT: GenreBrowser: onContentChanged");

                if (activity != null) {
                    activity.handleContentChanged();
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
            try {
                Logger.log("Query: runQueryOnBack: " + constraint);
                final String filter = !TextUtils.isEmpty(constraint) ? constraint.toString() : "";
                return activity.buildCursorWith(null, filter);
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        public void changeCursor(Cursor newCursor) {
            try {
                if (activity.isFinishing() && (newCursor != null)) {
                    newCursor.close();
                    newCursor = null;
                }

                if (newCursor != activity.cursor) {
                    activity.cursor = newCursor;
                    bindColumnIndexes(newCursor);
                    activity.processCursor(newCursor);
                }

                super.changeCursor(newCursor);
            } catch (Exception ex) {
            }
        }

        public void swapCursorAndRestore(final Cursor cursor) {
            // oldCursor being null marks a first load, which lets onLayoutChanged scroll to the
            // current item. A pending "go to" genre's position becomes the scroll target.
            // pendingPlayId is reset even when the new cursor is null.
            try {
                final Cursor oldCursor = getCursor();
                changeCursor(cursor);

                if (cursor != null) {
                    int targetPosition = -1;

                    if (activity.pendingPlayId > 0) {
                        ensureItems();

                        targetPosition = findPositionById(activity.pendingPlayId);

                        if ((targetPosition >= 0) && FeatureFlags.isHighlightEnabled()) {
                            highlightId = activity.pendingPlayId;
                        }
                    }

                    activity.updateCursorState(true, oldCursor == null, targetPosition);
                }

                activity.pendingPlayId = -1;
            } catch (Exception ex) {
            }
        }

        public final void bindColumnIndexes(final Cursor cursor) {
            if (cursor != null) {
                idColumn = cursor.getColumnIndex(Audio.Genres._ID);
                nameColumn = cursor.getColumnIndex(Audio.Genres.NAME);
            }
        }

        public boolean isSelectMode() {
            return selectMode;
        }

        /**
         * Entering select mode builds item states first so the check boxes have data. Any real
         * change redraws the rows.
         */
        public void setSelectMode(final boolean value) {
            if (selectMode != value) {
                selectMode = value;

                if (selectMode) {
                    ensureItems();
                }

                notifyDataSetChanged();
            }
        }

        /**
         * An out-of-range position throws inside the try and changes nothing.
         */
        public void toggleItem(final int position) {
            try {
                if (items != null) {
                    final ItemState item = items[position];
                    item.checked = !item.checked;
                    notifyDataSetChanged();
                    activity.updateSelectionCount(countChecked(), getItemCount());
                }
            } catch (Exception ex) {
            }
        }

        public void ensureItems() {
            if (items != null) {
                return;
            }

            buildItems(getCursor());
        }

        /**
         * Saves and restores the cursor position around the walk, so code that moved the cursor,
         * such as loadGenreAt, finds it unchanged. A null or empty cursor leaves items null, and
         * any exception also leaves items null.
         */
        public void buildItems(final Cursor cursor) {
            clearItems();

            if (cursor == null) {
                return;
            }

            final int count = cursor.getCount();

            if (count == 0) {
                return;
            }

            items = new ItemState[count];

            try {
                if (idColumn >= 0) {
                    final int savedPosition = cursor.getPosition();
                    cursor.moveToFirst();

                    for (int i = 0; i < count; ++i) {
                        items[i] = new ItemState();
                        items[i].id = cursor.getLong(idColumn);
                        cursor.moveToNext();
                    }

                    cursor.moveToPosition(savedPosition);
                }
            } catch (Exception ex) {
                items = null;
            }
        }

        public static class ViewHolder {
            public View rowView;
            public TextView titleView;
            public TextView subtitleView;
            public TextView durationView;
            public TextView currentNumberView;
            public ImageView iconView;
            public ImageView horzExpanderView;
            public ImageView contextMenuView;
            public View infoArea;
            public View infoAreaTag;
            public View iconArea;
            public View gridItemLayout;
            public View backArea;
            public View backAreaBottom;
            public JRoundCheckBox checkBox;
            public SwipeLayout swipeLayout;
            public ImageButton playNextButton;
            public ImageButton addToNowPlayingButton;
            public ImageButton playButton;
            public ImageButton shuffleButton;
            public ImageButton addToPlaylistButton;
            public ImageButton addToFavoritesButton;
            public ImageButton deleteButton;
            public ImageButton playAllButton;
            public ArtworkRequest currentTrackState;
        }

        /**
         * Swipe buttons are off without storage permission, whatever the preference says.
         */
        public void loadSwipePreference() {
            try {
                swipeEnabled = activity.prefs.getBoolean("browser_use_swipe_buttons", true);

                if (!PermissionUtils.hasStoragePermission(activity)) {
                    swipeEnabled = false;
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Reads the row position stored in bindView and closes the panel. The recorded action then
         * runs from the listener's onStartClose.
         */
        public final int readSwipeTag(final ViewHolder holder) {
            final int pos = (Integer) holder.swipeLayout.getTag(R.id.swipe_play);
            holder.swipeLayout.close();
            return pos;
        }

        /**
         * The row is read before the id is stored, so if reading the tag throws, neither value
         * changes.
         */
        public final void recordSwipe(final View view, final ViewHolder holder, final int menuId) {
            try {
                swipeRow = readSwipeTag(holder);
                swipePosition = menuId;
            } catch (Exception ex) {
            }
        }

        /**
         * Without a swipe layout nothing is set up, and with swipes off the layout is disabled.
         * Rename and favourites are hidden, and play-all is shown.
         */
        public final void setupSwipeLayout(final View view, final ViewHolder holder) {
            try {
                holder.swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
                if (holder.swipeLayout == null) return;

                if (!swipeEnabled) {
                    holder.swipeLayout.setSwipeEnabled(false);
                    return;
                }

                final View right = holder.swipeLayout.findViewById(R.id.swipe_button_right_layout);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, right);

                final View left = holder.swipeLayout.findViewById(R.id.swipe_button_left_layout);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, left);

                holder.playNextButton = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_play_next);
                holder.addToNowPlayingButton = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_add_to_now_playing);
                holder.playButton = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_play);
                holder.shuffleButton = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_shuffle);

                ImageButton renameButton = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_rename);

                if (renameButton != null) {
                    renameButton.setVisibility(View.GONE);
                }

                holder.playAllButton = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_play_all);
                holder.addToPlaylistButton = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_add_to_playlist);
                holder.addToFavoritesButton = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_add_to_favorites);
                holder.deleteButton = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_delete);

                holder.addToFavoritesButton.setVisibility(View.GONE);
                holder.playAllButton.setVisibility(View.VISIBLE);

                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                        @Override
                        public void onClose(final SwipeLayout layout) {
                        }

                        @Override
                        public void onHandRelease(final SwipeLayout layout, final float xvel, final float yvel) {
                        }

                        @Override
                        public void onUpdate(final SwipeLayout layout, final int leftOffset, final int topOffset) {
                        }

                        @Override
                        public void onStartOpen(final SwipeLayout layout) {
                        }

                        @Override
                        public void onStartClose(final SwipeLayout layout) {
                            // Posts the action so it runs after the close starts, then clears both
                            // fields, so closing without a button press does nothing.
                            try {
                                if (swipePosition >= 0) {
                                    final int position = swipeRow;
                                    final int id = swipePosition;

                                    if (position >= 0) {
                                        activity.postToView(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        activity.performSwipeAction(id, position);
                                                    } catch (Exception ex) {
                                                    }
                                                }
                                            });
                                    }
                                }

                                swipePosition = -1;
                                swipeRow = -1;
                            } catch (Exception ex) {
                            }
                        }

                        @Override
                        public void onOpen(final SwipeLayout layout) {
                        }
                    });

                // Each button records the context-menu id it stands for: 58 play next, 28 add to
                // now playing, 5 play, 60 shuffle, 1 add to playlist, 10 delete, 61 play all from
                // here.
                holder.playNextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            recordSwipe(view, holder, 58);
                        }
                    });
                holder.addToNowPlayingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            recordSwipe(view, holder, 28);
                        }
                    });
                holder.playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            recordSwipe(view, holder, 5);
                        }
                    });
                holder.shuffleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            recordSwipe(view, holder, 60);
                        }
                    });
                holder.addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            try {
                                recordSwipe(v, holder, 1);
                            } catch (Exception ex) {
                            }
                        }
                    });
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            recordSwipe(view, holder, 10);
                        }
                    });
                holder.playAllButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            recordSwipe(view, holder, 61);
                        }
                    });
            } catch (Exception ex) {
            }
        }

        @Override
        public int getSwipeLayoutResourceId(final int position) {
            // Every row uses the same swipe layout id.
            return R.id.swipe_layout;
        }

        public class QueryHandler extends AsyncQueryHandler {
            public QueryHandler(final ContentResolver resolver) {
                super(resolver);
            }

            /**
             * Passes each async result to the current activity, which closes it when the adapter
             * is gone.
             */
            @Override
            public void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
                try {
                    if (activity != null) {
                        activity.applyCursor(cursor);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }
}
