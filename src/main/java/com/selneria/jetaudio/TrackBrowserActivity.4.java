package com.selneria.jetaudio;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.Toast;
import com.selneria.jetaudio.ui_component.TouchInterceptor;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import java.util.List;
import unnamed.AddToPlaylistDialog;
import unnamed.AlbumArtCache;
import unnamed.FeatureFlags;
import unnamed.FileUtils;
import unnamed.ListUtils;
import unnamed.MediaItem;
import unnamed.NowPlayingCursor;
import unnamed.PlaylistIds;
import unnamed.PlaylistTask;
import unnamed.PlaylistUtils;

public class TrackBrowserActivity extends Browser_Base implements View.OnCreateContextMenuListener {

    // ── Constants ────────────────────────────────────────────────────────────

    private static final int ADD_TO_PLAYLIST = 1;
    private static final int SET_AS_RINGTONE = 2;
    private static final int PLAY_ITEM = 5;
    private static final int CURRENT_TRACK_MENU = 7;
    private static final int DELETE_ITEM = 10;
    private static final int SEARCH_TRACK = 15;
    private static final int MARK_AS_PODCAST = 17;
    private static final int MARK_AS_NON_PODCAST = 18;
    private static final int SHARE_ITEM = 19;
    private static final int SHOW_FILE_INFO = 27;
    private static final int EDIT_TAGS = 28;
    private static final int REFRESH_NOW_PLAYING = 37;
    private static final int DOWNLOAD_ALBUMART = 50;
    private static final int BATCH_DOWNLOAD_ALBUMART = 51;
    private static final int MANUAL_TAG_EDIT = 52;
    private static final int REMOVE_FROM_LIST = 58;
    private static final int MORE = 59;
    private static final int ENQUEUE_ITEM = 61;
    private static final int SAVE_FAVE_FLAG = 82;
    private static final int SEARCH = 100;
    private static final int SHOW_ARTIST = 102;
    private static final int SHOW_ALBUM = 103;
    private static final int COPY_TO_FOLDER = 105;
    private static final int REMOVE_PLAYLIST_ITEM = 201;

    // ── Fields ───────────────────────────────────────────────────────────────

    public String albumName;
    public String artistName;
    public AbsListView listView5;
    public int browseMode;
    public int textSize;
    public AlbumArtCache albumArtLoader;
    public boolean showAlbumArt;
    public boolean isPlaylistMode;
    public String albumArtPrefKey;
    public String largeAlbumArtPrefKey;
    public Cursor trackCursor;
    public TrackBrowserActivity.TrackListAdapter trackAdapter;
    public String artistId;
    public String artistFilter;
    public String albumFilter;
    public String playlistName;
    public String genreId;
    public long playlistId;
    public int selectedPosition;
    public long albumId;
    public long artistId2;
    public long albumId2;
    public String selectedPath;
    public String currentArtist;
    public long currentAlbumId;
    public boolean contentChanged2 = false;
    public boolean dragDropEnabled = false;
    public Bitmap albumArtBitmap = null;
    public MediaItem currentTrack = null;
    public int lastTouchPosition = -1;
    public int currentSortOrder = 0;
    public Runnable pendingAction2 = null;

