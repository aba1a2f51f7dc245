package com.selneria.jetaudio;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import com.selneria.jetaudio.ui_component.TouchInterceptor;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import java.util.List;
import unnamed.PlaylistUtils;
import unnamed.TextHelper;
import unnamed.PlaylistIds;
import unnamed.MediaItem;
import unnamed.AlbumArtCache;
import unnamed.BackgroundTask;
import unnamed.PlaylistInfoDialog;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.AddToPlaylistDialog;
import unnamed.NowPlayingCursor;
import unnamed.FeatureFlags;

/**
 * Lists the tracks of a filter or playlist. Ids -4 (now playing), -10 (recently played), -11 (most
 * played) and -12 (favorites) change which menus, sort options and removal paths apply.
 */
public class TrackBrowserActivity extends Browser_Base implements View.OnCreateContextMenuListener {

    public int defaultSortValue;
    public int defaultSortKeyValue;

    public Cursor trackCursor;

    public TrackListAdapter trackAdapter;
    public boolean contentChanged2 = false;
    public boolean dragDropEnabled = false;

    public String artistFilter2;
    public String albumFilter2;
    public String playlistName;

    public long playlistId;
    public String SORT_CLAUSE;
    public long albumId;

    public int selectedPosition;
    public String selectedPath;

    public Bitmap albumArtBitmap = null;

    public AbsListView listView5;

    public ArrayList<MediaItem> playAllTracks;
    public AlbumArtCache albumArtLoader;

    /**
     * Last sort key read from preferences when the sort dialog opened.
     */
    public int currentSortOrder = 0;
    /**
     * Index in the sort dialog of the row matching currentSortOrder.
     */
    public int highlightPosition = 0;

    /**
     * Last filter applied by onFilterTextChanged, used to skip reloads with the same filter.
     */
    public String emptyText = "";

    public boolean adapterDetached = false;

    public final Runnable refreshTask = new Runnable() {
                @Override
                public void run() {
                   if(getTrackAdapter(TrackBrowserActivity.this)!=null) {
                       loadTrackCursor(TrackBrowserActivity.this);
                   }
                }
    };

    /**
     * Callbacks for track loading: one gets only the items, the other also gets the cursor they
     * came from.
     */
    public interface TrackListListener {
        void onItemsLoaded(ArrayList<MediaItem> items);

