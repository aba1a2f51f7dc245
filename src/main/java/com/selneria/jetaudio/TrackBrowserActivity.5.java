package com.selneria.jetaudio;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.selneria.jetaudio.dialog.CreatePlaylistDialog;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import unnamed.AddToPlaylistDialog;
import unnamed.AlbumArtCache;
import unnamed.AlbumArtLoader;
import unnamed.AudioCursor;
import unnamed.BackgroundTask;
import unnamed.FeatureFlags;
import unnamed.FileCopier;
import unnamed.FileUtils;
import unnamed.FolderCopyDialog;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.MediaInfo;
import unnamed.MediaItem;
import unnamed.PlaylistIds;
import unnamed.PlaylistTask;
import unnamed.ThemeUtils;
import unnamed.PermissionUtils;

public class TrackBrowserActivity extends Browser_Base implements View.OnCreateContextMenuListener {

    public static final String[] TRACK_PROJECTION = {"_id", "title", "artist", "album",
            "artist_id", "album_id", "duration", "_data", "_display_name"};

    public String selectedTitle;
    public String selectedAlbum;
    public String selectedArtist;
    public int browseMode;
    public int parentTheme;
    public int textSize;
    public AlbumArtCache albumArtLoader;
    public boolean showAlbumArt;
    public boolean showLargeAlbumArt;
    public String albumArtPrefKey;
    public String largeAlbumArtPrefKey;
    public Cursor trackCursor;
    public TrackListAdapter trackAdapter;
    public String artistId;
    public String albumArtistId;
    public String composerId;
    public String artistName;
    public String playlistName;
    public String genreId;
    public long playlistId;
    public int selectedPosition;
    public long selectedTrackId;
    public long selectedArtistId;
    public long selectedAlbumId;
    public String selectedPath;
    public String selectedDisplayName;
    public long selectedDateModified;
    public ArrayList<MediaItem> trackList;
    public String extraTitle;
    public boolean dragDropEnabled = false;
    public boolean initialized = false;
    public int selectedTab = R.id.songtab;
    public boolean canPlayAll = false;

    /**
     * An indexed track is passed with its id. A path-only track is passed without one. When there
     * is neither, nothing happens.
     */
    public final void runCurrentTrackAction(int type) {
        if (selectedTrackId >= 0L) {
            ArrayList<MediaItem> list2 = new ArrayList<MediaItem>();
            list2.add(new MediaItem(selectedTrackId, selectedPath, selectedDisplayName));
            MediaActions.enqueueTracks(this, list2, type);
        } else if (!TextUtils.isEmpty(selectedPath)) {
            ArrayList<MediaItem> list2 = new ArrayList<MediaItem>();
            list2.add(new MediaItem(selectedPath, selectedDisplayName));
            MediaActions.enqueueTracks(this, list2, type);
        }
    }

    /**
     * The sort-change broadcast goes out only for a named playlist that can be reordered or
     * sorted, or while a filter is active.
     */
    public final void notifySortChanged() {
        if (this.playlistName != null
                && (PlaylistIds.isReorderable(this.playlistId)
                        || PlaylistIds.isItemBasedPlaylist(this.playlistId))) {
            Logger.sendBroadcast(this, new Intent("com.selneria.jetaudioplut.tracksortchanged"));
        } else if (hasActiveFilter()) {
            Logger.sendBroadcast(this, new Intent("com.selneria.jetaudioplut.tracksortchanged"));
        }
    }

    /**
     * Any exception here is swallowed, so a failed step skips the ones after it. Album info and
     * the sort notice run only when the cursor is non-null.
     */
    public final void handleCursor(Cursor c) {
        try {
            updateCountHeader(c);
            if (trackAdapter.isFilterActive()) {
                trackAdapter.applyFilter(c);
            }
            resetPlayAllInfo();
            if (isMultiSelectVisible()) {
                updateMultiSelectState(trackAdapter.getTotalCount(), trackAdapter.getCheckedCount());
            }
            if (c != null) {
                updateAlbumInfo();
                notifySortChanged();
            }
        } catch (Exception ex) {}
    }