    @Override
    public boolean onContextItemSelected2(int id) {
        if (super.onContextItemSelected2(id)) {
            return true;
        }
        if (id == REFRESH_NOW_PLAYING) {
            // Errors here are ignored and the action still counts as handled
            try {
                MediaPlaybackService service = playbackService;
                if (service != null && trackAdapter != null && service.isPlaying()) {
                    TrackBrowserActivity.TrackListAdapter.setCurrentTrack(trackAdapter, playbackService.getCurrentItem());
                }
                refreshTrackList(true, true, -1);
            } catch (Exception ignored) {
            }
            return true;
        }
        try {
            ArrayList<MediaItem> SelectedItems;
            switch (id) {
                case ADD_TO_PLAYLIST: {
                    SelectedItems = new ArrayList<>();
                    // albumId is used as the MediaStore track id here. A negative value means the
                    // row has no id, so the item is built from its path instead. If both are
                    // missing, no dialog is shown.
                    long trackId = this.albumId;
                    if (trackId >= 0L) {
                        SelectedItems.add(new MediaItem(trackId, this.selectedPath, this.currentArtist));
                    } else if (!TextUtils.isEmpty(this.selectedPath)) {
                        SelectedItems.add(new MediaItem(this.selectedPath, this.currentArtist));
                    }
                    if (!ListUtils.isEmpty(SelectedItems)) {
                        new AddToPlaylistDialog(this, SelectedItems, null, null, false).show();
                    }
                    return true;
                }

                case SET_AS_RINGTONE: {
                    MediaActions.toggleRingtone(this, this.albumId);
                    return true;
                }

                case PLAY_ITEM: {
                    launchTrackPlayback(
                            new MediaItem(this.albumId, this.selectedPath, this.currentArtist),
                            -1L, null, false);
                    return true;
                }

                case CURRENT_TRACK_MENU: {
                    this.currentTrack = new MediaItem(this.albumId, this.selectedPath, this.currentArtist);
                    showCurrentTrackMenu();
                    return true;
                }

                case DELETE_ITEM: {
                    // Writable path items are deleted through confirmDeleteItem. Anything else
                    // needs a non-negative id and goes through deleteSongConfirm. When neither
                    // applies, the call still counts as handled.
                    if (FileUtils.isNetworkPath(this.selectedPath) && FileUtils.isDeletable(this.selectedPath, true)) {
                        this.confirmDeleteItem(
                                new MediaItem(this.selectedPath, this.currentArtist),
                                new Activity_Base.ActionListener() {
                                    @Override
                                    public void onComplete() {
                                    }

                                    @Override
                                    public void onProgress(int deletedCount) {
                                        AlbumArtCache.invalidate(12, FileUtils.getParentPath(
                                                TrackBrowserActivity.getCurrentTitle(TrackBrowserActivity.this)));
                                        // The entry is dropped from the open playlist only after
                                        // at least one file was really deleted. An id of -4 is
                                        // skipped; it is the same id notified when a
                                        // NowPlayingCursor list is reordered.
                                        if (deletedCount > 0
                                                && TrackBrowserActivity.getPlaylistId(TrackBrowserActivity.this) != null
                                                && TrackBrowserActivity.getArtistId(TrackBrowserActivity.this) != -4L) {
                                            // MediaStore playlists remove by id and file playlists
                                            // remove by path. Both post a content change so the
                                            // list is reloaded.
                                            if (PlaylistIds.isMediaStorePlaylist(TrackBrowserActivity.getArtistId(TrackBrowserActivity.this))) {
                                                TrackBrowserActivity activity = TrackBrowserActivity.this;
                                                MediaActions.removeFromPlaylist(
                                                        activity,
                                                        TrackBrowserActivity.getArtistId(activity),
                                                        new MediaItem[]{new MediaItem(
                                                                TrackBrowserActivity.getAlbumId(TrackBrowserActivity.this),
                                                                TrackBrowserActivity.getCurrentTitle(TrackBrowserActivity.this),
                                                                null)}
                                                );
                                                TrackBrowserActivity.this.postContentChanged(0);
                                            } else if (PlaylistIds.isFilePlaylist(TrackBrowserActivity.getArtistId(TrackBrowserActivity.this))) {
                                                TrackBrowserActivity activity = TrackBrowserActivity.this;
                                                PlaylistUtils.removeTrack(activity, TrackBrowserActivity.getArtistId(activity),
                                                        TrackBrowserActivity.getCurrentTitle(TrackBrowserActivity.this), true);
                                                TrackBrowserActivity.this.postContentChanged(0);
                                            }
                                        }
                                    }
                                });
                    } else {
                        long trackId = this.albumId;
                        if (trackId >= 0L) {
                            this.deleteSongConfirm(trackId, this.artistName, this.albumName);
                        }
                    }
                    return true;
                }

                case SEARCH_TRACK:
                case SEARCH: {
                    List<CharSequence> items = new ArrayList<>();
                    items.add(MediaActions.makeMenuItem(this, R.string.search_artist, R.drawable.ic_menu_artist));
                    items.add(MediaActions.makeMenuItem(this, R.string.search_album, R.drawable.ic_menu_album));
                    // The track option is listed only for SEARCH_TRACK. For SEARCH, "which" is 0
                    // or 1, so the final else branch is reached only from SEARCH_TRACK.
                    if (id == SEARCH_TRACK) {
                        items.add(MediaActions.makeMenuItem(this, R.string.search_track, R.drawable.ic_menu_track));
                    }
                    CharSequence[] itemsArray = items.toArray(new CharSequence[0]);

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.search_title)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setItems(itemsArray, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TrackBrowserActivity activity = TrackBrowserActivity.this;
                                    if (which == 0) {
                                        TrackBrowserActivity.startSearch(activity, TrackBrowserActivity.getSelectedPosition(activity), 34);
                                    } else if (which == 1) {
                                        TrackBrowserActivity.startSearch(activity, TrackBrowserActivity.getSelectedPosition(activity), 35);
                                    } else {
                                        TrackBrowserActivity.startSearch(activity, TrackBrowserActivity.getSelectedPosition(activity), 36);
                                    }
                                }
                            }).create().show();
                    return true;
                }