        void onCursorLoaded(Cursor cursor, ArrayList<MediaItem> items);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfoIn) {
        super.onCreateContextMenu(menu, view, menuInfoIn);

        // When context actions are enabled, no context menu is built.
        if (contextActionsEnabled) return;

        // Any failure here, such as menuInfo not being adapter info, leaves the menu without a
        // header or items instead of crashing. titleNames must hold at least two entries.
        try {
            AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
            String[] titleNames = createContextMenuItems(menu, view.getId(), mi.position, mi.id);
            if (titleNames != null) {
                menu.setHeaderTitle(TextHelper.join(titleNames[0], titleNames[1]));
                populateOptionsMenu(menu);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        addMenuItems(menu, true);

        if(!isActionBarReady()) {
            menu.add(0, 32, 0, R.string.multi_select)
                    .setIcon(getTabDrawable(R.drawable.ic_menu_multi_select));
        }

        if (isEditable()) {
            menu.add(0, 58, 0, R.string.insertToNowPlayingPlaylist_contextmenu)
                    .setIcon(getTabDrawable(R.drawable.ic_menu_play_next));

            menu.add(0, 28, 0, R.string.addToNowPlayingPlaylist_contextmenu)
                    .setIcon(getTabDrawable(R.drawable.ic_menu_add_to_list));
        }

        // Play all and shuffle all are never offered for the now-playing list (-4).
        if(playlistId != -4L) {
            menu.add(0, 61, 0, R.string.play_all)
                    .setIcon(getTabDrawable(R.drawable.ic_menu_play));

            menu.add(0, 60, 0, R.string.shuffle_all)
                    .setIcon(getTabDrawable(R.drawable.ic_menu_shuffle));
        }

        if (isEditable()) {
            menu.add(0, 1, 0, R.string.add_to_playlist)
                    .setIcon(getTabDrawable(R.drawable.ic_menu_add_playlist));
        }

        if(canSortCurrentList()) {
            menu.add(1, 33, 0, R.string.SortMenuTitle)
                    .setIcon(getTabDrawable(R.drawable.ic_menu_sort));
        }

        menu.add(1, 63, 0, getString(R.string.find) + "...")
                .setIcon(getTabDrawable(R.drawable.ic_menu_search));

        menu.add(1, 37, 0, R.string.goto_current_song);

        if(playlistName!=null) {
            menu.add(2, 85, 0, R.string.save_as_playlist)
                    .setIcon(getTabDrawable(R.drawable.ic_menu_empty));

            if(dragDropEnabled || isAlbumGroup()) {
                menu.add(2, 86, 0, R.string.clear_playlist)
                        .setIcon(getTabDrawable(R.drawable.ic_menu_cancel));
            }

            if(FeatureFlags.isPlaylistFileSupported() && PlaylistIds.isMediaStorePlaylist(playlistId)) {
                menu.add(2, 87, 0, R.string.playlist_export)
                        .setIcon((getTabDrawable(R.drawable.ic_menu_empty)));
            }
            if (FeatureFlags.isPlaylistFileSupported() && (PlaylistIds.isMediaStorePlaylist(playlistId) ||
                                     (PlaylistIds.isFilePlaylist(playlistId)) || (playlistId == -4L))) {
                menu.add(2, 88, 0, R.string.playlist_import)
                        .setIcon(getTabDrawable(R.drawable.ic_menu_empty));
            }
        }

        addMenuItems(menu, false);

        // This runs after the second addMenuItems call, so items 15, 32, 14 and 29 are removed
        // from the now-playing menu whichever call added them.
        if (playlistId == -4L) {
            menu.removeItem(15);
            menu.removeItem(32);
            menu.removeItem(14);
            menu.removeItem(29);
        }
        return true;

    }

    @Override
    public void onDestroy() {
        Logger.log("TrackBrowser : onDestroy");
        if (listView5 != null) {
            // Drop a pending refreshTask, posted with a delay by onSettingsChanged2, so it cannot
            // reload after the activity is gone.
            listView5.removeCallbacks(refreshTask);
            if (dragDropEnabled) {
                ((TouchInterceptor) listView5).setDropListener(null);
                ((TouchInterceptor) listView5).setRemoveListener(null);
            }
        }

        if (playlistId==-4L) {
            Logger.unregisterReceiver(this, nowPlayingReceiver);
        } else {
            Logger.unregisterReceiver(this, trackListReceiver);
        }

        // Skipped when the adapter has already been detached, so its cursor is not reset a second
        // time.
        if (!adapterDetached && trackAdapter != null) {
            trackAdapter.setTrackCursor(null);
        }

        if (listView5 != null) {
            setListAdapter(null);
        }

        trackAdapter = null;
        playbackService = null;

        hideMultiSelect();
        super.onDestroy();
        // The art cache is released only after super.onDestroy() returns.
        albumArtLoader.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(super.onOptionsItemSelected(item)) {
            return true;
        }

        boolean handled = true;
        int id = item.getItemId();

        switch (id) {
            case 33:
                onSortClicked();
                break;

            case 85:
                try {
                    ArrayList<MediaItem> items = MediaActions.getPlaylistItems(this, playlistId, false);
                    if (items!=null && items.size()>0) {
                        new PlaylistInfoDialog(this, items, null).show();
                    }
                } catch (Exception ex) {
                }
                break;

            case 86:
                // Each special list leaves the case early. Only ordinary playlists reach
                // clearPlaylist, and any failure there is swallowed.
                if (playlistName!=null) {
                    if (playlistId == -4L) {
                      MediaActions.clearNowPlaying(this);
                      break;
                    }

                    if (playlistId==-10L) {
                       refreshSpecialPlaylist(0);
                       break;
                    }

                    if (playlistId==-11L) {
                        refreshSpecialPlaylist(1);
                        break;
                    }

                    // As in removal, only the favorites list broadcasts a playlist change after a
                    // clear.
                    if (playlistId==-12L) {
                        refreshSpecialPlaylist(2);
                        MediaActions.notifyPlaylistChanged(this);
                        break;
                    }

                    try {
                        MediaActions.clearPlaylist(this, playlistId, true);
                    } catch (Exception ex) {
                    }
                }
                break;

            case 87:
                try {
                    String playlistName2 = "";
                    // Built-in lists get their title from resources, and others look their name
                    // up. Nothing is exported for -99.
                    if (playlistId == -4L) {
                        playlistName2 = this.getString(R.string.nowplaying_title);
                    }
                    else if (playlistId == -10L) {
                        playlistName2 = this.getString(R.string.recently_played);
                    }
                    else if (playlistId == -11L) {
                        playlistName2 = this.getString(R.string.most_played);
                    }
                    else if (playlistId == -12L) {
                        playlistName2 = this.getString(R.string.favorites);
                    }
                    else if (playlistId == -3L) {
                        playlistName2 = this.getString(R.string.podcasts_title);
                    }
                    else if (playlistId == -1L) {
                        playlistName2 = this.getString(R.string.recentlyadded_title);
                    }
                    else {
                        playlistName2 = MediaActions.getPlaylistName(this, playlistId);
                    }

                    if (playlistId != -99L) {
                        exportPlaylist(playlistId, playlistName2);
                    }
                } catch (Exception ex) {
                }
                break;

            case 88:
                try {
                    String playlistName2 = "";
                    // Only the now-playing list (-4) has a fixed title on import. Every other id
                    // looks its name up.
                    if (playlistId == -4L) {
                        playlistName2 = this.getString(R.string.nowplaying_title);
                    }
                    else {
                        playlistName2 = MediaActions.getPlaylistName(this, playlistId);
                    }

                    if (playlistId != -99L) {
                        showPlaylistImport(playlistId, playlistName2);
                    }
                } catch (Exception ex) {
                }
                break;

            case 37: {
                try {
                    if(playbackService!=null && trackAdapter!=null) {
                        if(playbackService.hasCurrentTrack()) {
                            // Point the adapter at the service's current track before updating, so
                            // the update can move to it.
                            TrackListAdapter.setCurrentTrack(trackAdapter, playbackService.getCurrentItem());
                        }
                    }
                    updateAdapter(true, true, -1);
                } catch (Exception ex) {
                }
            }
            break;

            case 1: {
                // Every track in the current cursor is offered to the playlist dialog. Nothing is
                // shown when it is empty.
                ArrayList<MediaItem> items = MediaActions.tracksFromCursor(trackCursor);
                if(!ListUtils.isEmpty(items)) {
                    new AddToPlaylistDialog(this, items, playlistName, null, true).show();
                }
            }
            break;

            case 63:
                showFindDialog();
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        Logger.log("TrackBrowser : onPause");
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean more = super.onPrepareOptionsMenu(menu);

        // For the now-playing list, play all, shuffle all and search are removed each time the
        // menu is prepared.
        if(playlistId == -4L) {
            menu.removeItem(61);
            menu.removeItem(60);

            menu.removeItem(R.id.action_search);
        }
        return more;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Background art is reapplied only when returning from a pause, and the flag is then
        // cleared.
        if (isPaused2) {
           applyBackgroundArt(false, albumArtBitmap);

        }
        isPaused2 = false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The sort clause is rebuilt on every start so sort preferences changed while stopped take
        // effect.
        rebuildSortClause();
        // The download receiver is not registered for list id -99.
        if (playlistId != -99L) {
            registerDownloadReceiver2();
        }
    }

    @Override
    public void onStop() {
        Logger.log("TrackBrowser : onStop");
        super.onStop();
        hideMultiSelect();
        releaseDownloadReceiver();
    }

    @Override
    public void onSortClicked() {
        hideMultiSelect();

        // The sort key preference is read under the key held in artistFilter2, with
        // defaultSortKeyValue when nothing is stored.
        currentSortOrder = prefs.getInt(artistFilter2, defaultSortKeyValue);

        String titleLabel = getString(R.string.CursorTitleSortOrderContextMenu);
        String artistLabel = getString(R.string.CursorArtistSortOrderContextMenu);
        String albumLabel = getString(R.string.CursorAlbumSortOrderContextMenu);
        String yearLabel = getString(R.string.AlbumBrowserSortOrderYearContextMenu);

        List<String> labels = new ArrayList<String>();
        // keys must stay parallel to labels: whichButton indexes keys by the label's position. Key
        // 4 is never offered, so the list index and the key differ from the fifth entry on.
        final List<Integer> keys = new ArrayList<Integer>();
        labels.add(titleLabel);
        labels.add(artistLabel + " / " + titleLabel);
        labels.add(artistLabel + " / " + albumLabel);
        labels.add(albumLabel);
        labels.add(getResources().getString(R.string.CursorDurationSortOrderContextMenu)); // sorted by duration

        labels.add(getResources().getString(R.string.CursorDateModifiedSortOrderContextMenu)); // sorted by when modified
        labels.add(getResources().getString(R.string.CursorDateAddedSortOrderContextMenu)); // sorted by date added

        labels.add(artistLabel + " / " + yearLabel);
        labels.add(yearLabel);

        keys.add(0);
        keys.add(1);
        keys.add(2);
        keys.add(3);
        keys.add(5);
        keys.add(6);
        keys.add(7);
        keys.add(8);
        keys.add(9);

        if(playlistName!=null) {
            // trackCursor must be non-null here whenever playlistName is set. Only one extra entry
            // is ever added, chosen in this order.
            if (trackCursor.getColumnIndex("play_order") >= 0) {
                labels.add(getResources().getString(R.string.CursorAddedOrderSortOrderContextMenu));
                keys.add(10);
            } else if (PlaylistIds.isFilePlaylist(playlistId)) {
                labels.add(getResources().getString(R.string.CursorAddedOrderSortOrderContextMenu));
                keys.add(10);
            }
            else if (playlistId == -10L) {
                labels.add(getResources().getString(R.string.CursorDatePlayedSortOrderContextMenu));
                // The -10 and -12 lists both use key -1 for their extra entry, so a stored -1
                // highlights that entry on either list.
                keys.add(-1);
            }

            else if(playlistId == -12L) {
                labels.add(getResources().getString(R.string.CursorAddedOrderSortOrderContextMenu));
                keys.add(-1);
            }
        }

        // for highlight
        highlightPosition = 0;
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i) == currentSortOrder) {
                highlightPosition = i;
                break;
            }
        }

        CharSequence[] items = (CharSequence[])labels.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.SortSubMenuTitle)
                .setNegativeButton(R.string.descending,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                MediaActions.putIntPreference(TrackBrowserActivity.this, getArtistFilter(TrackBrowserActivity.this), getListOffset(TrackBrowserActivity.this));
                                // Direction is stored as 1 for descending and 0 for ascending. The
                                // check below relies on the same values.
                                MediaActions.putIntPreference(TrackBrowserActivity.this, getAlbumFilter(TrackBrowserActivity.this), 1);
                                reloadTracks(TrackBrowserActivity.this);
                                isPaused = true;
                                loadTrackCursor(TrackBrowserActivity.this);
                                refreshNowPlayingView(TrackBrowserActivity.this);

                            }
                        })
                .setPositiveButton(R.string.ascending,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                MediaActions.putIntPreference(TrackBrowserActivity.this, getArtistFilter(TrackBrowserActivity.this), getListOffset(TrackBrowserActivity.this));
                                MediaActions.putIntPreference(TrackBrowserActivity.this, getAlbumFilter(TrackBrowserActivity.this), 0);

                                reloadTracks(TrackBrowserActivity.this);
                                isPaused = true;

                                loadTrackCursor(TrackBrowserActivity.this);
                                refreshNowPlayingView(TrackBrowserActivity.this);
                            }
                        })
                .setSingleChoiceItems(items, highlightPosition,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // Picking a row only stores its key. The sort is applied only when
                                // the ascending or descending button is pressed.
                                setListOffset(TrackBrowserActivity.this, keys.get(whichButton));
                            }
                        });

        AlertDialog dlg = builder.create();
        dlg.show();

        // mark the button of the stored sort direction
        if (prefs.getInt(albumFilter2, defaultSortValue) == 0) {
            Button btn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            btn.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        } else {
            Button btn = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
            btn.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);

        }
    }

    public final void removeFromPlaylist(Cursor cursor, long palylistId, int position) {
        try {
            MediaActions.markPlaylistModified(this, palylistId);
            // The _id read here is the row id in the playlist members table. It is appended to the
            // members URI to delete just that row. This moves the given cursor as a side effect.
            int column = cursor.getColumnIndexOrThrow("_id");
            cursor.moveToPosition(position);

            long id = cursor.getLong(column);

            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", palylistId);

            Uri uri2 = ContentUris.withAppendedId(uri, id);
            getContentResolver().delete(uri2, null, null);

            // Some platform levels need an explicit change notice on the members URI for observers
            // to see the deletion.
            if(FeatureFlags.shouldNotifyPlaylistChanges()) {
                getContentResolver().notifyChange(uri, null);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onSettingsChanged2(boolean succeed) {
        super.onSettingsChanged2(succeed);
        Logger.log("ArtistBrowser: permission granted: " + succeed);
        if (succeed) {
            // The reload is delayed by one second after permission is granted. onDestroy removes
            // it if it is still pending.
            final long delay = 1000;
            listView5.postDelayed(refreshTask, delay);
        }
    }

    public final void removeMultipleFromPlaylist(Cursor cursor, long palylistId, int[] positions) {
        try {
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", palylistId);

            int column = cursor.getColumnIndexOrThrow("_id");
            long[] selection = new long[positions.length];

            for (int i=0; i<positions.length; i++) {
                cursor.moveToPosition(positions[i]);
                selection[i] = cursor.getLong(column);
            }

            // All selected rows are deleted with a single IN clause instead of one delete per row.
            // Every position must be valid in this cursor.
            String where = MediaActions.buildInClause("_id", selection);
            getContentResolver().delete(uri, where, null);

            if(FeatureFlags.shouldNotifyPlaylistChanges()) {
                getContentResolver().notifyChange(uri, null);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onExtraMenuItem(int id) {

         boolean handled = true;
         switch (id) {
            case 1:
                // Ids 1, 28 and 58 run the same playback action with different mode values. Ids 60
                // and 61 differ only in the shuffle flag.
                runPlaybackAction(-1, false,false,false, 4);
                break;

            case 28:
                runPlaybackAction(-1, false,false,false, 3);
                break;

            case 58:
                runPlaybackAction(-1, false,false,false, 2);
                break;

            case 60:
                if(FeatureFlags.askBeforePlay()) {
                    launchTrackAction(-1, false, true);
                 } else {
                    queueItems(-1, false,true, true);
                }
                break;

            case 61:
                if(FeatureFlags.askBeforePlay()) {
                    launchTrackAction(-1, false, false);
                 } else {
                    queueItems(-1, false,false, true);
                }
                break;

            default:
                handled = false;
                break;
         }

         return handled;
    }

    public final void rebuildSortClause() {
        // Builds SORT_CLAUSE from the stored key and direction, falling back to the two defaults.
        SORT_CLAUSE = getSortClauseFromPrefs(this, artistFilter2, defaultSortKeyValue, albumFilter2, defaultSortValue);
    }
    
    public final void addSelectedToSpecialList(int listId, Cursor cursor, int[] positions) {
        try {
            MediaItem[] selection = getSelectedTracks(cursor, positions);
            if(selection==null || selection.length==0) {
                return;
            }

            // Nothing is sent when the selection is null or empty, and failures are swallowed.
            MediaActions.updateSpecialList(this, listId, selection);
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onFilterTextChanged(String filter) {

        super.onFilterTextChanged(filter);
        Logger.log("Query: Filter: (" + filter + ")");

        try {
            // Reload only when the filter differs from the last one applied. The stored filter is
            // updated before the reload.
            if (!TextHelper.equalsText(filter, emptyText)) {
                emptyText = filter;
                refreshCursor();
                if (hasSavedState()) {
                    scrollToTop(trackAdapter);
                }
            }
        } catch (Exception ex) {
        }

        // Always reports the selection as not consumed, even after reloading.
        return false;
    }

    public final void removeTrackAt(int position, boolean ui) {

        if(position<0) {
            return;
        }

        if(playlistName==null || playlistId==-99L) {
            return;
        }

        trackCursor.getCount();
        listView5.getSelectedItemPosition();
        hideMultiSelect();

        if (trackCursor instanceof NowPlayingCursor) {
           if(FeatureFlags.isAsyncQueueRemoval()) {
                Logger.log("SMB: remove track ASYNC");

                contentChanged2 = true;
                MediaActions.markPlaylistModified(this, -4L);
                int[] selected = new int[1];
                selected[0] = position;
                // Read the play state before removing from the cursor, so the background refresh
                // gets the state from before the removal.
                final boolean wasPlaying = playbackService.isPlaying();
                boolean changed = ((NowPlayingCursor) trackCursor).removeItems(selected, false);
                // Notify the adapter at once so the list updates before the service queue refresh
                // finishes off the UI thread.
                trackAdapter.notifyDataSetChanged();
                if (changed) {
                    BackgroundTask.execute(this, false, new BackgroundTask.TaskCallback() {
                        @Override
                        public boolean doInBackground() {
                            playbackService.refreshQueue(wasPlaying);
                            return true;
                        }

                        @Override
                        public void onPostExecute(boolean succeed) {
                        }
                    });
                }
            } else {
                Logger.log("SMB: remove track SYNC: ORG");
                try {
                    MediaPlaybackService service = MediaActions.service;
                    // Only removing a row other than the service's current queue position marks
                    // the content as changed. If the check throws, it is treated as changed.
                    if (service != null && position != service.getQueuePosition()) {
                       contentChanged2 = true;
                     }
                } catch(Exception ex) {
                   contentChanged2 = true;
                }

                MediaActions.markPlaylistModified(this, -4L);

                // Convert the adapter position into a child index of the visible rows; for
                // example, position 12 with the first visible row at 10 gives child 2. getChildAt
                // returns null when the row is off screen, so both visibility changes below are
                // guarded.
                int visiblePos = position - listView5.getFirstVisiblePosition();
                View toView = listView5.getChildAt(visiblePos);
                if (toView != null) {
                   toView.setVisibility(View.GONE);
                   listView5.invalidateViews();
                }
                ((NowPlayingCursor) trackCursor).removeItem(position, true);
                // Row views are recycled by the list, so the row hidden above must be made visible
                // again or a later item drawn into it would stay invisible.
                if (toView != null) {
                   toView.setVisibility(View.VISIBLE);
                }
                listView5.invalidateViews();
            }

        } else if (PlaylistIds.isItemBasedPlaylist(playlistId)) {
            // Item-based lists remove by the stored albumId and selectedPath, not by position, so
            // those fields must describe the track being removed.
            MediaActions.removeFromPlaylist(this, playlistId, new MediaItem[] {new MediaItem(albumId, selectedPath, null)});
            postContentChanged(0);
        } else {
            try {
                long id = playlistId;
                if (PlaylistIds.isFilePlaylist(id)) {
                    PlaylistUtils.removeItem(this, id, position, true);
                    postContentChanged(0);
                } else {
                    removeFromPlaylist(trackCursor, id, position);
                    postContentChanged(0);
                }

                MediaActions.notifyPlaylistChanged(this);
            } catch (Exception ex) {
            }
        }
    }

    public final void removeSelectedTracks() {

        if(playlistName==null || playlistId==-99L) {
            return;
        }

        int[] selected = trackAdapter.getSelectedPositions();
        if(selected==null || selected.length<=0) {
            return;
        }

        // A single selection goes through removeTrackAt, which also handles the now-playing sync
        // path and the item-based lists.
        if(selected.length==1) {
           removeTrackAt(selected[0], false);
        } else {
            try {
                contentChanged2 = true;
                if (trackCursor instanceof NowPlayingCursor) {
                    if(FeatureFlags.isAsyncQueueRemoval()) {
                        contentChanged2 = true;
                        MediaActions.markPlaylistModified(this, -4L);
                        final boolean wasPlaying = playbackService.isPlaying();
                        boolean changed = ((NowPlayingCursor) trackCursor).removeItems(selected, false);
                        trackAdapter.notifyDataSetChanged();
                        if (changed) {
                            BackgroundTask.execute(this, false, new BackgroundTask.TaskCallback() {
                                @Override
                                public boolean doInBackground() {
                                    playbackService.refreshQueue(wasPlaying);
                                    return true;
                                }

                                @Override
                                public void onPostExecute(boolean succeed) {
                                }
                            });
                        }
                    } else {
                        MediaActions.markPlaylistModified(this, -4L);
                        ((NowPlayingCursor) trackCursor).removeItems(selected, true);
                    }
                } else {
                    long id = playlistId;
                    // The special lists -10, -11 and -12 go through updateSpecialList with list
                    // indices 0, 1 and 2. These are the same indices refreshSpecialPlaylist gets
                    // when they are cleared. Only the favorites list (-12) also broadcasts a
                    // playlist change.
                    if(id == -10L) {
                        addSelectedToSpecialList(0, trackCursor, selected);
                        postContentChanged(0);

                    } else if (id == -11L) {
                        addSelectedToSpecialList(1, trackCursor, selected);
                        postContentChanged(0);

                    }  else if (id == -12L) {
                        addSelectedToSpecialList(2, trackCursor, selected);
                        postContentChanged(0);
                        MediaActions.notifyPlaylistChanged(this);
                    } else {
                        if (PlaylistIds.isFilePlaylist(id)) {
                            PlaylistUtils.removeItems(this, id, selected, true);
                        } else {
                            removeMultipleFromPlaylist(trackCursor, id, selected);
                        }
                        postContentChanged(0);
                        MediaActions.notifyPlaylistChanged(this);
                    }
                }

            } catch (Exception ex) {
            }
        }

        hideMultiSelect();
    }

    /**
     * Without drag and drop, every list except most played (-11) and now playing (-4) can be
     * sorted. With drag and drop, file playlists are always sortable and the four built-in lists
     * never are.
     */
    public final boolean canSortCurrentList() {
          if (!dragDropEnabled) {
              if(playlistId == -10L || playlistId == -12L) {
                  return true;
              } else {
                  boolean cansort = playlistId != -11L && playlistId != -4L;
                  return cansort;
              }
            }

          if(PlaylistIds.isFilePlaylist(playlistId)) {
              return true;
          } else {

              return (playlistId != -4L && playlistId != -10L
                        && playlistId != -11L && playlistId != -12L);
          }
     }

    public final void resetPlayAllInfo() {
        Logger.log("PL: reset play all info");
        playAllTracks = null;
    }
}
