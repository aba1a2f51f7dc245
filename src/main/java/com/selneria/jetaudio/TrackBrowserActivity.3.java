package com.selneria.jetaudio;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudio.ui_component.TouchInterceptor;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.BackgroundTask;
import unnamed.FeatureFlags;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.AlbumArtCache;
import unnamed.MediaItem;
import unnamed.NowPlayingCursor;
import unnamed.PlaylistCursor;
import unnamed.PlaylistIds;
import unnamed.WhereClause;

public class TrackBrowserActivity extends Browser_Base
        implements View.OnCreateContextMenuListener {

    public static final String[] TRACK_PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME
    };
    public static final String[] TRACK_PROJECTION_WITH_DATE = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATE_MODIFIED
    };

    public static final String[] PLAYLIST_PROJECTION = {
            MediaStore.Audio.Playlists.Members._ID,
            MediaStore.Audio.Playlists.Members.PLAY_ORDER,
            MediaStore.Audio.Playlists.Members.AUDIO_ID,
            MediaStore.Audio.Playlists.Members.TITLE,
            MediaStore.Audio.Playlists.Members.ARTIST,
            MediaStore.Audio.Playlists.Members.ALBUM,
            MediaStore.Audio.Playlists.Members.ARTIST_ID,
            MediaStore.Audio.Playlists.Members.ALBUM_ID,
            MediaStore.Audio.Playlists.Members.DURATION,
            MediaStore.Audio.Playlists.Members.DATA,
            MediaStore.Audio.Playlists.Members.DISPLAY_NAME
    };

    public interface TrackListCallback {
        void onTracksLoaded(ArrayList<MediaItem> arrayList);
        void onCursorAndTracksLoaded(Cursor cursor, ArrayList<MediaItem> arrayList);
    }

    public int defaultSortValue;
    public AbsListView listView5;
    public int browseMode;
    public int textSize;
    public AlbumArtCache albumArtLoader;
    public boolean isPlaylistMode;
    public String largeAlbumArtPrefKey;
    public Cursor trackCursor;
    public TrackListAdapter trackAdapter;
    public String artistId;
    public String artistFilter;
    public String albumFilter;
    public String artistName2;
    public String playlistName;
    public String genreId;
    public long playlistId;
    public long artistId2;
    public long albumId2;
    public long albumId;
    public String selectedPath;
    public String currentArtist;
    public long currentAlbumId;
    public String baseSelection;
    public String artistFilter2;
    public String albumFilter2;
    public int defaultSortKeyValue;
    public boolean dragDropEnabled = false;
    public boolean initialized = false;
    public boolean canPlayAll = false;
    public String emptyText = "";
    public final Runnable refreshTask = new Runnable() {
        public void run() {
            if (trackAdapter != null)
                loadTrackCursor(TrackBrowserActivity.this);
        }
    };

    /**
     * When content is true, the result arrives through onCursorLoaded, and the now-playing,
     * -10/-11/-12 and virtual-playlist branches return null because their cursor is built on a
     * background task. When content is false, every branch builds its cursor synchronously and
     * returns it.
     */
    public final Cursor getTrackCursor(TrackListAdapter.QueryHandler queryHandler,
            String search, boolean content) {

        // When no sort is set, tracks are ordered by title key.
        if (this.baseSelection == null)
            this.baseSelection = "title_key COLLATE UNICODE ASC";

        Cursor cursor = null;
        Uri contentUri = null;
        WhereClause where = new WhereClause();
        where.appendClause("title != ''");

        if(genreId != null) {
            long genreId = Long.valueOf(this.genreId);
            contentUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);

            MediaActions.appendFolderFilter(this, where);
            where.appendClause(MediaActions.getExtraFilter(this));
            appendSearchFilter(search, where);
            String clause = where.getClause();
            String[] args = where.getArgs();
            String sortOrder = this.baseSelection;

            cursor = queryHandler.query(contentUri, TRACK_PROJECTION,
                    clause, args, sortOrder, content);

        } else if (this.artistId != null) {
            where.appendClause(" AND artist_id=" + artistId);
            where.appendClause(" AND is_music=1");
            Logger.log("Query: Trackbrowser: getTrackCursor: where -> " + where.getClause());
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            appendSearchFilter(search, where);
            cursor = queryHandler.query(contentUri, TRACK_PROJECTION,
                    where.getClause(), where.getArgs(), this.baseSelection, content);
        } else if (this.artistFilter != null) {
            where.appendClause(" AND album_artist LIKE ?");
            where.addArg(artistName2);
            where.appendClause(" AND is_music=1");
            Logger.log("Query: Trackbrowser: getTrackCursor: where -> " + where.getClause());
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            appendSearchFilter(search, where);
            cursor = queryHandler.query(contentUri, TRACK_PROJECTION,
                    where.getClause(), where.getArgs(), this.baseSelection, content);
        } else if (this.albumFilter != null) {
            where.appendClause(" AND composer LIKE ?");
            where.addArg(artistName2);
            where.appendClause(" AND is_music=1");
            Logger.log("Query: Trackbrowser: getTrackCursor: where -> " + where.getClause());
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            appendSearchFilter(search, where);
            cursor = queryHandler.query(contentUri, TRACK_PROJECTION,
                    where.getClause(), where.getArgs(), this.baseSelection, content);
        } else if (this.playlistName != null) {
            // This flag is set here and cleared again below when the stored sort is not the
            // default. isDropEnabled needs it to be true, so drag-and-drop only works for
            // playlists in default order.
            this.initialized = true;
            // This branch needs MediaActions.service. If the service is null, no cursor is
            // built and nothing is delivered.
            if (this.playlistId == -4L) {
                if (MediaActions.service != null) {
                    if (!content) {
                        cursor = new NowPlayingCursor(this, MediaActions.service,
                                TRACK_PROJECTION_WITH_DATE);
                        // A synchronous load of an empty queue closes the activity instead of
                        // showing an empty list.
                        if (cursor.getCount() == 0)
                            this.finish();
                    } else {
                        BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback() {
                            public Cursor result;
                            @Override
                            public boolean doInBackground() {
                                result = new NowPlayingCursor(TrackBrowserActivity.this, MediaActions.service,
                                        getTrackProjection());
                                return true;
                            }
                            @Override
                            public void onPostExecute(boolean success) {
                                onCursorLoaded(this.result);
                            }
                        });
                    }
                }
            }
            else if (this.playlistId == -10L) {
                if (!content) {
                    cursor = createCursor(0, search);
                } else {
                    BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback() {
                        public Cursor result;
                        @Override
                        public boolean doInBackground() {
                            this.result = queryTracksInActivity(TrackBrowserActivity.this, 0, search);
                            return true;
                        }
                        @Override
                        public void onPostExecute(boolean success) {
                            onCursorLoaded(this.result);
                        }
                    });
                }
                contentUri = JMediaContentProvider.contentUri;
            } else if (this.playlistId == -11L) {
                if (!content) {
                    cursor = createCursor(1, search);
                } else {
                    BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback() {
                        public Cursor result;
                        @Override
                        public boolean doInBackground() {
                            this.result = queryTracksInActivity(TrackBrowserActivity.this, 1, search);
                            return true;
                        }
                        @Override
                        public void onPostExecute(boolean success) {
                            onCursorLoaded(this.result);
                        }
                    });
                }
                contentUri = JMediaContentProvider.contentUri;
            } else if (this.playlistId == -12L) {
                if (!content) {
                    cursor = createCursor(2, search);
                } else {
                    BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback() {
                        public Cursor result;
                        @Override
                        public boolean doInBackground() {
                            this.result = queryTracksInActivity(TrackBrowserActivity.this, 2, search);
                            return true;
                        }
                        @Override
                        public void onPostExecute(boolean success) {
                            onCursorLoaded(this.result);
                        }
                    });
                }
                contentUri = JMediaContentProvider.contentUri;
            } else if (this.playlistId == -3L) {
                where.appendClause(" AND is_podcast=1");
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                appendSearchFilter(search, where);
                cursor = queryHandler.query(contentUri, TRACK_PROJECTION, where.getClause(),
                        where.getArgs(), this.baseSelection, content);
            } else if (this.playlistId == -1L) {
                // Here the podcast clause is added after the search filter, unlike the -3 branch,
                // so the order of the arguments in where follows that sequence.
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                appendSearchFilter(search, where);
                where.appendClause(" AND " + MediaActions.getPodcastFilterClause(this));
                cursor = queryHandler.query(contentUri, TRACK_PROJECTION, where.getClause(),
                        where.getArgs(), this.baseSelection, content);
            } else {
                try {
                    if (!PlaylistIds.isVirtualPlaylist(this.playlistId)) {
                        contentUri = MediaStore.Audio.Playlists.Members.getContentUri("external", this.playlistId);
                        try {
                            appendSearchFilter(search, where);
                            if (this.baseSelection == null)
                                this.baseSelection = "play_order";
                            cursor = queryHandler.query(contentUri, PLAYLIST_PROJECTION, where.getClause(),
                                    where.getArgs(), this.baseSelection, content);
                            if (!this.isDefaultSortOrder())
                                this.initialized = false;
                            this.updateDropListener(true);
                        } catch (Exception ex) {}
                    } else {
                        appendSearchFilter(search, where);
                        if (!content) {
                            cursor = new PlaylistCursor(this, this.playlistId,
                                    TRACK_PROJECTION_WITH_DATE, this.baseSelection, search);
                        } else {
                            // This copy fixes the playlist id for the background task, so a later
                            // change to the field cannot change which playlist it loads.
                            final long playlistId = this.playlistId;
                            BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback() {
                                public Cursor result;
                                @Override
                                public boolean doInBackground() {
                                    this.result = new PlaylistCursor(
                                            TrackBrowserActivity.this,
                                            playlistId,
                                            getTrackProjection(),
                                            getFilterText(TrackBrowserActivity.this),
                                            search);
                                    return true;
                                }
                                @Override
                                public void onPostExecute(boolean success) {
                                    onCursorLoaded(this.result);
                                }
                            });
                        }
                        // Virtual playlists are read through PlaylistCursor, but this still
                        // records the Members URI for the same id, so setRingtoneFromUri at the
                        // end gets a non-null URI unless the lookup throws.
                        contentUri = null;
                        try {
                            contentUri = MediaStore.Audio.Playlists.Members.getContentUri("external", this.playlistId);
                            try {
                                if (!this.isDefaultSortOrder())
                                    this.initialized = false;
                                this.updateDropListener(true);
                            } catch (Exception ex) {}
                        } catch (Exception ex) {}
                    }
                } catch (Exception ex) {
                    // Any failure in the playlist branch leaves both cursor and URI null, so the
                    // caller sees a null cursor and nothing is delivered.
                    cursor = null;
                    contentUri = null;
                }
            }
        } else {
            String sortOrder = this.baseSelection;
            where.appendClause(" AND is_music=1");
            MediaActions.appendFolderFilter(this, where);
            where.appendClause(MediaActions.getExtraFilter(this));
            Logger.log("Query: Trackbrowser: getTrackCursor: where -> " + where.getClause());
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            appendSearchFilter(search, where);

            String clause = where.getClause();
            String[] args = where.getArgs();
            cursor = queryHandler.query(contentUri, TRACK_PROJECTION, clause, args, sortOrder, content);
        }
        // Only synchronous results reach this call, because the background branches leave cursor
        // null. Each load therefore calls onCursorLoaded once, not twice.
        if (cursor != null && content)
            this.onCursorLoaded(cursor);
        // contentUri stays null for the now-playing queue and when the playlist branch throws, so
        // this call must accept null.
        this.setRingtoneFromUri(contentUri);
        return cursor;
    }

    @Override
    public boolean applyBottomInset() {
        super.applyBottomInset();
        if (trackAdapter == null)
            return false;

        GridView gridView =
                !dragDropEnabled ? (GridView)listView5 : null;

        if (MediaActions.getLayoutType(browseMode) != 0) {
            int padding = this.albumArtLoader.defaultGridMargin;
            SharedPreferences sp = this.prefs;
            boolean smallMargin = sp.getBoolean("layout_style_grid_margin", false);
            if (smallMargin)
                padding = albumArtLoader.customGridMargin;

            // Example: a grid 1080 px wide with a margin of 8 has 1080 - 16 = 1064 px available
            // for columns.
            int width = gridView.getWidth() - padding * 2;
            int columnWidth = this.albumArtLoader.computeColumnWidth(width, padding);

            trackAdapter.setItemSize(columnWidth, false);

            gridView.setColumnWidth(columnWidth);
            gridView.setPadding(padding, getMultiSelectHeight() + padding, padding, getContentBottomOffset() + padding);
            gridView.setHorizontalSpacing(padding);
            // Rows leave extra room for labels. With a margin of 8 and a labelHeight of 40, the
            // spacing is 8 + 40 * 3 / 2 = 68.
            gridView.setVerticalSpacing(padding + albumArtLoader.labelHeight * 3 / 2);

            int availableWidth = listView5.getWidth();
            int availableHeight = listView5.getHeight();
            // Integer division sizes the art cache to the visible cells. Example: 1080 / 270 = 4
            // per row and 1600 / 270 = 5 rows, so the cache holds 20.
            int itemsPerRow = availableWidth / columnWidth;
            int rowCount = availableHeight / columnWidth;
            albumArtLoader.setCacheSize(itemsPerRow * rowCount);
        } else {
            int itemHeight = MediaActions.getItemHeight(this, browseMode, textSize);
            boolean grid = MediaActions.isGridMarginEnabled(this, browseMode);
            trackAdapter.setItemSize(itemHeight, grid);

            trackAdapter.setLayoutAndTextSize(browseMode, textSize);

            if (dragDropEnabled) {
                ((TouchInterceptor)listView5).setItemHeight(itemHeight);
                listView5.setPadding(0, getMultiSelectHeight() + 0, 0, getContentBottomOffset() + 0);
            } else if (gridView != null) {
                gridView.setPadding(0, getMultiSelectHeight() + 0, 0, getContentBottomOffset() + 0);
                gridView.setHorizontalSpacing(0);
                gridView.setVerticalSpacing(0);
            }

            int listHeight = listView5.getHeight();
            // In list mode one cache slot is kept per visible row. Example: 1600 / 160 = 10.
            int rowsAvailable = listHeight / itemHeight;
            albumArtLoader.setCacheSize(rowsAvailable);
        }
        return true;
    }

    public final void updateAdapter(boolean reload, boolean saveScroll, int id) {
        if (trackAdapter == null)
            return;
        if (reload)
            trackAdapter.reload();
        this.onLayoutChanged(saveScroll, id);
    }

    @Override
    public void loadPreferenceFlags(String[] control, boolean[] check, boolean[] warning) {
        super.loadPreferenceFlags(control, check, warning);
        if (!this.isEditable())
            return;

        // This fills the last slot, so the caller must size all three arrays with room for it.
        // getControlNames adds the matching name under the same isEditable check, which keeps
        // names and flags aligned.
        int newIndex = control.length - 1;

        control[newIndex] = largeAlbumArtPrefKey;
        check[newIndex] = this.prefs.getBoolean(this.largeAlbumArtPrefKey, true);
        warning[newIndex] = false;
    }

    public boolean handleMenuSelection(int checkedId, int itemId, long itemRef) {
        // The menu context must be prepared for this item before dispatch, because the handler
        // reads it.
        this.prepareContextMenu(itemId, itemRef);
        return this.onContextItemSelected2(checkedId);
    }

    @Override
    public List<CharSequence> getControlNames() {
        List<CharSequence> controls = super.getControlNames();
        if (!this.isEditable())
            return controls;
        // This must stay in step with loadPreferenceFlags, which fills the final array slot under
        // the same condition.
        controls.add(this.getString(R.string.show_large_albumart_title));
        return controls;
    }

    public final void loadCursorAsync(Cursor cursor, int mode, final TrackListCallback callback) {
        if (cursor == null)
            return;

        try {
            int count = cursor.getCount();
            // An empty cursor is closed here and the callback is never called. A null cursor also
            // returns without a callback, and exceptions are swallowed.
            if (count <= 0) {
                cursor.close();
                return;
            }

            ProgressTask task = new ProgressTask(this, this, count, mode, cursor, callback);
            task.execute(new String[0]);
        } catch (Exception e) {
        }
    }

    public final void refreshViewState() {
        initTopStatusBar();
        initMultiSelectToolbar();
        if (tabIconButton != null && hasActiveFilter())
            tabIconButton.setVisibility(View.VISIBLE);
    }

    public void onCursorLoaded(Cursor cursor) {
        if (this.trackAdapter == null)
            return;
        this.trackAdapter.onCursorChanged(cursor);

        if (this.trackCursor == null) {
            this.closeContextMenu();
            // When there is no track cursor yet, this retries after one second. refreshTask
            // reloads only if the adapter still exists, so the retry stops once the adapter is
            // gone.
            this.listView5.postDelayed(refreshTask, 1000L);
            return;
        }

        this.updateTitle();

        try {
            if (!this.canPlayAll) {
                int count = this.trackCursor.getCount();
                // The warning is considered only for the plain library or genre views: no artist,
                // album-artist or composer filter, and not a playlist unless a genre is set.
                if (count == 0 && this.artistId == null && this.artistFilter == null &&
                        this.albumFilter == null && (this.genreId != null || this.playlistName == null)) {
                    WhereClause where = new WhereClause();
                    MediaActions.appendFolderFilter(this, where);
                    String clause = where.getClause();
                    // The dialog appears only when a library filter clause exists, no empty text
                    // is set, and the root_music_folder preference is non-empty. Together these
                    // point to the folder setting as the likely reason the list is empty.
                    if (!TextUtils.isEmpty(clause) && TextUtils.isEmpty(this.emptyText)) {
                        String folder = MediaActions.getStringPref(this, "root_music_folder", "");
                        if (!TextUtils.isEmpty(folder)) {
                            String message = String.format(this.getString(R.string.root_music_folder_warning), folder);
                            new AlertDialog.Builder(this).setTitle(
                                    this.getString(R.string.confirm)).setMessage(message)
                                    .setPositiveButton(this.getString(R.string.ok), null).show();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        this.getIntent().getIntExtra("tabname", -1);
    }

    @Override
    public void onLayoutChanged(boolean isSizeChanged, int newIndex) {
        // isConnected is cleared at the end on every path, so a connect event triggers at most one
        // scroll.
        if (this.isConnected || isSizeChanged || newIndex >= 0) {
            MediaItem currentItem = MediaActions.getCurrentItem();
            if (currentItem != null && currentItem.isValid() &&
                    this.trackAdapter != null && this.trackAdapter.getItemCount() > 0) {
                if (newIndex < 0) {
                    long playlistId = this.playlistId;
                    try {
                        // Only the now-playing queue (-4) and the -99 id get a real target. The
                        // queue uses the service position, -99 looks up the current item in the
                        // adapter, and every other list gets -1.
                        if (playlistId == -4L) {
                            newIndex = this.boundService.getQueuePosition();
                        } else if (playlistId != -99L) {
                            newIndex = -1;
                        } else {
                            newIndex = this.trackAdapter.indexOf(currentItem);
                        }
                    } catch (Exception ex) {
                        newIndex = -1;
                    }
                }
                this.scrollToPosition(this.trackAdapter, newIndex);
            }
        }

        this.isConnected = false;
    }

    public final void setupListView() {
        this.listView5 = (AbsListView)this.findViewById(R.id.list);
        // In non-drag mode the list view must be a GridView. Grid style 0 uses a single column to
        // act as a list.
        if (!this.dragDropEnabled) {
            if (MediaActions.getLayoutType(browseMode) == 0) {
                ((GridView)listView5).setNumColumns(1);
            } else {
                ((GridView)listView5).setNumColumns(GridView.AUTO_FIT);
            }
        }
        // In drag mode the same view must be both a TouchInterceptor and a ListView, because both
        // casts below must hold.
        if (this.dragDropEnabled) {
            this.updateDropListener(true);
            ((TouchInterceptor)this.listView5).setRemoveMode(-1);
            ((ListView)this.listView5).setDivider(null);
        } else {
            this.listView5.setTextFilterEnabled(true);
        }

        if (FeatureFlags.isAlbumInfoHeaderEnabled()) {
            if (this.isEditable()) {
                // Playlists get header type 2 and all other views get header type 1.
                int headerType = this.isPlaylistMode ? 2 : 1;
                this.updateHeaderView(this.listView5, headerType, true);
            }
        }
        this.listView5.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> av, final View view, final int position, long trackId) {
                    try {
                        // The checks run in order and each one consumes the tap. Clearing an
                        // active filter comes first, then an empty list, then toggling selection
                        // mode, then a double tap.
                        if (TrackBrowserActivity.this.clearListFilter())
                            return;
                        if (TrackBrowserActivity.getCurrentCursor(TrackBrowserActivity.this).getCount() == 0)
                            return;
                        if (trackAdapter != null && trackAdapter.isSelectionMode()) {
                            trackAdapter.toggleSelection(position);
                            return;
                        }
                        if (TrackBrowserActivity.this.isDoubleTap(position))
                            return;
                        // In the now-playing list, a tap removes the item at that position. Items
                        // reported in the queue are removed on a background task, and other items
                        // are removed on this thread.
                        if (!(getCurrentCursor(TrackBrowserActivity.this) instanceof NowPlayingCursor)) {
                            TrackBrowserActivity.applyListMode(TrackBrowserActivity.this, position);
                        } else {
                            MediaPlaybackService service = MediaActions.service;
                            if (service != null) {
                                if (service.isInQueue(position)) {
                                    BackgroundTask.execute(
                                            TrackBrowserActivity.this, false, new BackgroundTask.TaskCallback() {
                                                @Override
                                                public boolean doInBackground() {
                                                    MediaActions.service.removeItem(position);
                                                    return true;
                                                }
                                                @Override
                                                public void onPostExecute(boolean s) {
                                                    TrackBrowserActivity.this.refreshLayout();
                                                    TrackBrowserActivity.getTrackListView(TrackBrowserActivity.this).invalidateViews();
                                                    TrackBrowserActivity.applyAlbumArt(TrackBrowserActivity.this, false, null);
                                                    // The refresh steps run only after removal, so the
                                                    // list, the art and the now-playing index reflect
                                                    // the shortened queue.
                                                    TrackBrowserActivity.setNowPlayingId(TrackBrowserActivity.this, position);
                                                }
                                            });
                                } else {
                                    MediaActions.service.removeItem(position);
                                    TrackBrowserActivity.this.refreshLayout();
                                    TrackBrowserActivity.getTrackListView(TrackBrowserActivity.this).invalidateViews();
                                    TrackBrowserActivity.applyAlbumArt(TrackBrowserActivity.this, false, null);
                                    TrackBrowserActivity.setNowPlayingId(TrackBrowserActivity.this, position);
                                }
                            }
                        }
                    }
                    catch (Exception ex) { }
                }
            });
        super.setListView(this.listView5, true);
    }

    public void updateDropListener(boolean isUpdateList) {
        try {
            if (this.listView5 instanceof TouchInterceptor) {
                // The drop listener is set only when drag-and-drop is enabled, the caller asks for
                // it, and no saved state is pending. In every other case it is cleared.
                if (this.isDropEnabled() && isUpdateList && !this.hasSavedState())
                    ((TouchInterceptor)this.listView5).setDropListener(this.dragListener);
                else
                    ((TouchInterceptor)this.listView5).setDropListener(null);
            }
        } catch (Exception ex) {}
    }

    public final boolean isAlbumGroup() {
        // A group id counts only inside a playlist view, meaning when playlistName is set.
        return this.playlistName != null && PlaylistIds.isUserPlaylist(this.playlistId);
    }

    @Override
    public void toggleMultiSelect() {
        super.toggleMultiSelect();
        try {
            // This only switches the adapter into multi-select mode. Turning it off is left to the
            // superclass.
            if (this.isMultiSelectVisible())
                this.trackAdapter.setMultiSelectMode(true);
        }
        catch (Exception ex) {}
    }

    public final boolean isDefaultSortOrder() {
        SharedPreferences sp = this.prefs;
        int key = sp.getInt(
                this.artistFilter2, this.defaultSortKeyValue);
        SharedPreferences sp2 = this.prefs;
        int value = sp2.getInt(
                this.albumFilter2, this.defaultSortValue);
        // Only the stored pair 10 and 0 counts as default. The two preferences are read under the
        // keys held in artistFilter2 and albumFilter2, falling back to the default fields.
        return key == 10 && value == 0;
    }

    public final boolean isDropEnabled() {
        if (!this.dragDropEnabled)
            return false;
        // This requires both drag mode and the initialized flag set by the playlist branch of
        // getTrackCursor.
        return this.initialized;
    }

    public final boolean isValidTrack(String title, long albumId) {
        // This returns true for an unknown-path title, or for a non-empty title whose album id is
        // zero or negative.
        if (FileUtils.isUnknownPath(title))
            return true;
        if (albumId <= 0L && !TextUtils.isEmpty(title))
            return true;
        return false;
    }

    @Override
    public String[] createContextMenuItems(Menu menu, int folderNum, int position, long menuResId) {
        // Per-item context fields are reset before each menu is built, so values from an earlier
        // menu cannot carry over. On failure, no menu items are returned.
        this.artistId2 = -1L;
        this.albumId2 = -1L;
        this.albumId = -1L;
        this.selectedPath = "";
        this.currentArtist = "";
        try {
            return this.buildContextMenu(menu, position, menuResId);
        }
        catch (Exception ex) {
            return null;
        }
    }

    public final boolean isPlaylistGroup() {
        return this.playlistName != null && PlaylistIds.isVirtualPlaylist(this.playlistId);
    }
}