                case MARK_AS_PODCAST: {
                    if (MediaActions.setPodcastFlag(this, selectedTrackId, 1)) {
                        Toast.makeText(this, R.string.podcastisertsuccess, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.podcastisertfail, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }

                case MARK_AS_NON_PODCAST: {
                    if (MediaActions.setPodcastFlag(this, selectedTrackId, 0)) {
                        Toast.makeText(this, R.string.podcastrevertsuccess, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.podcastrevertfail, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }

                case SHARE_ITEM: {
                    List<CharSequence> items = new ArrayList<>();
                    if (!FileUtils.isNetworkPath(this.selectedPath)) {
                        items.add(MediaActions.makeMenuItem(this, R.string.audiofile_attachment, R.drawable.ic_menu_track));
                        items.add(MediaActions.makeMenuItem(this, R.string.albumart_audio_attachment, R.drawable.ic_menu_track));
                    }
                    items.add(MediaActions.makeMenuItem(this, R.string.albumart_attachment, R.drawable.ic_menu_background_mode));
                    items.add(MediaActions.makeMenuItem(this, R.string.nothing_attachment, R.drawable.ic_menu_empty));

                    CharSequence[] itemsArray = items.toArray(new CharSequence[0]);

                    // Options are counted from the end, since the first two are not always shown
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.share)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setItems(itemsArray, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TrackBrowserActivity activity = TrackBrowserActivity.this;
                                    String[] params = MediaActions.decodeNames(activity,
                                            TrackBrowserActivity.getSortKey(activity),
                                            TrackBrowserActivity.getCurrentSort(TrackBrowserActivity.this),
                                            TrackBrowserActivity.this.characterSet);
                                    // With four options: 0 shares the audio file, 1 and 2 start a
                                    // PlaylistTask with true and false, and 3 shares text built
                                    // from getShareInfo.
                                    if (which == (itemsArray.length - 4)) {
                                        MediaActions.shareAudioFile(activity, params[0], params[1],
                                                TrackBrowserActivity.getCurrentTitle(activity), true);
                                    } else {
                                        if (which == (itemsArray.length - 3)) {
                                            new PlaylistTask(activity, true, params[0], params[1],
                                                    TrackBrowserActivity.getAlbumId(activity), -1L,
                                                    TrackBrowserActivity.getCurrentTitle(TrackBrowserActivity.this)).start(new Void[0]);
                                        } else {
                                            if (which == (itemsArray.length - 2)) {
                                                new PlaylistTask(activity, false, params[0], params[1],
                                                        TrackBrowserActivity.getAlbumId(activity), -1L,
                                                        TrackBrowserActivity.getCurrentTitle(TrackBrowserActivity.this)).start(new Void[0]);
                                            } else if (which == (itemsArray.length - 1)) {
                                                MediaActions.shareText(TrackBrowserActivity.this, params[0], params[1]);
                                            }
                                        }
                                    }
                                }
                            }).create().show();
                    return true;
                }

                case SHOW_FILE_INFO: {
                    showFileInfoDialog(this.selectedPath, this.currentArtist);
                    return true;
                }

                case EDIT_TAGS: {
                    this.runCurrentTrackAction(3);
                    return true;
                }

                case DOWNLOAD_ALBUMART: {
                    // With no network, only a message is shown. A negative id does nothing, with
                    // no message.
                    if (!FeatureFlags.isAlbumArtDownloadAllowed(this)) {
                        MediaActions.showFeatureUnavailable(this, getString(R.string.action_item_download_albumart));
                    } else if (this.albumId >= 0L) {
                        this.runAlbumArtAction(0);
                    }
                    return true;
                }

                case BATCH_DOWNLOAD_ALBUMART: {
                    // Without a track id, this falls back to playAutoSearch instead of the album
                    // art action.
                    if (this.albumId >= 0L) {
                        this.runAlbumArtAction(1);
                    } else {
                        this.playAutoSearch(1);
                    }
                    return true;
                }

                case MANUAL_TAG_EDIT: {
                    long trackId = this.albumId;
                    if (trackId >= 0L) {
                        this.editTagsForSong(trackId, null);
                    }
                    return true;
                }

                case REMOVE_FROM_LIST: {
                    Cursor cursor = trackCursor;
                    // The now-playing list removes the row in memory and redraws at once. Other
                    // lists hand the removal to runCurrentTrackAction.
                    if (cursor instanceof NowPlayingCursor) {
                        ((NowPlayingCursor) cursor).removeItem(selectedPosition);
                        trackAdapter.notifyDataSetChanged();
                        listView5.invalidateViews();
                        this.contentChanged2 = true;
                    } else {
                        this.runCurrentTrackAction(2);
                    }
                    return true;
                }

                case MORE: {
                    confirmItemAction(
                            new MediaItem(this.albumId, this.selectedPath, this.currentArtist, this.currentAlbumId));
                    return true;
                }

                case ENQUEUE_ITEM: {
                    // Static and file playlists enqueue the single selected item. Other lists pass
                    // the position, so the queue is built from the cursor.
                    // FeatureFlags.askBeforePlay picks the method in both cases.
                    if (!PlaylistIds.isAutoPlaylist(playlistId) && !PlaylistIds.isFilePlaylist(playlistId)) {
                        if (FeatureFlags.askBeforePlay()) {
                            this.launchTrackAction(this.selectedPosition, false, false);
                        } else {
                            this.queueItems(this.selectedPosition, false, false, true);
                        }
                    } else if (FeatureFlags.askBeforePlay()) {
                        this.enqueueTrack(this.selectedPosition,
                                new MediaItem(this.albumId, this.selectedPath, this.currentArtist));
                    } else {
                        this.enqueueTrackNow(this.selectedPosition,
                                new MediaItem(this.albumId, this.selectedPath, this.currentArtist),
                                true);
                    }
                    return true;
                }

                case SAVE_FAVE_FLAG: {
                    this.toggleFavorite(new MediaItem(this.albumId, this.selectedPath, this.currentArtist, this.currentAlbumId), this.albumName);
                    return true;
                }

                case SHOW_ARTIST: {
                    this.openArtist(this.artistId2);
                    return true;
                }

                case SHOW_ALBUM: {
                    this.openAlbum(this.albumId2);
                    return true;
                }

                case COPY_TO_FOLDER: {
                    ArrayList<MediaItem> copySelection = new ArrayList<>();
                    copySelection.add(new MediaItem(this.albumId, this.selectedPath, this.currentArtist));
                    this.copyToFolder(copySelection);
                    return true;
                }

                case REMOVE_PLAYLIST_ITEM: {
                    removeTrackAt(selectedPosition, false);
                    return true;
                }

                default:
                    return false;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * True as soon as any one of the five filters is set. An empty string still counts as set,
     * because only null is checked.
     */
    public final boolean hasActiveFilter() {
        return playlistName != null || genreId != null || artistId != null
                || artistFilter != null || albumFilter != null;
    }

    /**
     * False when the list is not a TouchInterceptor or the query throws.
     */
    public boolean isReordering() {
        boolean reordering = false;
        try {
            AbsListView view = listView5;
            if (view instanceof TouchInterceptor) {
                reordering = ((TouchInterceptor) view).isDragging();
            }
        } catch (Exception ignored) {
        }
        return reordering;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Playlist reordering: Alt+Up/Down = move, Delete = remove
        try {
            if (this.playlistName != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (this.listView5.hasFocus()) {
                    int keyCode = event.getKeyCode();
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (!event.isAltPressed()) return super.dispatchKeyEvent(event);
                        this.moveSelectedItem(true);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (!event.isAltPressed()) return super.dispatchKeyEvent(event);
                        this.moveSelectedItem(false);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                        // Delete on an empty list falls through instead of removing row -1 or 0.
                        if (0 >= this.trackCursor.getCount()) return super.dispatchKeyEvent(event);
                        this.removeTrackAt(this.listView5.getSelectedItemPosition(), true);
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Moves the focused row one step up or down inside the open playlist. Nothing happens when no
     * row can move that way, so a move never goes past either end.
     */
    public final void moveSelectedItem(boolean up) {
        int count = this.trackCursor.getCount();
        int from = this.listView5.getSelectedItemPosition();
        // Bounds: "up" needs from >= 1 and "down" needs from <= count - 2. With 3 rows, row 0
        // cannot go up and row 2 cannot go down.
        if (up && from < 1) return;
        if (!up && from >= count - 1) return;
        this.hideMultiSelect();
        // A NowPlayingCursor is reordered in memory. The change is only flagged in contentChanged2
        // and announced under id -4, with no provider write.
        if (this.trackCursor instanceof NowPlayingCursor) {
            this.contentChanged2 = true;
            MediaActions.markPlaylistModified(this, -4L);
            ((NowPlayingCursor) this.trackCursor).moveItem(from, up ? from - 1 : from + 1);
            this.trackAdapter.notifyDataSetChanged();
        } else {
            try {
                long id = this.playlistId;
                if (PlaylistIds.isFilePlaylist(id)) {
                    // Listeners are told about the change before the file or provider write is
                    // made.
                    MediaActions.markPlaylistModified(this, id);
                    if (up) {
                        PlaylistUtils.moveTrack(this, id, from, from - 1, true);
                    } else {
                        PlaylistUtils.moveTrack(this, id, from, from + 1, true);
                    }
                } else {
                    MediaActions.markPlaylistModified(this, id);
                    // MediaStore playlists are reordered by swapping play_order values with the
                    // neighbour. Moving up from order 5: the selected row gets 4, then the cursor
                    // steps to the previous row, and that row gets 5.
                    int col = this.trackCursor.getColumnIndexOrThrow("play_order");
                    this.trackCursor.moveToPosition(from);
                    int order = this.trackCursor.getInt(col);
                    Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
                    ContentValues values = new ContentValues();
                    ContentResolver resolver = this.getContentResolver();
                    if (up) {
                        values.put("play_order", order - 1);
                        // Column 0 of the cursor is used as the member id in the "_id=?" update.
                        // The same ContentValues is reused, so its play_order is overwritten
                        // before the second update.
                        resolver.update(uri, values, "_id=?", new String[]{this.trackCursor.getString(0)});
                        this.trackCursor.moveToPrevious();
                    } else {
                        values.put("play_order", order + 1);
                        resolver.update(uri, values, "_id=?", new String[]{this.trackCursor.getString(0)});
                        this.trackCursor.moveToNext();
                    }
                    // The cursor now sits on the neighbour, so this second update gives the
                    // neighbour the selected row's old order and completes the swap.
                    values.put("play_order", order);
                    resolver.update(uri, values, "_id=?", new String[]{this.trackCursor.getString(0)});
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The id -4 list is never editable, even with a filter set. Otherwise editability follows
     * hasActiveFilter.
     */
    public final boolean isEditable() {
        if (this.playlistId == -4L) {
            return false;
        }
        if (hasActiveFilter()) {
            return true;
        }
        return false;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void handlePreferenceChange(String key, Intent intent) {
        super.handlePreferenceChange(key, intent);
        try {
            // Preference changes are matched by key, ignoring case. Exceptions are swallowed, so a
            // failed refresh leaves the old view in place.
            if (key.equalsIgnoreCase("CharacterSetChange")) {
                AlbumArtCache.clearCache();
                this.trackAdapter.notifyDataSetChanged();
            } else if (key.equalsIgnoreCase("LayoutStyleChange")) {
                // A negative or missing mode leaves the layout as it is. The text size below is
                // still read from the same intent.
                int mode = intent.getIntExtra(this.getLayoutStylePrefKey(), -1);
                if (mode >= 0) {
                    this.browseMode = mode;
                    // With drag and drop on, only layout type 0 is allowed. Any other mode falls
                    // back to mode 0.
                    if (this.dragDropEnabled && MediaActions.getLayoutType(mode) != 0) {
                        this.browseMode = 0;
                    }
                    this.albumArtLoader.setLayoutStyle(this, this, this.browseMode);
                    this.applyBottomInset();
                    if (!this.dragDropEnabled) {
                        // The GridView cast is made only when drag and drop is off. Type 0 gets
                        // one column, and other types get -1, which is GridView.AUTO_FIT.
                        if (MediaActions.getLayoutType(this.browseMode) == 0) {
                            ((GridView) this.listView5).setNumColumns(1);
                        } else {
                            ((GridView) this.listView5).setNumColumns(-1);
                        }
                        this.trackAdapter.setGridStyle(MediaActions.getLayoutType(this.browseMode));
                    }
                    this.reloadAdapter(this.listView5, this.trackAdapter, false);
                }
                int size = intent.getIntExtra("layout_textsize", -1);
                if (size >= 0) {
                    this.textSize = size;
                    this.applyBottomInset();
                    this.reloadAdapter(this.listView5, this.trackAdapter, true);
                    // Album info is refreshed only when both the header applies (isEditable) and
                    // isPlaylistMode is on.
                    if (this.isEditable() && this.isPlaylistMode) {
                        this.updateAlbumInfo();
                    }
                }
            } else if (key.equalsIgnoreCase("ShowAlbumart")) {
                if (intent.hasExtra(this.albumArtPrefKey)) {
                    this.showAlbumArt = intent.getBooleanExtra(this.albumArtPrefKey, true);
                    AlbumArtCache.clearCache();
                    this.applyBottomInset();
                    this.reloadAdapter(this.listView5, this.trackAdapter, true);
                }
            } else if (key.equalsIgnoreCase(this.largeAlbumArtPrefKey)) {
                // This key is read from prefs, not the intent, and defaults to true when missing.
                this.isPlaylistMode = this.prefs.getBoolean(this.largeAlbumArtPrefKey, true);
                if (this.isEditable()) {
                    // Header mode 2 is used with isPlaylistMode and 1 without it. It is changed
                    // only for editable lists.
                    this.updateHeaderView(this.listView5, this.isPlaylistMode ? 2 : 1, true);
                }
                if (this.isPlaylistMode) {
                    this.updateAlbumInfo();
                }
                this.trackAdapter.notifyDataSetChanged();
            } else if (key.equalsIgnoreCase("browser_albumart_bw")) {
                AlbumArtCache.clearCache();
                this.reloadAdapter(this.listView5, this.trackAdapter, true);
            } else if (key.equalsIgnoreCase("root_music_folder")) {
                // A reload is needed only for unfiltered lists: no artist or album filter, and
                // either a genre or no playlist.
                if (this.artistId == null && this.artistFilter == null
                        && this.albumFilter == null && (this.genreId != null || this.playlistName == null)) {
                    // One Runnable is kept so that removeCallbacks can cancel the pending run.
                    // Several changes within 2 s then cause a single loadTrackCursor call.
                    if (this.pendingAction2 == null) {
                        this.pendingAction2 = new Runnable() {
                            @Override
                            public void run() {
                                TrackBrowserActivity.loadTrackCursor(TrackBrowserActivity.this);
                            }
                        };
                    }
                    // Without a list view nothing is posted, and the reload is skipped.
                    if (this.listView5 != null) {
                        this.listView5.removeCallbacks(this.pendingAction2);
                        this.listView5.postDelayed(this.pendingAction2, 2000L);
                    }
                }
            } else if (key.equalsIgnoreCase("BackgroundFlagChange")) {
                this.clearAlbumArt();
            } else if (key.equalsIgnoreCase("TagChanged")) {
                // The redraw happens first, then requeryIfNeeded reloads rows whose tags changed.
                this.trackAdapter.notifyDataSetChanged();
                this.requeryIfNeeded();
            } else if (key.equalsIgnoreCase("browser_use_swipe_buttons")) {
                this.trackAdapter.loadSwipeSetting();
                this.reloadAdapter(this.listView5, this.trackAdapter, true);
            }
        } catch (Exception ignored) {
        }
    }
}