    /**
     * Searches with the three tags when all are present. Otherwise the tags are read from the file
     * in the background first, and the selected fields are overwritten with what the file holds.
     */
    public final void searchSelectedTrack(int searchMode) {
        if (!TextUtils.isEmpty(selectedArtist) && !TextUtils.isEmpty(selectedAlbum) && !TextUtils.isEmpty(selectedTitle)) {
            // The -1 ids leave the search to the tags and the path.
            if (!searchOnline(selectedArtist, selectedAlbum, selectedTitle, -1L, -1L, -1L, selectedPath, searchMode, null)) {
                Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Tags are incomplete: read them from the file before searching
            BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback() {
                @Override
                public boolean doInBackground() {
                    MediaInfo info = AlbumArtLoader.readTrackInfo(TrackBrowserActivity.this, selectedPath, -1, -1, 0,
                            false, characterSet);
                    selectedArtist = info.artist;
                    selectedAlbum = info.album;
                    selectedTitle = info.title;
                    return true;
                }

                @Override
                public void onPostExecute(boolean success) {
                    if (!searchOnline(selectedArtist, selectedAlbum, selectedTitle, -1L, -1L, -1L, selectedPath,
                            searchMode, null)) {
                        Toast.makeText(TrackBrowserActivity.this, R.string.auto_playback_state_no_search_result,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public final void copyTracksToFolder(ArrayList<MediaItem> tracks) {
        new FolderCopyDialog(this, "copy_folder", true, true, new FolderCopyDialog.OnFolderSelectedListener() {
            @Override
            public void onFolderSelected(String folder) {
                FileCopier.copyFiles(TrackBrowserActivity.this, tracks, folder, new FileCopier.Callback() {
                    @Override
                    public void onFinished(boolean success) {
                        TrackBrowserActivity.this.hideMultiSelect();
                    }

                    @Override
                    public void onProgress(String message) {}
                });
            }
        }).show();
    }

    public final void searchBySelectedTrackId(int searchMode) {
        // Searches by the selected track id, with no path.
        if (!searchOnline(selectedArtist, selectedAlbum, selectedTitle, -1L, -1L, selectedTrackId, null, searchMode, null)) {
            Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When nothing is playing, the track plays at once. Otherwise the user chooses: 1 enqueues, 2
     * plays now, and any other choice does nothing.
     */
    public final void enqueueTrack(final int position, final MediaItem item) {
        try {
            if (!playbackService.isPlaying()) {
                enqueueTrackNow(position, item, true);
            } else {
                MediaActions.showPlayChoiceDialog(this, false, new MediaActions.ChoiceListener() {
                    @Override
                    public void onChoice(final int which) {
                        if (which == 1) {
                            enqueueTrackNow(position, item, false);
                        } else if (which == 2) {
                            enqueueTrackNow(position, item, true);
                        }
                    }
                });
            }
        } catch (final Exception ignored) {
        }
    }

    /**
     * Does nothing when playlistId is -99. With no track list yet, the playlist query is loaded
     * asynchronously and TrackQueryCollector carries position, item and playNow on.
     */
    public final void enqueueTrackNow(
        final int position,
        final MediaItem item,
        final boolean playNow)
    {
        if (playlistId != -99L) {
            final Cursor cursor = PlaylistBrowserActivity.queryPlaylists(this, false, false, false, false);
            try {
                final ArrayList<MediaItem> tracks = this.trackList;
                if (tracks == null) {
                    final int nameColumn = cursor.getColumnIndex("name");
                    final int idColumn = cursor.getColumnIndex("_id");
                    loadCursorAsync(
                        cursor,
                        nameColumn,
                        new TrackQueryCollector(this, idColumn, position, item, playNow));
                } else if (!ListUtils.isEmpty(tracks)) {
                    // The start index is looked up from the item, so the position argument only
                    // reaches the asynchronous path.
                    final int index = MediaItem.indexOf(this.trackList, item);
                    // When the flag is on, remote entries are played or enqueued off the calling
                    // thread. The result is ignored in onFinished.
                    if (FeatureFlags.runPlaybackInBackground() && MediaItem.isRemoteAt(this.trackList, index)) {
                        BackgroundTask.execute(this, false, new BackgroundTask.TaskCallback() {
                            @Override
                            public boolean doInBackground() {
                                if (playNow) {
                                    return MediaActions.playTracks(TrackBrowserActivity.this, trackList, index, false);
                                }
                                return MediaActions.enqueueTracksAt(TrackBrowserActivity.this, trackList, 1, index,
                                        false);
                            }

                            @Override
                            public void onPostExecute(final boolean success) {
                            }
                        });
                    } else if (playNow) {
                        MediaActions.playTracks(this, this.trackList, index, false);
                    } else {
                        MediaActions.enqueueTracksAt(this, this.trackList, 1, index, false);
                    }
                }
            } catch (final Exception ignored) {
            }
        }
    }

    /**
     * Same choice pattern as enqueueTrack, applied to the whole list through queueItems.
     */
    public final void launchTrackAction(final int position, final boolean openPlayer, final boolean shuffle) {
        try {
            if(!playbackService.isPlaying()) queueItems(position, openPlayer, shuffle, true);
            else MediaActions.showPlayChoiceDialog(this, shuffle, new MediaActions.ChoiceListener() {
                @Override public void onChoice(final int which) {
                    if      (which == 1) queueItems(position, openPlayer, shuffle, false);
                    else if (which == 2) queueItems(position, openPlayer, shuffle, true);
                }
            });
        } catch (final Exception ignored) {
        }
    }

    /**
     * Action type 1 means play or enqueue in runPlaybackAction.
     */
    public final void queueItems(final int position, final boolean openPlayer, final boolean shuffle, boolean playNow) {
        runPlaybackAction(position, openPlayer, shuffle, playNow, 1);
    }

    /**
     * The base class hides its part first. A null adapter is tolerated.
     */
    @Override
    public void hideMultiSelect() {
        super.hideMultiSelect();
        try {
            TrackListAdapter adapter = trackAdapter;
            if(adapter != null) {
                adapter.setSelectionMode(false, true);
                trackAdapter.setAllChecked(false);
            }
        } catch(final Exception ignored) {}
    }

    /**
     * Choice 1 plays without opening the player, and choice 2 plays and opens it. Both start at
     * position.
     */
    public final void launchPlaybackMode(final int position) {
        try {
            MediaActions.showPlayChoiceDialog(this, false, new MediaActions.ChoiceListener() {
                @Override public void onChoice(final int which) {
                    if (which == 1)
                        queueItems(position, false, false, true);
                    else if(which == 2)
                        queueItems(position, true, false, true);
                }
            });
        } catch (final Exception ignored) {
        }
    }

    /**
     * Builds the track list and plays, enqueues or hands it on.
     * @param position index of the track to start with.
     * @param openPlayer open the player when playing succeeded.
     * @param shuffle shuffle the tracks first.
     * @param playNow play instead of enqueueing.
     * @param actionType 1 plays or enqueues, 2 and 3 pass the tracks on, 4 shows the add-to-playlist dialog.
     */
    public final void runPlaybackAction(final int position, final boolean openPlayer, final boolean shuffle, final boolean playNow, final int actionType) {
        BackgroundTask.execute(this, false, new BackgroundTask.TaskCallback() {
            public ArrayList<MediaItem> tracks = null;

            @Override
            public boolean doInBackground() {
                boolean result = false;
                try {
                    // The adapter's list is preferred; the whole cursor is read only when the
                    // adapter returns null.
                    if ((this.tracks = trackAdapter.getAllTracks()) == null) {
                        this.tracks = MediaActions.tracksFromCursor(trackCursor);
                    }
                    // Shuffling happens before playing or enqueueing, so position indexes the
                    // shuffled list, not the order shown on screen.
                    if (shuffle) {
                        Collections.shuffle(this.tracks);
                    }
                    // Action types other than 1 stop here with false, but the list is already
                    // built and kept in the field, so onFinished can still pass it on or offer it
                    // to the playlist dialog.
                    if (actionType != 1) {
                        return false;
                    }
                    if (playNow) {
                        return MediaActions.playTracks(
                                TrackBrowserActivity.this,
                                this.tracks,
                                position,
                                false);
                    }
                    result = MediaActions.enqueueTracksAt(
                            TrackBrowserActivity.this,
                            this.tracks,
                            1,
                            position,
                            false);
                } catch (final Exception ignored) { }
                return result;
            }

            @Override
            public void onPostExecute(final boolean success) {
                if (actionType == 2 ||
                    actionType == 3) {
                    MediaActions.enqueueTracks(
                        TrackBrowserActivity.this,
                        this.tracks,
                        actionType);
                } else if(actionType == 4) {
                    if(!ListUtils.isEmpty(tracks)) {
                        new AddToPlaylistDialog(
                            TrackBrowserActivity.this,
                            tracks,
                            null, null, false)
                        .show();
                    }
                }
                // The player opens only after a successful play. success can be true only for
                // action type 1, and an enqueue never sets playNow.
                if (playNow && success && openPlayer)
                    MediaActions.showPlayerActivity(
                        TrackBrowserActivity.this,
                        false);
            }
        });
    }

    /**
     * Plays the adapter's selected tracks. When something is already playing, TrackMenuListener
     * handles the choice instead.
     */
    public final void playAllTracks(final boolean shuffle) {
        try {
            final ArrayList<MediaItem> tracks = this.trackAdapter.getSelectedTracks();
            // Shuffling runs before the empty check, which is harmless on an empty list.
            if(shuffle) Collections.shuffle(tracks);
            if(!ListUtils.isEmpty(tracks)) {
                if (playbackService.isPlaying()) {
                    MediaActions.showPlayChoiceDialog(
                        this,
                        shuffle,
                        new TrackMenuListener(
                            this,
                            tracks));
                } else {
                    if(FeatureFlags.runPlaybackInBackground()) {
                        BackgroundTask.execute(this, false, new BackgroundTask.TaskCallback() {
                            @Override
                            public boolean doInBackground() {
                                return MediaActions.playTracks(TrackBrowserActivity.this, tracks, -1, false);
                            }

                            @Override
                            public void onPostExecute(final boolean success) {
                            }
                        });
                    } else {
                        MediaActions.playTracks(this, tracks, -1, false);
                    }
                }
            }
        } catch (final Exception ignored) {
        }
    }

    /**
     * A single track is played or enqueued on its own, and true is returned even when the work
     * continues in the background. Otherwise a playlist id of 0 or more loads that playlist.
     * Returns false when neither applies.
     */
    public final boolean playTrackOrPlaylist(
        final MediaItem item,
        final long playlistId,
        final String name,
        final boolean shuffle,
        final boolean playNow)
    {
        if (item.isValid()) {
            final ArrayList<MediaItem> tracks = new ArrayList<MediaItem>();
            tracks.add(item);
            if (FeatureFlags.runPlaybackInBackground() && FileUtils.isNetworkPath(item.getPath()))
            {
                BackgroundTask.execute(this, false, new BackgroundTask.TaskCallback() {
                    @Override
                    public boolean doInBackground() {
                        return playNow
                            ? MediaActions.playTracks(TrackBrowserActivity.this, tracks, 0, false)
                            : MediaActions.enqueueTracks(TrackBrowserActivity.this, tracks, 1);
                    }

                    @Override
                    public void onPostExecute(final boolean success) {
                    }
                });
            } else if (playNow) {
                MediaActions.playTracks(this, tracks, 0, false);
            } else {
                MediaActions.enqueueTracks(this, tracks, 1);
            }
            return true;
        }

        if (playlistId >= 0L) {
            final ArrayList<MediaItem> tracks =
                MediaActions.getPlaylistItems(this, playlistId, true);
            if (shuffle) {
                Collections.shuffle(tracks);
            }
            if (playNow) {
                MediaActions.playTracks(this, tracks, -1, false);
            } else {
                MediaActions.enqueueTracks(this, tracks, 1);
            }
            return true;
        }

        return false;
    }

    public final void launchTrackPlayback(
        final MediaItem item,
        final long playlistId,
        final String name,
        final boolean shuffle)
    {
        try {
            if (!playbackService.isPlaying()) {
                playTrackOrPlaylist(
                    item,
                    playlistId,
                    name,
                    shuffle,
                    true);
            } else {
                MediaActions.showPlayChoiceDialog(
                    this,
                    shuffle,
                    new MediaActions.ChoiceListener() {
                        @Override
                        public void onChoice(final int action) {
                            if (action == 1) {
                                playTrackOrPlaylist(
                                    item,
                                    playlistId,
                                    name,
                                    shuffle,
                                    false);
                            } else if (action == 2) {
                                playTrackOrPlaylist(
                                    item,
                                    playlistId,
                                    name,
                                    shuffle,
                                    true);
                            }
                        }
                    });
            }
        } catch (final Exception ignored) {}
    }

    /**
     * Fills the selected-track fields from the cursor row at position. When a step fails, the
     * fields it would have set keep their earlier values.
     */
    public final void prepareContextMenu(final int position, final long trackId) {
        try {
            this.selectedPosition = position;
            trackCursor.moveToPosition(position);
            // The "audio_id" column is tried first. When the cursor lacks it, the trackId argument
            // is used if it is 0 or more, else the row's "_id", and -1 if that fails too.
            final int idx = trackCursor.getColumnIndexOrThrow("audio_id");
            this.selectedTrackId = trackCursor.getLong(idx);
        } catch (final Exception ignored) {
            try {
                if(trackId >= 0L) this.selectedTrackId = trackId;
                else this.selectedTrackId = trackCursor.getLong(trackCursor.getColumnIndexOrThrow("_id"));
            } catch (Exception ex) {
                this.selectedTrackId = -1L;
            }
        }
        try {
            selectedPath = trackCursor.getString(trackCursor.getColumnIndexOrThrow("_data"));
            selectedDisplayName = trackCursor.getString(trackCursor.getColumnIndexOrThrow("_display_name"));
            // Only an AudioCursor supplies date_modified, and a failed read sets 0. For other
            // cursors the previous value is kept.
            if(trackCursor instanceof AudioCursor) {
                try {
                    selectedDateModified = trackCursor.getLong(trackCursor.getColumnIndexOrThrow("date_modified"));
                } catch (Exception ex) {
                    selectedDateModified = 0L;
                }
            }
            Logger.log("DEBUG: prepareContextMenu: " + new Date(selectedDateModified));
            // An unindexed file gets no store ids, so later actions fall back to the path-only
            // branches that check selectedTrackId >= 0.
            if (isUnindexedFile(selectedPath, this.selectedTrackId)) {
                this.selectedTrackId = -1L;
                selectedArtistId = -1L;
                selectedAlbumId = -1L;
                // Local files have their tags read directly on this thread. Remote paths get empty
                // strings instead, which makes searchSelectedTrack read the tags again in the
                // background.
                if(!FileUtils.isNetworkPath(selectedPath)) {
                    MediaInfo info = AlbumArtLoader.readTrackInfo(this, selectedPath, -1, -1, 0, false, characterSet);
                    selectedArtist = info.artist;
                    selectedAlbum = info.album;
                    selectedTitle = info.title;
                } else {
                    selectedArtist = "";
                    selectedAlbum = "";
                    selectedTitle = "";
                }
            } else {
                selectedArtistId = trackCursor.getLong(trackCursor.getColumnIndexOrThrow("artist_id"));
                selectedAlbumId  = trackCursor.getLong(trackCursor.getColumnIndexOrThrow("album_id"));
                selectedArtist   = trackCursor.getString(trackCursor.getColumnIndexOrThrow("artist"));
                selectedAlbum    = trackCursor.getString(trackCursor.getColumnIndexOrThrow("album"));
                selectedTitle    = trackCursor.getString(trackCursor.getColumnIndexOrThrow("title"));
            }
        } catch (Exception ex) {}
    }

    /**
     * The content is updated only once, while isContentChanged is still false, and only for a
     * non-null uri.
     */
    public final void applyUri(final Uri uri) {
        if ((FeatureFlags.isContentUriSupported() || isAlbumGroup() || isPlaylistGroup()) && uri != null
                && !isContentChanged()) {
            updateObjectContent(uri);
        }
    }

    /**
     * Playlist ids come from the last path segment of the returned Uri. A non-numeric segment
     * throws, and that exception is swallowed.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result of the create-playlist dialog started by context item 4. Only an indexed
            // selected track is added.
            case 4:
                if (resultCode == RESULT_OK) {
                    try {
                        final Uri plistUri = data.getData();
                        if (plistUri != null && selectedTrackId >= 0L) {
                            ArrayList<MediaItem> list2 = new ArrayList<MediaItem>();
                            list2.add(new MediaItem(selectedTrackId, selectedPath, selectedDisplayName));
                            MediaActions.addToPlaylist(this, Long.valueOf(plistUri.getLastPathSegment()), list2, false);
                        }
                    } catch (final Exception ignored) {}
                }
                break;

            case 10:
                // The edit result is always handed on. A content reload is posted only on
                // RESULT_OK.
                MediaActions.onDeleteResult(this, resultCode, true);
                if (resultCode == RESULT_OK) {
                    postContentChanged(0);
                }
                break;

            // Cancelling closes this browser. Any other result reloads the cursor.
            case 12:
                if(resultCode == RESULT_CANCELED) finish();
                else                              refreshCursor();
                break;

            // Adds every track in the current cursor, not just the selection.
            case 85:
                try {
                    if (resultCode == RESULT_OK) {
                        final Uri plistUri = data.getData();
                        if (plistUri != null) {
                            ArrayList<MediaItem> tracks = MediaActions.tracksFromCursor(trackCursor);
                            MediaActions.addToPlaylist(this, Long.valueOf(plistUri.getLastPathSegment()), tracks, false);
                        }
                    }
                } catch (final Exception ex) {}
                break;

            case 1030:
                if (resultCode == RESULT_OK) {
                    try {
                        final Uri plistUri = data.getData();
                        if (plistUri != null) {
                            // A missing or empty "song_ids" array adds nothing.
                            final long[] list = data.getLongArrayExtra("song_ids");
                            if (list != null && list.length > 0) {
                                MediaActions.addToPlaylist(this, Long.valueOf(plistUri.getLastPathSegment()), list, false);
                            }
                        }
                    } catch (final Exception ex) {}
                }
                break;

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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The base class gets the first chance at every menu item.
        if (super.onContextItemSelected(item)) {
            return true;
        }
        boolean result = true;
        String[] audioInfo;
        switch (item.getItemId()) {
            case 3:
                if (selectedTrackId >= 0L) {
                    final ArrayList<MediaItem> tracks = new ArrayList<MediaItem>();
                    tracks.add(new MediaItem(selectedTrackId, selectedPath, selectedDisplayName));
                    // The target playlist id comes from the menu item's intent, with 0 when the
                    // extra is missing.
                    MediaActions.addToPlaylist(this, item.getIntent().getLongExtra("playlist", 0L), tracks, false);
                }
                break;

            case 4:
                final Intent createIntent = new Intent();
                createIntent.setClass(this, CreatePlaylistDialog.class);
                startActivityForResult(createIntent, 4);
                break;

            case 20:
                audioInfo = MediaActions.decodeNames(this, selectedTitle, selectedArtist, characterSet);
                MediaActions.shareText(this, audioInfo[0], audioInfo[1]);
                break;

            case 21:
                audioInfo = MediaActions.decodeNames(this, selectedTitle, selectedArtist, characterSet);
                // Cases 21 and 23 differ only in the boolean passed to PlaylistTask.
                new PlaylistTask(this,
                        false,
                        audioInfo[0], audioInfo[1],
                        selectedTrackId, -1L, selectedPath).execute(new Void[0]);
                break;

            case 22:
                audioInfo = MediaActions.decodeNames(this, selectedTitle, selectedArtist, characterSet);
                MediaActions.shareAudioFile(this, audioInfo[0], audioInfo[1], selectedPath, true);
                break;

            case 23:
                audioInfo = MediaActions.decodeNames(this, selectedTitle, selectedArtist, characterSet);
                new PlaylistTask(this,
                        true,
                        audioInfo[0], audioInfo[1],
                        selectedTrackId, -1L, selectedPath).execute(new Void[0]);
                break;

            // These three ids are passed to performSearch as the search mode.
            case 34:
            case 35:
            case 36:
                performSearch(selectedPosition, item.getItemId());
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * The intent extras and resolveCollection run before the preference keys and the view mode are
     * read. After that the layout, tabs and list view are set up, and only then is the adapter
     * created or reused.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();

        playbackController = MediaActions.bindToService(this, this);
        // -1 means nothing is selected yet.
        selectedTrackId = -1L;
        selectedPosition = -1;

        artistId      = intent.getStringExtra("artist_id");
        albumArtistId = intent.getStringExtra("albumartist_id");
        composerId    = intent.getStringExtra("composer_id");
        artistName    = intent.getStringExtra("artist_name");
        playlistName  = intent.getStringExtra("playlist");
        genreId       = intent.getStringExtra("genre_id");
        dragDropEnabled = intent.getAction().equals(Intent.ACTION_EDIT);

        parentTheme = intent.getIntExtra("theme_parent", -1);
        resolveCollection();
        initialized = true;

        initPreferenceKeys();
        browseMode = Integer.valueOf(prefs.getString(getLayoutStylePrefKey(), String.valueOf(getDefaultLayoutStyle())));
        showAlbumArt    = prefs.getBoolean(albumArtPrefKey, true);
        textSize        = Integer.valueOf(prefs.getString("layout_textsize", "0"));
        // The large album art preference applies only when isEditable is true.
        this.showLargeAlbumArt = isEditable() ? prefs.getBoolean(largeAlbumArtPrefKey, true) : false;

        // Drag-and-drop editing only works with view type 0, so any other saved mode is replaced
        // by 0.
        if(dragDropEnabled && MediaActions.getLayoutType(browseMode) != 0)
            browseMode = 0;

        // A theme passed in by the parent wins. A negative value falls back to the saved
        // preference.
        applyDisplayMode(parentTheme < 0 ? Integer.valueOf(prefs.getString("layout_theme_preferences", "0")) : parentTheme, browseMode);

        albumArtLoader = new AlbumArtCache(this, this, browseMode);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selneria.jetaudioplut.metachanged");
        filter.addAction("com.selneria.jetaudioplut.queuechanged");
        filter.addAction("com.selneria.jetaudioplut.playstatechanged");
        // Playlist -4 gets nowPlayingReceiver, and every other list gets trackListReceiver, on the
        // same three actions.
        if(playlistId == -4L){
            Logger.registerReceiver(this, nowPlayingReceiver, filter);
        } else {
            Logger.registerReceiver(this, trackListReceiver,  filter);
        }

        if(dragDropEnabled) setContentView(R.layout.media_picker_activity_track_edit);
        else                setContentView(R.layout.media_picker_activity_grid);

        ThemeUtils.applyTheme(this);

        // Only these four tab ids are taken from the intent. Anything else, including a missing
        // extra, selects the songs tab.
        final int intentTabName = intent.getIntExtra("tabname", -1);
        if(intentTabName == R.id.albumtab  ||
                intentTabName == R.id.artisttab ||
                intentTabName == R.id.playlisttab ||
                intentTabName == R.id.genretab) {
            selectedTab = intentTabName;
            setupTabBar(selectedTab);
        } else {
            selectedTab = R.id.songtab;
            setupTabBar(R.id.songtab);
        }

        // Play-all is disabled only on the songs tab with enterMode 0.
        if(selectedTab == R.id.songtab && enterMode == 0) canPlayAll = false;
        else                                              canPlayAll = true;

        setupListView();
        refreshViewState();
        setupLayout(canPlayAll, 0);
        updateTitle();
        setActionBarSubtitle(" ");

        // An existing adapter is rebound to this activity and its cursor reused. The query runs
        // again only when it has no cursor.
        TrackListAdapter adapter = trackAdapter;
        if(adapter == null) {
            int layout = dragDropEnabled ? R.layout.track_list_item_edit : MediaActions.getLayoutResource(browseMode);
            trackAdapter = new TrackListAdapter(
                    this,
                    layout,
                    trackCursor);

            if (MediaActions.getLayoutType(browseMode) == 0) {
                applyBottomInset();
            }

            attachTrackAdapter(trackAdapter);
            rebuildSortClause();
            // A new adapter starts empty when canLoadMedia is false.
            if (PermissionUtils.hasStoragePermission(this)) refreshCursor();
        } else {
            adapter.setActivity(this);
            attachTrackAdapter(trackAdapter);
            Cursor cursor = trackAdapter.getCursor();
            trackCursor = cursor;
            if(cursor != null) {
                onCursorLoaded(cursor);
            } else {
                rebuildSortClause();
                refreshCursor();
            }
        }

        refreshListDeferred();
        registerDownloadReceiver();
    }
}
