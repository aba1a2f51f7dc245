/*
 * Shows the songs of an artist, album, genre, album artist or composer as one flat grid or list of
 * album header, disc header and track rows, and runs playback, queue, playlist, tag, share and
 * delete actions from it. onCreate reads the source ids from the intent and fixes browserType and
 * the sort clauses. reloadItems then queries the rows, and setBrowserItems keeps the full result
 * in allItems and the visible, possibly filtered, rows in items. Row actions pass first through
 * selectItem, which copies the row's ids and names into shared fields, and then through
 * onContextItemSelected2. That method dispatches on numeric ids shared by context menus, swipe
 * buttons and header buttons.
 */
package com.selneria.jetaudio;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selneria.jetaudio.dialog.CreatePlaylistDialog;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudio.ui_component.JRoundCheckBox;
import com.selneria.jetaudio.ui_component.SwipeLayout.SwipeLayout;
import com.selneria.jetaudio.ui_component.kprogresshud.ProgressHud;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.AddToPlaylistDialog;
import unnamed.AlbumArtCache;
import unnamed.ImageLoader;
import unnamed.AlbumArtLoader;
import unnamed.AppSettings;
import unnamed.ArtworkRequest;
import unnamed.BackgroundTask;
import unnamed.BaseSwipeItemAdapter;
import unnamed.BitmapBackground;
import unnamed.ColorUtils;
import unnamed.ColorUtils2;
import unnamed.FeatureFlags;
import unnamed.FileTypeUtil;
import unnamed.FileUtils;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.MediaListLoader;
import unnamed.PermissionUtils;
import unnamed.PlaylistTask;
import unnamed.SizeFormatter;
import unnamed.TextHelper;
import unnamed.ThemeUtils;
import unnamed.WhereClause;

/**
 * Holds the current selection in public fields (contextPosition, trackId, albumId2, trackArtistId,
 * discNumber, trackPath, trackFileName and the track text fields). selectItem writes them and the
 * action handlers read them, so every action must follow a selectItem call for the right row. The
 * handlers first test trackId >= 0 for a single track, then albumId2 >= 0 for a whole album or
 * disc. Multi-selection is kept separately, as the checked flag on each TrackItem in items.
 */
public class AlbumTracksBrowserActivity extends Browser_Base implements View.OnCreateContextMenuListener {
    /**
     * Order clause for the tracks inside each album, taken from
     * TrackBrowserActivity.getAlbumSortClause and passed to every per-album track query in
     * queryAlbumTracks. updateTrackSortOrder refreshes it in onCreate, onStart and after the track
     * sort dialog.
     */
    public String trackSortOrder;
    public AlbumTracksAdapter adapter;
    public String artistId;
    public String albumId;
    public String genreId;
    public String composerId;
    public String albumArtistId;
    public long[] allAlbumIds;
    public String artistName;
    public String albumName;
    public String trackTitle;
    public String trackAlbum;
    public String trackArtist;
    public GridView gridView;
    /**
     * Layout style number read from the orientation-specific preference key.
     * MediaActions.getLayoutType maps it to 0 for the one-column list or to a nonzero grid type,
     * and that result decides column count, padding, row sizing and whether track rows show album
     * art.
     */
    public int layoutStyle3;
    public int themeParent;
    public int themeId;
    public int textSizeSetting;
    /**
     * Supplies grid margins, label height, menu padding, text size and the asynchronous artwork
     * loader used by applyBottomInset and the adapter; created in onCreate after layoutStyle3 is
     * known and told about style changes in handlePreferenceChange.
     */
    public AlbumArtCache styleHelper;
    public boolean showAlbumArt;
    /**
     * Preference key for the show-album-art switch; initSortPrefs picks a different key per source
     * kind, and handlePreferenceChange only reacts when the change intent carries this exact key.
     */
    public String showAlbumArtKey;
    public boolean largeAlbumArt;
    public String largeAlbumArtKey;
    /**
     * Row index last passed to selectItem, -1 until then; onContextItemSelected only acts while it
     * lies inside items.
     */
    public int contextPosition;
    /**
     * Id of the selected track, -1 when the selected row is an album or disc header or when
     * selectItem failed.
     */
    public long trackId;
    /**
     * Album id of the selected row of any kind; with trackId at -1 it makes actions cover the
     * album, or just one disc when discNumber is above zero.
     */
    public long albumId2;
    public long trackArtistId;
    /**
     * Disc of a selected disc header; album headers and tracks leave it at -1, which makes
     * collectTracks take every track of the album.
     */
    public int discNumber;
    public String trackPath;
    public String trackFileName;
    /**
     * Cleared by resetPlayAllInfo whenever the rows, the sort settings or the selection change.
     */
    public ArrayList<MediaItem> playAllTracks;
    /**
     * Scroll state saved by storeListState before a reload and applied again by restoreListState
     * at the end of setBrowserItems, so a refresh keeps the list position.
     */
    public Parcelable savedListState2;
    /**
     * Source kind set by resolveBrowserType: 0 artist, 1 album or nothing, 2 genre, 3 album
     * artist, 4 composer. It selects the query path, the background image, the album sort options
     * and the goto menu items.
     */
    public int browserType;
    public String sortModeKey;
    public String sortOrderKey;
    public String sortClause;
    /**
     * Rows the adapter shows, in display order. Each BrowserItem holds exactly one of album, disc
     * or track. While a filter is active it is a subset of allItems that shares the same element
     * objects, so checked flags and indexes written through one list show in the other.
     */
    public ArrayList<BrowserItem> items = null;
    /**
     * Unfiltered rows of the last load; applyFilter always rebuilds items from this list.
     */
    public ArrayList<BrowserItem> allItems = null;
    /**
     * Album header rows counted in items by setBrowserItems, disc headers excluded; until the
     * first load finishes it holds the intent's num_albums value, which onSortClicked uses.
     */
    public int albumCount = 0;
    /**
     * Track rows counted in items by setBrowserItems; until the first load it holds the intent's
     * num_tracks value.
     */
    public int trackCount = 0;
    /**
     * Current filter text. applyFilter splits this field, not its argument, so callers assign it
     * first.
     */
    public String filterText3 = "";
    public int tabId = R.id.artisttab;
    /**
     * Kept only when applyBlurBackground accepted the bitmap, so the broadcast receiver, onResume
     * and resetPlaybackState can apply it again.
     */
    public Bitmap backgroundBitmap = null;
    /**
     * Asynchronous load started by reloadItems(true); cancelled before every new load and in
     * onDestroy, so at most one load delivers rows.
     */
    public BackgroundTask<String, Integer, Void> loadTask = null;
    /**
     * Reacts to the metachanged, queuechanged and playstatechanged broadcasts registered in
     * onCreate. On every one it redraws the rows unless FeatureFlags limits redraws to
     * metachanged, so the playing-track highlight in bindView follows the player.
     */
    public BroadcastReceiver trackListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!FeatureFlags.invalidateOnMetaChangeOnly()) {
                gridView.invalidateViews();
            }
            String action = intent.getAction();
            Logger.log("AlbumTracksBrowser: TrackListListener: " + action);
            if (action.equals("com.selneria.jetaudioplut.metachanged")) {
                if (FeatureFlags.invalidateOnMetaChangeOnly()) {
                    gridView.invalidateViews();
                }
                // A new current track passes true as the first argument, queue and play state
                // changes pass false.
                updateNowPlaying(true, true);
                // The blur background is only applied while lifecycleState is 3; otherwise
                // isPaused2 is raised and onResume applies it once, then clears the flag.
                if (lifecycleState == 3) {
                    // update background
                    applyBlurBackground(gridView, layoutStyle3, backgroundBitmap);
                } else {
                    isPaused2 = true;
                }
            } else {
                updateNowPlaying(false, true);
            }
        }
    };
    /**
     * Working mode for the open sort dialog; the single-choice list writes it and only the
     * ascending or descending button saves it.
     */
    public int sortMode = 0;
    /**
     * Dialog row preselected for the stored mode, found by searching the dialog's mode list; it
     * stays 0 when the stored mode is not offered.
     */
    public int sortIndex = 0;

    /**
     * Builds an ORDER BY clause for the album query from the stored mode (default 3) and order (0
     * ascending, otherwise descending). Mode 0 gives "album COLLATE UNICODE ASC". Mode 3 with
     * order 1 gives "minyear COLLATE UNICODE DESC, album COLLATE UNICODE ASC". Mode 4 gives
     * "numsongs ..." followed by the same album tiebreak. Any other mode returns null.
     */
    public static String buildSortClause(Context context, String modeKey, String orderKey) {
        String sortClause = null;
        String sortClause2 = null;
        SharedPreferences prefs = context.getSharedPreferences(MediaActions.getPrefsName(context), 0);
        int sortMode = prefs.getInt(modeKey, 3);
        int sortOrder = prefs.getInt(orderKey, 0);
        String sortClause3 = (sortOrder == 0 ? " COLLATE UNICODE ASC" : " COLLATE UNICODE DESC");
        // Modes not listed here (1, 2, 5) leave sortClause null.
        switch (sortMode) {
            case 0:
                sortClause = "album" + sortClause3;
                break;
            // Case 3 falls through into case 4 on purpose: the null check keeps the minyear key
            // set here, and both modes share the trailing album name tiebreak, which is always
            // ascending.
            case 3:
                sortClause2 = "minyear" + sortClause3;
            case 4:
                if (sortClause2 == null) {
                    sortClause2 = "numsongs" + sortClause3;
                }
                sortClause = sortClause2 + ", album COLLATE UNICODE ASC";
                break;
        }
        return sortClause;
    }

    public final void resetPlayAllInfo() {
        Logger.log("PL: reset play all info");
        playAllTracks = null;
    }

    /**
     * Applies the state saved by storeListState; nothing happens before the first save or before
     * the grid exists.
     */
    public final void restoreListState() {
        if (savedListState2 != null) {
            if (gridView != null) {
                gridView.onRestoreInstanceState(savedListState2);
            }
        }
    }

    /**
     * Must run while the grid still shows the old rows, which is why refreshAfterChange calls it
     * before reloadItems.
     */
    public final void storeListState() {
        savedListState2 = gridView.onSaveInstanceState();
    }

    @Override
    public void initTopStatusBar() {
        super.initTopStatusBar();
        // Any exception, for example a status bar without a do_sort view, is ignored so the screen
        // still opens.
        try {
            // show sort button
            topStatusBar.findViewById(R.id.do_sort).setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Picks a background image for the source and hands it to applyBackground, which falls back to
     * the plain theme color when none is found. Genre browsing (type 2) and a disabled
     * albumwindow_setbackground_FLAG both skip the lookup. A non-numeric artist or album id throws
     * from Long.valueOf, and the catch then leaves the bitmap null.
     */
    public final void loadBackground() {
        String key = null;
        Bitmap bitmap = null;
        // Cleared first so a failed lookup does not leave the previous image to be applied again
        // later.
        backgroundBitmap = null;
        try {
            boolean backgroundFlag = prefs.getBoolean("albumwindow_setbackground_FLAG", true);
            if (backgroundFlag) {
                if (browserType == 0 || browserType == 1 || browserType == 3 || browserType == 4) {
                    int searchBackgroundMethod;
                    long artId = artistId != null ? Long.valueOf(artistId) : -1;
                    long albId = this.albumId != null ? Long.valueOf(this.albumId) : -1;
                    searchBackgroundMethod = prefs.getInt("artist_image_search_method", 0);
                    // Artist and album browsing first try the album art for the album and artist
                    // ids, then fall back to the artist image when an artist id is known; -1
                    // passes "no id" for either.
                    if (browserType == 0 || browserType == 1) {
                        bitmap = AlbumArtLoader.getArtWithDefaultSize(this,
                                -1, albId, artId, 0);
                        if (bitmap == null && artId >= 0) {
                            bitmap = ImageLoader.loadBitmap(this, AlbumArtLoader.artSize,
                                    3, null, -1, -1, artId,
                                    false, searchBackgroundMethod);
                        }
                    } else if (browserType == 3) {
                        // Album artist and composer images are looked up by a cache key built from
                        // a prefix plus the sanitized id, with all numeric ids left at -1.
                        key = "albumartist_" + TextHelper.sanitizeFileName(albumArtistId);
                        bitmap = ImageLoader.loadBitmap(this, AlbumArtLoader.artSize,
                                3, key, -1, -1, -1,
                                false, searchBackgroundMethod);
                    } else if (browserType == 4) {
                        key = "composer_" + TextHelper.sanitizeFileName(composerId);
                        bitmap = ImageLoader.loadBitmap(this, AlbumArtLoader.artSize,
                                3, key, -1, -1, -1,
                                false, searchBackgroundMethod);
                    }
                }
            }
        } catch (Exception e) {
        }
        // Called even when every lookup failed; a null bitmap selects the solid background color.
        applyBackground(bitmap);
    }

    /**
     * Applies the kept blur bitmap again after the base class resets playback state; a null field
     * gives the plain color.
     */
    @Override
    public void resetPlaybackState() {
        super.resetPlaybackState();
        applyBackground(backgroundBitmap);
    }

    /**
     * Posts the background lookup to the grid's message queue, so it runs after onCreate returns
     * instead of blocking it.
     */
    public final void postLoadBackground() {
        gridView.post(new Runnable() {
            @Override
            public void run() {
                loadBackground();
            }
        });
    }

    /**
     * Chooses the source kind by a fixed priority: artist id, then album artist, composer and
     * genre; an album id alone or no id at all gives 1. With both artistId and albumId set, for
     * example, the type is 0.
     */
    public final void resolveBrowserType() {
        if (!TextUtils.isEmpty(artistId)) {
            browserType = 0;
        } else if (!TextUtils.isEmpty(albumArtistId)) {
            browserType = 3;
        } else if (!TextUtils.isEmpty(composerId)) {
            browserType = 4;
        } else if (!TextUtils.isEmpty(genreId)) {
            browserType = 2;
        } else {
            browserType = 1;
        }
    }

    /**
     * Sets the window title from the source names, repairing their encoding with characterSet.
     * Inside an album it shows "artist / album" when both names are known and only the album when
     * the artist is unknown. When the album is unknown too it falls back to the albums_title
     * resource. Without an album id it shows the artist name, or the unknown-artist string.
     */
    public final void updateTitle() {
        try {
            String fixedArtistName = TextHelper.repairEncodingOrDefaultTrimmed(artistName,
                    getString(R.string.unknown_artist_name), characterSet);
            String fixedAlbumName = TextHelper.repairEncodingOrDefaultTrimmed(albumName,
                    getString(R.string.unknown_album_name), characterSet);
            String combined = fixedArtistName;
            // Example: album "Blue" by unknown artist gives "Blue"; album unknown and artist "Ann"
            // gives the albums_title resource.
            if (albumId != null) {
                if (!TextHelper.isBlankOrUnknown(artistName) && !TextHelper.isBlankOrUnknown(albumName)) {
                    combined = fixedArtistName + " / " + fixedAlbumName;
                } else if (!TextHelper.isBlankOrUnknown(albumName)) {
                    combined = fixedAlbumName;
                } else {
                    combined = null;
                }
            }
            if (combined != null) {
                setStyledTitle(combined);
                if (titleText != null) {
                    titleText.setText(getTitle());
                }
            } else {
                setTitleFromResource(R.string.albums_title);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Derives the album sort preference keys from AlbumBrowserActivity's browse mode and picks the
     * show-album-art key for the source. Must run before onCreate reads showAlbumArt and
     * largeAlbumArt, since those reads use the keys set here.
     */
    public final void initSortPrefs() {
        int browseMode = AlbumBrowserActivity.pickBrowseMode(artistId, genreId, composerId, albumArtistId);
        sortModeKey = AlbumBrowserActivity.sortModePrefKeyFor(browseMode);
        sortOrderKey = AlbumBrowserActivity.sortOrderPrefKeyFor(browseMode);
        try {
            showAlbumArtKey = "ShowAlbumartOnAlbumTab";
            largeAlbumArtKey = "show_large_albumart_albumtrack";

            // The first id present wins, in the order artist, genre, album artist, composer,
            // album; this order differs from resolveBrowserType's, which puts genre after
            // composer.
            if (artistId != null) {
                showAlbumArtKey = "ShowAlbumartOnArtistTab";
            } else if (genreId != null) {
                showAlbumArtKey = "ShowAlbumartOnGenreTab";
            } else if (albumArtistId != null) {
                showAlbumArtKey = "ShowAlbumartOnAlbumArtistTab";
            } else if (composerId != null) {
                showAlbumArtKey = "ShowAlbumartOnComposerTab";
            } else if (albumId != null) {
                showAlbumArtKey = "ShowAlbumartOnAlbumTab";
            }
        } catch (Exception e) {
        }
    }

    /**
     * Landscape and portrait keep separate layout styles under two preference keys, so rotating
     * can switch between list and grid.
     */
    @Override
    public String getLayoutStylePrefKey() {
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            return "layout_style_preferences_artist_track2";
        }
        return "layout_style_preferences_artist_track";
    }

    /**
     * Called when the media store observer fires; it drops the play-all cache and reloads
     * synchronously through refreshAfterChange, keeping the scroll position.
     */
    @Override
    public void onContentRefresh() {
        super.onContentRefresh();

        try {
            Logger.log("CONTENT: AlbumTracksBrowser: onContentChanged by observer");
            resetPlayAllInfo();
            refreshAfterChange();
        } catch (Exception e) {
        }
    }

    /**
     * Fills the subtitle and action bar subtitle with a bracketed summary. Inside a single album
     * it shows the song count plus the summed duration of the album headers in items. Elsewhere it
     * shows album and song counts. An empty summary becomes a single space rather than "[]".
     */
    public final void updateCountText() {
        try {
            String infoText = "";
            String subtitle = " ";
            if (albumId != null) {
                // Before the first load items is null, so the album view gets no summary and shows
                // the single space.
                if (items != null) {
                    infoText = TextHelper.formatSongCount(this, trackCount);
                    long totalPlayTime = 0;
                    // Durations come from the album headers, so a filter that keeps one track of
                    // an album still adds that album's full duration.
                    for (BrowserItem entry : items) {
                        if (entry.album != null) {
                            totalPlayTime += entry.album.duration;
                        }
                    }
                    infoText = TextHelper.appendTrackDuration(this, infoText, totalPlayTime);
                }
            } else {
                infoText = TextHelper.formatAlbumsAndSongs(this, albumCount, trackCount);
            }
            if (!TextUtils.isEmpty(infoText)) {
                subtitle = "[" + infoText + "]";
            }
            subtitleText.setText(subtitle);
            setActionBarSubtitle(subtitle);
        } catch (Exception e) {
        }
    }

    /**
     * Runs a multi-select toolbar action on the checked tracks: add to now playing passes reason
     * 3, play next passes reason 2, and add to playlist opens AddToPlaylistDialog with the sorted
     * flag. An empty selection opens no dialog.
     */
    public final void handleMultiSelectAction(int menuItem, boolean sorted) {
        try {
            ArrayList<MediaItem> selected = adapter.getCheckedTracks();
            switch (menuItem) {
                case R.id.idMultiSelect2_addToNowPlaying:
                    MediaActions.enqueueTracks(this, selected, 3);
                    break;
                case R.id.idMultiSelect2_addToPlaylist:
                    if (!ListUtils.isEmpty(selected)) {
                        new AddToPlaylistDialog(this, selected, null, null, sorted).show();
                    }
                    break;
                case R.id.idMultiSelect2_playNext:
                    MediaActions.enqueueTracks(this, selected, 2);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * With a bitmap it first tries the blur background and keeps the bitmap when that succeeds.
     * Otherwise it tints the grid through BitmapBackground with a color blended from the theme
     * background and tint. Without a bitmap it tries the blur path with null and falls back to the
     * theme's plain background color.
     */
    public final void applyBackground(Bitmap bm) {
        if (bm != null) {
            if (applyBlurBackground(gridView, layoutStyle3, bm)) {
                backgroundBitmap = bm;
            } else {
                int textColor = ColorUtils2.blend(ThemeUtils.getBackgroundColor(),
                        ThemeUtils.getBackgroundTintColor());
                // Black-and-white album art gets alpha 0 for the image; otherwise 0.4 is used.
                float backgroundAlpha = albumArtBw ? 0.0f : 0.4f;
                BitmapBackground.applyBackground(this, gridView, bm, false, 0, backgroundAlpha,
                        ThemeUtils.getBackgroundBlendMode(), 1, null, textColor, 0);
            }
        } else if (!applyBlurBackground(gridView, layoutStyle3, null)) {
            gridView.setBackgroundColor(ThemeUtils.getBackgroundColor());
        }
    }

    /**
     * Rebuilds items from allItems for a filter. A track is kept when its title contains any one
     * of the filter words, ignoring case and accents, and it brings along the album and disc
     * headers met since the last kept track. Those headers then reset, so later matches under the
     * same headers do not repeat them. An empty filter copies allItems unchanged.
     */
    public final void applyFilter(String filter) {
        BrowserItem albumItem = null;
        BrowserItem discItem = null;
        items = new ArrayList<BrowserItem>();
        boolean isFiltered = false;
        if (!TextUtils.isEmpty(filter)) {
            // Words are split on runs of whitespace or on "/", after trimming; "rock/pop  live"
            // gives the three words rock, pop and live.
            String[] tags = filterText3.trim().split("\\s+|/");
            int trackIndex = 0;
            if (tags != null && tags.length > 0) {
                isFiltered = true;
                // Walks allItems in display order, so each header is remembered until a matching
                // track follows it; a header with no matching track below it is dropped.
                for (BrowserItem entry : allItems) {
                    if (entry.album != null) {
                        albumItem = entry;
                    } else if (entry.disc != null) {
                        discItem = entry;
                    } else if (entry.track != null) {
                        for (int i = 0; i < tags.length; i++) {
                            if (TextHelper.containsAccentFreeIgnoreCase(entry.track.title, tags[i])) {
                                // keep the album and disc headers of a matching track
                                if (albumItem != null) {
                                    items.add(albumItem);
                                }
                                if (discItem != null) {
                                    items.add(discItem);
                                }
                                // Kept tracks are renumbered from 0 in match order, and bindView
                                // shows index + 1 as the row number.
                                entry.track.index = trackIndex;
                                items.add(entry);
                                trackIndex++;
                                albumItem = null;
                                discItem = null;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Reached when the filter is empty; items becomes a full copy of allItems.
        if (!isFiltered) {
            items.addAll(allItems);
        }
    }

    /**
     * Sizes rows and grid spacing to the current layout and returns false until the adapter
     * exists. Grid layouts get a column width computed from the grid width minus padding on both
     * sides, and extra vertical spacing for labels. List layouts get no padding beyond the toolbar
     * and bottom offsets, and item sizes from MediaActions.getItemHeight.
     */
    @Override
    public boolean applyBottomInset() {
        super.applyBottomInset();
        if (adapter == null) {
            return false;
        }
        int albumColumnCount = MediaActions.getLayoutType(layoutStyle3);
        if (albumColumnCount != 0) {
            int browserPadding = styleHelper.gridMargin;
            // layout_style_grid_margin switches from the normal to the wide grid margin; that
            // margin is used for outer padding and both spacings.
            boolean useSmallGridMargin = prefs.getBoolean("layout_style_grid_margin", false);
            if (useSmallGridMargin) {
                browserPadding = styleHelper.wideGridMargin;
            }
            // The grid width must already be measured; onCreate only calls this method for list
            // layouts, where the width is not used.
            int adaptiveColumnCount = styleHelper.calculateColumnWidth(gridView.getWidth() - (browserPadding * 2), browserPadding);
            adapter.setItemSize(adaptiveColumnCount, false);
            gridView.setColumnWidth(adaptiveColumnCount);
            gridView.setPadding(browserPadding, getMultiSelectToolbarHeight() + browserPadding, browserPadding, getContentBottomOffset() + browserPadding);
            gridView.setHorizontalSpacing(browserPadding);
            // Vertical spacing adds one and a half label heights to the margin; with a margin of 8
            // and a label height of 20 that is 8 + 30 = 38.
            gridView.setVerticalSpacing(browserPadding + ((styleHelper.labelHeight * 3) / 2));
        } else {
            int scanline_padding = MediaActions.getItemHeight(this, layoutStyle3, textSizeSetting);
            boolean mini = MediaActions.isMiniLayout(this, layoutStyle3);
            // Items are given four fifths of the row height; a row height of 100 gives 80, which
            // bindView uses for the info layout height.
            adapter.setItemSize(scanline_padding * 4 / 5, mini);
            adapter.setLayoutAndTextSize(layoutStyle3, textSizeSetting);
            gridView.setPadding(0, getMultiSelectToolbarHeight() + 0, 0, getContentBottomOffset() + 0);
            gridView.setHorizontalSpacing(0);
            gridView.setVerticalSpacing(0);
        }
        return true;
    }

    /**
     * Adds the selected row to the play queue with the given reason: a track row adds that one
     * track, and an album or disc header adds the matching tracks found by collectTracks in the
     * visible items. With nothing selected nothing happens.
     */
    public final void enqueueCurrent(int reason) {
        try {
            if (trackId >= 0) {
                ArrayList<MediaItem> tracks = new ArrayList<MediaItem>();
                tracks.add(new MediaItem(trackId));
                MediaActions.enqueueTracks(this, tracks, reason);
            } else if (albumId2 >= 0) {
                MediaActions.enqueueTracks(this, collectTracks(albumId2, discNumber), reason);
            }
        } catch (Exception e) {
        }
    }

    /**
     * When large album art can be shown, the last preference slot prepared by the base class is
     * replaced with the large-art switch, read with a default of true and marked not enabled.
     * getControlNames appends the matching label, and setPreferenceFlag handles writes to that
     * last slot.
     */
    @Override
    public void loadPreferenceFlags(String[] prefs, boolean[] flags, boolean[] enables) {
        super.loadPreferenceFlags(prefs, flags, enables);
        if (canShowLargeAlbumArt()) {
            int index = prefs.length - 1;
            prefs[index] = largeAlbumArtKey;
            flags[index] = this.prefs.getBoolean(prefs[index], true);
            enables[index] = false;
        }
    }

    /**
     * Unchecks every track without redrawing, drops the play-all cache and, in multi-select mode,
     * updates the selection counter to 0 of the track count.
     */
    public final void resetSelection() {
        try {
            if (adapter != null) {
                adapter.setAllChecked(false, false);
            }
            resetPlayAllInfo();
            if (isMultiSelectMode()) {
                updateSelectionCount(adapter.getCheckedCount(), adapter.getTrackCount());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Appends the large-art label under the same condition that loadPreferenceFlags uses, so
     * labels and slots line up.
     */
    @Override
    public List<CharSequence> getControlNames() {
        List<CharSequence> names = super.getControlNames();
        if (canShowLargeAlbumArt()) {
            names.add(getString(R.string.show_large_albumart_title));
        }
        return names;
    }

    /**
     * Plays the visible tracks from a row position; -1 starts from no particular track. When
     * nothing is playing it plays at once and replaces the now-playing list. Otherwise it asks:
     * choice 1 adds to the queue without changing now playing, choice 2 replaces it, and any other
     * choice does nothing.
     */
    public final void playSelectionOrAsk(final int position, final boolean clear, final boolean shuffle) {
        try {
            if (!playbackService.isPlaying()) {
                playFromPosition(position, clear, shuffle, true);
            } else {
                MediaActions.showPlayChoiceDialog(this, shuffle, new MediaActions.ChoiceListener() {
                    @Override
                    public void onChoice(int whichchoice) {
                        if (whichchoice == 1) {
                            playFromPosition(position, clear, shuffle, false);
                        } else if (whichchoice == 2) {
                            playFromPosition(position, clear, shuffle, true);
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Always shows the play choice dialog for a tapped track row, passing fromGoto where other
     * callers pass the shuffle flag. Choice 1 plays from the row without clearing, choice 2 plays
     * from it with clear set. Neither choice shuffles.
     */
    public final void showAlbumPlayDialogAt(final int position) {
        try {
            MediaActions.showPlayChoiceDialog(this, fromGoto, new MediaActions.ChoiceListener() {
                @Override
                public void onChoice(int res) {
                    if (res == 1) {
                        playFromPosition(position, false, false, true);
                    } else if (res == 2) {
                        playFromPosition(position, true, false, true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Plays the checked tracks, shuffled in place first when asked. Nothing playing means
     * immediate play from the start. Otherwise choice 1 enqueues with reason 1 and choice 2
     * replaces the now-playing list. An empty selection does nothing.
     */
    public final void playAll(final boolean doShuffle) {
        try {
            final ArrayList<MediaItem> selected = adapter.getCheckedTracks();
            if (doShuffle) {
                Collections.shuffle(selected);
            }
            if (!ListUtils.isEmpty(selected)) {
                if (!playbackService.isPlaying()) {
                    MediaActions.playTracks(this, selected, -1, false);
                } else {
                    MediaActions.showPlayChoiceDialog(this, doShuffle, new MediaActions.ChoiceListener() {
                        @Override
                        public void onChoice(int whichchoice) {
                            if (whichchoice == 1) {
                                MediaActions.enqueueTracks(AlbumTracksBrowserActivity.this, selected, 1);
                            } else if (whichchoice == 2) {
                                MediaActions.playTracks(AlbumTracksBrowserActivity.this, selected, -1, false);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Scrolls to a row. A non-negative selectionPosition is used as is. -1 searches items for the
     * playing track when enterMode is 1 and no edit is in progress, preferring a disc header one
     * or two rows above it. Nothing moves unless isConnected, force or a given position allows it.
     * isConnected is cleared on every exit.
     */
    @Override
    public void onLayoutChanged(boolean force, int selectionPosition) {
        try {
            if (isConnected || force || selectionPosition >= 0) {
                MediaItem current = MediaActions.getCurrentItem();
                if (current != null && current.isValid() && adapter != null) {
                    if (items != null && items.size() > 0) {
                        if (selectionPosition < 0) {
                            selectionPosition = -1;
                            if (enterMode == 1 && !isEditing) {
                                // find the row of the playing track; a disc header one or two rows above is shown instead
                                for (int i = 0; ; i++) {
                                    long itemTrackId;
                                    long currentId;
                                    try {
                                        if (i >= items.size()) {
                                            break;
                                        }
                                        TrackItem b = items.get(i).track;
                                        if (b == null) {
                                            continue;
                                        }
                                        itemTrackId = b.trackId;
                                        currentId = current.getId();
                                    } catch (Exception e) {
                                        break;
                                    }
                                    if (itemTrackId == currentId) {
                                        if (i >= 1 && items.get(i - 1).disc != null) {
                                            selectionPosition = i - 1;
                                        } else if (i >= 2) {
                                            DiscItem c;
                                            try {
                                                c = items.get(i - 2).disc;
                                            } catch (Exception e) {
                                                selectionPosition = i;
                                                break;
                                            }
                                            if (c != null) {
                                                selectionPosition = i - 2;
                                            } else {
                                                selectionPosition = i;
                                            }
                                        } else {
                                            selectionPosition = i;
                                        }
                                    }
                                }
                            }
                        }
                        // A position still at -1 after the search is passed on as is; the shown
                        // code does not pick a fallback row.
                        scrollToPosition(adapter, selectionPosition);
                    }
                }
            }
        } catch (Exception e) {
        }
        isConnected = false;
    }

    /**
     * Plays or queues one track, or an album or disc when trackId is -1. With no playback it plays
     * immediately; otherwise choice 1 enqueues and choice 2 replaces now playing, as playItem
     * decides.
     */
    public final void playTrackOrAlbum(final long trackId, final long albumId2, final int discNumber, final boolean shuffle) {
        try {
            if (!playbackService.isPlaying()) {
                playItem(trackId, albumId2, discNumber, shuffle, true);
            } else {
                MediaActions.showPlayChoiceDialog(this, shuffle, new MediaActions.ChoiceListener() {
                    @Override
                    public void onChoice(int whichchoice) {
                        if (whichchoice == 1) {
                            playItem(trackId, albumId2, discNumber, shuffle, false);
                        } else if (whichchoice == 2) {
                            playItem(trackId, albumId2, discNumber, shuffle, true);
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Must run before a reload, since queryAlbumTracks and the album queries read sortClause.
     */
    public final void updateSortClause() {
        sortClause = buildSortClause(this, sortModeKey, sortOrderKey);
    }

    @Override
    public void toggleMultiSelectMode() {
        super.toggleMultiSelectMode();
        try {
            if (isMultiSelectMode()) {
                adapter.setSelectionMode(true);
            }
        } catch (Exception e) {
        }
    }

    public final void updateTrackSortOrder() {
        trackSortOrder = TrackBrowserActivity.getAlbumSortClause(this);
    }

    /**
     * cancel(true) also triggers the task's onCancelled, which dismisses its progress overlay.
     */
    public final void cancelLoadTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * Deletes the checked track ids through MediaActions with no custom prompt. On completion it
     * leaves multi-select mode and reloads; cancel leaves the selection in place. A null or empty
     * array does nothing.
     */
    public final void deleteTracks(long[] list) {
        if (list != null && list.length > 0) {
            MediaActions.deleteTracks(this, list, null, new MediaActions.ActionCallback() {
                @Override
                public void onComplete(boolean forcecancel) {
                    exitMultiSelectMode();
                    refreshAfterChange();
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    /**
     * Selects the pressed row, then builds the menu for its kind. It returns the two header
     * strings, title and optional subtitle, or null when the row cannot be read, in which case
     * onCreateContextMenu adds no header.
     */
    @Override
    public String[] createContextMenuItems(Menu menu, int type, int position, long id) {
        try {
            selectItem(position);
            BrowserItem item = items.get(contextPosition);
            if (item.album != null) {
                return addAlbumMenuItems(menu, item.album);
            }
            if (item.disc != null) {
                return addDiscMenuItems(menu, item.disc);
            }
            if (item.track != null) {
                return addTrackMenuItems(menu, item.track);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Album header menu: queue, play and shuffle entries in group 0, playlist in group 1, tag
     * editing in group 2 and online and local search in group 3. Search uses id 100, which offers
     * no track search. The header gives the album name with the artist as subtitle, or the
     * unknown-album text alone.
     */
    public final String[] addAlbumMenuItems(Menu menu, AlbumItem item) {
        try {
            menu.add(0, 58, 0, R.string.insertToNowPlayingPlaylist_contextmenu);
            menu.add(0, 28, 0, R.string.addToNowPlayingPlaylist_contextmenu);
            menu.add(0, 5, 0, R.string.play_selection);
            menu.add(0, 60, 0, R.string.play_shuffle);

            menu.add(1, 1, 0, R.string.add_to_playlist);

            menu.add(2, 52, 0, R.string.action_item_edit_tag);
            menu.add(3, 51, 0, R.string.action_item_youtube_search);
            menu.add(3, 50, 0, R.string.action_item_download_albumart);
            menu.add(3, 100, 0, getString(R.string.search_title) + "...");

            // Slot 1 stays null when the artist is unknown; TextHelper.joinWithSlash then receives
            // a null second part.
            String[] headers2 = new String[2];
            if (TextHelper.isBlankOrUnknown(trackAlbum)) {
                headers2[0] = getString(R.string.unknown_album_name);
            } else {
                headers2[0] = TextHelper.fixMojibakeTrimmed(trackAlbum, characterSet);
                if (!TextHelper.isBlankOrUnknown(trackArtist)) {
                    headers2[1] = TextHelper.fixMojibakeTrimmed(trackArtist, characterSet);
                }
            }
            return headers2;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs a row action by numeric id on the selection stored by selectItem, after letting the
     * base class try first. It returns true when the id was handled here and false for unknown ids
     * or any exception. Ids match those added by the menu builders, the swipe buttons and the
     * album header buttons.
     */
    @Override
    public boolean onContextItemSelected2(int menuitemid) {
        if (super.onContextItemSelected2(menuitemid)) {
            return true;
        }

        boolean handled = true;
        try {
            switch (menuitemid) {
                // Add to playlist: one track with its path and file name, or the album's or disc's
                // visible tracks; an empty list opens no dialog.
                case 1: {
                    ArrayList<MediaItem> tracks = new ArrayList<MediaItem>();
                    if (trackId >= 0) {
                        tracks.add(new MediaItem(trackId, trackPath, trackFileName));
                    } else if (albumId2 >= 0) {
                        tracks = collectTracks(albumId2, discNumber);
                    }
                    if (!ListUtils.isEmpty(tracks)) {
                        new AddToPlaylistDialog(this, tracks, null, null, false).show();
                    }
                    break;
                }
                case 2:
                    MediaActions.toggleRingtone(this, trackId);
                    break;
                case 5:
                    playTrackOrAlbum(trackId, albumId2, discNumber, false);
                    break;
                // Delete one track after a confirmation prompt. The plain "delete \"title\"?" text
                // is built first and kept if the formatted prompts throw.
                case 10: {
                    long[] list = new long[]{
                            trackId
                    };
                    String prompt = getString(R.string.delete_item) + " \"" + TextHelper.fixMojibakeTrimmed(trackTitle, characterSet) + "\"?";
                    try {
                        if (TextHelper.isBlankOrUnknown(trackArtist)) {
                            prompt = String.format(getString(R.string.delete_confirm_song), TextHelper.fixMojibakeTrimmed(trackTitle, characterSet));
                        } else {
                            // The two-name prompt replaces the %t placeholder with the title and
                            // %a with the artist; the one-name prompt goes through String.format.
                            prompt = getString(R.string.delete_confirm_song2);
                            prompt = prompt.replace("%t", TextHelper.fixMojibakeTrimmed(trackTitle, characterSet));
                            prompt = prompt.replace("%a", TextHelper.fixMojibakeTrimmed(trackArtist, characterSet));
                        }
                    } catch (Exception e) {
                    }
                    MediaActions.deleteTracks(this, list, prompt, new MediaActions.ActionCallback() {
                        @Override
                        public void onComplete(boolean forcecancel) {
                            refreshAfterChange();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    break;
                }
                case 15:
                // Search dialog: rows 0 and 1 search by artist and by artist plus album. Only id
                // 15, the track menu's search, adds row 2, a search by artist and title. Failed
                // searches show a no-result toast.
                case 100: {
                    List<CharSequence> searchItems = new ArrayList<CharSequence>();
                    searchItems.add(MediaActions.makeMenuItem(this, R.string.search_artist,
                            R.drawable.ic_menu_artist));
                    searchItems.add(MediaActions.makeMenuItem(this, R.string.search_album,
                            R.drawable.ic_menu_album));
                    if (menuitemid == 15) {
                        searchItems.add(MediaActions.makeMenuItem(this, R.string.search_track,
                                R.drawable.ic_menu_track));
                    }
                    CharSequence[] stringItems = searchItems.toArray(new CharSequence[0]);
                    new AlertDialog.Builder(this).setTitle(R.string.search_title)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                }
                            })
                            .setItems(stringItems, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                    if (which == 0) {
                                        if (!searchMediaArtist(trackArtist)) {
                                            Toast.makeText(AlbumTracksBrowserActivity.this,
                                                    R.string.auto_playback_state_no_search_result,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (which == 1) {
                                        if (!searchMediaAlbum(trackArtist, trackAlbum)) {
                                            Toast.makeText(AlbumTracksBrowserActivity.this,
                                                    R.string.auto_playback_state_no_search_result,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        if (!launchMediaSearch(trackArtist, trackTitle)) {
                                            Toast.makeText(AlbumTracksBrowserActivity.this,
                                                    R.string.auto_playback_state_no_search_result,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            })
                            .create().show();
                    break;
                }
                // Share dialog with four rows: audio file, audio plus album art, album art alone,
                // and text only. The two album art rows run PlaylistTask with true and false as
                // its second argument.
                case 19: {
                    CharSequence[] shareItems = {
                            MediaActions.makeMenuItem(this, R.string.audiofile_attachment, R.drawable.ic_menu_track),
                            MediaActions.makeMenuItem(this, R.string.albumart_audio_attachment, R.drawable.ic_menu_track),
                            MediaActions.makeMenuItem(this, R.string.albumart_attachment, R.drawable.ic_menu_background_mode),
                            MediaActions.makeMenuItem(this, R.string.nothing_attachment, R.drawable.ic_menu_empty)
                    };
                    new AlertDialog.Builder(this).setTitle(R.string.share)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                }
                            })
                            .setItems(shareItems, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                    // Names are decoded with characterSet before sharing; terms[0]
                                    // and terms[1] go on as title and artist.
                                    String[] terms = MediaActions.decodeNames(AlbumTracksBrowserActivity.this,
                                            trackTitle, trackArtist, characterSet);
                                    if (which == 0) {
                                        MediaActions.shareAudioFile(AlbumTracksBrowserActivity.this, terms[0], terms[1],
                                                trackPath, true);
                                    } else if (which == 1) {
                                        new PlaylistTask(AlbumTracksBrowserActivity.this, true, terms[0], terms[1],
                                                trackId, albumId2, trackPath).execute(new Void[0]);
                                    } else if (which == 2) {
                                        new PlaylistTask(AlbumTracksBrowserActivity.this, false, terms[0], terms[1],
                                                trackId, albumId2, trackPath).execute(new Void[0]);
                                    } else if (which == 3) {
                                        MediaActions.shareText(AlbumTracksBrowserActivity.this, terms[0], terms[1]);
                                    }
                                }
                            })
                            .create().show();
                    break;
                }
                case 27:
                    showFileInfoDialog(trackPath, trackFileName);
                    break;
                // Ids 28 and 58 both queue the selected row, with reasons 3 and 2, the same pair
                // the multi-select toolbar uses for add to now playing and play next.
                case 28:
                    enqueueCurrent(3);
                    break;
                case 37:
                    onLayoutChanged(true, -1);
                    break;
                // Album art download is blocked with a feature notice when FeatureFlags forbids
                // it; otherwise a track row searches as type 0 by title and an album or disc row
                // by album.
                case 50:
                    if (!FeatureFlags.isAlbumArtDownloadAllowed(this)) {
                        MediaActions.showFeatureUnavailable(this, getString(R.string.action_item_download_albumart));
                    } else if (trackId >= 0) {
                        playTrackSearch(0);
                    } else if (albumId2 >= 0) {
                        playAlbumById(0);
                    }
                    break;
                // Same searches as id 50 with type 1 and without the feature check.
                case 51:
                    if (trackId >= 0) {
                        playTrackSearch(1);
                    } else if (albumId2 >= 0) {
                        playAlbumById(1);
                    }
                    break;
                // Tag editing: one track, or every id MediaActions.getAlbumTrackIds returns for
                // the album and the browsed artist.
                case 52:
                    if (trackId >= 0) {
                        editTagsForSong(trackId, null);
                    } else if (albumId2 >= 0) {
                        editTagsForSongs(MediaActions.getAlbumTrackIds(this, albumId2, artistId));
                    }
                    break;
                case 58:
                    enqueueCurrent(2);
                    break;
                // Shuffle play always takes the album path by passing -1 for the track, so a disc
                // header shuffles only that disc.
                case 60:
                    playTrackOrAlbum(-1, albumId2, discNumber, true);
                    break;
                // Shown on track rows when billingChecked is set; it runs PlayFromHereRunner for
                // the selected track.
                case 61:
                    addAlbumToPlaylist(trackId, albumId2);
                    break;
                case 82:
                    if (trackId >= 0) {
                        toggleFavorite(new MediaItem(trackId, trackPath, trackFileName), trackTitle);
                    }
                    break;
                // Goto actions open the selected track's artist or album; addTrackMenuItems only
                // offers them when FeatureFlags allows goto and the screen was not opened from
                // goto.
                case 102:
                    openArtist(trackArtistId);
                    break;
                case 103:
                    openAlbum(albumId2);
                    break;
                default:
                    handled = false;
                    break;
            }
        } catch (Exception e) {
            return false;
        }
        return handled;
    }

    /**
     * Disc header menu: the same queue, play, shuffle and playlist entries as the album menu,
     * without tag or search entries. The header is "album - disc label", with the artist as
     * subtitle when known.
     */
    public final String[] addDiscMenuItems(Menu menu, DiscItem item) {
        try {
            menu.add(0, 58, 0, R.string.insertToNowPlayingPlaylist_contextmenu);
            menu.add(0, 28, 0, R.string.addToNowPlayingPlaylist_contextmenu);
            menu.add(0, 5, 0, R.string.play_selection);
            menu.add(0, 60, 0, R.string.play_shuffle);
            menu.add(1, 1, 0, R.string.add_to_playlist);
            String[] headers2 = new String[2];
            if (TextHelper.isBlankOrUnknown(trackAlbum)) {
                headers2[0] = getString(R.string.unknown_album_name);
            } else {
                headers2[0] = TextHelper.fixMojibakeTrimmed(trackAlbum, characterSet);

                // A tag_discnum text containing "#" gets it replaced by the disc number; otherwise
                // the number is appended after a space. With a text of "Disc #" and disc 2 the
                // result is "Disc 2".
                String discStr = getString(R.string.tag_discnum);
                if (discStr.contains("#")) {
                    discStr = discStr.replace("#", String.valueOf(item.discNumber));
                } else {
                    discStr = discStr + " " + String.valueOf(item.discNumber);
                }
                headers2[0] = headers2[0] + " - " + discStr;
                if (!TextHelper.isBlankOrUnknown(trackArtist)) {
                    headers2[1] = TextHelper.fixMojibakeTrimmed(trackArtist, characterSet);
                }
            }
            return headers2;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Track row menu, grouped 0 to 4. Entries that need a track id (favorites, playlist, album
     * art, share, goto, ringtone) are left out when trackId is -1. Delete and tag editing are
     * added but disabled when FileUtils or FileTypeUtil reject the file path. The header is the
     * title, with the artist as subtitle when known.
     */
    public final String[] addTrackMenuItems(Menu menu, TrackItem info) {
        try {
            boolean hasTrackId = trackId >= 0;
            // "Play all from this" appears only when billingChecked is set; the swipe play-all
            // button in bindView follows the same flag.
            if (billingChecked) {
                menu.add(0, 61, 0, R.string.play_all_from_this);
            }
            menu.add(0, 58, 0, R.string.insertToNowPlayingPlaylist_contextmenu);
            menu.add(0, 28, 0, R.string.addToNowPlayingPlaylist_contextmenu);
            menu.add(0, 5, 0, R.string.play_selection);
            // The favorites entry reads the current favorite state now, so it toggles between add
            // and remove labels under the same id 82.
            if (hasTrackId) {
                boolean isFavorite = JMediaContentProvider.isFavorite(this, new MediaItem(trackId));
                if (isFavorite) {
                    menu.add(1, 82, 0, R.string.remove_from_favorites);
                } else {
                    menu.add(1, 82, 0, R.string.add_to_favorites);
                }
                menu.add(1, 1, 0, R.string.add_to_playlist);
            }
            menu.add(2, 10, 0, R.string.delete_item).setEnabled(
                    FileUtils.isDeletable(trackPath, false));
            menu.add(2, 52, 0, R.string.action_item_edit_tag).setEnabled(
                    FileTypeUtil.isTagEditable(trackPath));
            menu.add(3, 51, 0, R.string.action_item_youtube_search);
            if (hasTrackId) {
                menu.add(3, 50, 0, R.string.action_item_download_albumart);
            }
            if (FeatureFlags.isShareEnabled() && hasTrackId) {
                menu.add(3, 19, 0, getString(R.string.share) + "...").setIcon(R.drawable.ic_menu_share);
            }
            menu.add(3, 15, 0, getString(R.string.search_title) + "...");

            if (FeatureFlags.isGotoEnabled() && hasTrackId && !fromGoto) {
                // Goto artist is left out when browsing an artist (type 0). Goto album is also
                // left out for album browsing (type 1), since in both cases the target is already
                // shown.
                if (browserType == 3 || browserType == 4 || browserType == 2 || browserType == 1) {
                    menu.add(3, 102, 0, getString(R.string.goto_artist));
                }
                if (browserType == 3 || browserType == 4 || browserType == 2) {
                    menu.add(3, 103, 0, getString(R.string.goto_album));
                }
            }
            // Ringtone entries are omitted for tracks MediaActions reports as blocked; otherwise
            // the label depends on whether the track is already the ringtone.
            if (hasTrackId && !MediaActions.isRingtoneBlocked(this, trackId)) {
                if (MediaActions.isRingtone(this, trackId)) {
                    menu.add(4, 2, 0, R.string.ringtone_unset_menu);
                } else {
                    menu.add(4, 2, 0, R.string.ringtone_menu_short);
                }
            }
            menu.add(4, 27, 0, R.string.file_info);

            String[] headers2 = new String[2];
            headers2[0] = TextHelper.fixMojibakeTrimmed(trackTitle, characterSet);
            if (!TextHelper.isBlankOrUnknown(trackArtist)) {
                headers2[1] = TextHelper.fixMojibakeTrimmed(trackArtist, characterSet);
            }
            return headers2;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs the delete and tag editing toolbar actions on the checked track ids; other ids are
     * ignored.
     */
    public final void handleSelectionAction(int menuItem) {
        try {
            long[] selected = adapter.getCheckedTrackIds();
            if (menuItem == R.id.idMultiSelect2_delete) {
                deleteTracks(selected);
            } else if (menuItem == R.id.idMultiSelect2_editTag) {
                editTagsForSongs(selected);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Saves the scroll state, reloads synchronously and broadcasts tracksortchanged.
     * setBrowserItems restores the saved state after the new rows are in place.
     */
    public final void refreshAfterChange() {
        storeListState();
        reloadItems(false);
        Logger.sendBroadcast(this, new Intent("com.selneria.jetaudioplut.tracksortchanged"));
    }

    /**
     * Applies a changed setting after the base class has seen it. Changes that alter row layout
     * call applyBottomInset and resetAdapter, while encoding and album art changes also clear the
     * image memory cache. Every exception, including a null adapter, is ignored.
     */
    @Override
    public void handlePreferenceChange(String key, Intent intent) {
        super.handlePreferenceChange(key, intent);
        try {
            if (key.equalsIgnoreCase("CharacterSetChange")) {
                ImageLoader.clearMemoryCache();
                adapter.notifyDataSetChanged();
            } else if (key.equalsIgnoreCase("LayoutStyleChange")) {
                // The new style arrives under the current orientation's key; -1 means the extra is
                // absent and the style stays. The column count is switched with the layout type,
                // as in setupGrid.
                int style = intent.getIntExtra(getLayoutStylePrefKey(), -1);
                if (style >= 0) {
                    layoutStyle3 = style;
                    styleHelper.setLayoutStyle(this, this, style);
                    applyBottomInset();
                    if (MediaActions.getLayoutType(layoutStyle3) == 0) {
                        gridView.setNumColumns(1);
                    } else {
                        gridView.setNumColumns(GridView.AUTO_FIT);
                    }
                    resetAdapter(gridView, adapter, false);
                }
                // The text size is read from the same intent separately, so one broadcast can
                // change both style and size.
                style = intent.getIntExtra("layout_textsize", -1);
                if (style >= 0) {
                    textSizeSetting = style;
                    applyBottomInset();
                    resetAdapter(gridView, adapter, true);
                }
            } else if (key.equalsIgnoreCase("ShowAlbumart")) {
                if (intent.hasExtra(showAlbumArtKey)) {
                    showAlbumArt = intent.getBooleanExtra(showAlbumArtKey, true);
                    ImageLoader.clearMemoryCache();
                    applyBottomInset();
                    resetAdapter(gridView, adapter, true);
                }
            } else if (key.equalsIgnoreCase(largeAlbumArtKey)) {
                // The key matches the one loadPreferenceFlags put in the last slot; the value is
                // read again from preferences, with true as the default.
                largeAlbumArt = prefs.getBoolean(largeAlbumArtKey, true);
                resetAdapter(gridView, adapter, false);
            } else if (key.equalsIgnoreCase("browser_albumart_bw")) {
                ImageLoader.clearMemoryCache();
                resetAdapter(gridView, adapter, true);
            } else if (key.equalsIgnoreCase("BackgroundFlagChange")) {
                // Reloads the background image, which also applies the new on or off switch.
                loadBackground();
            } else if (key.equalsIgnoreCase("TagChanged")) {
                adapter.notifyDataSetChanged();
            } else if (key.equalsIgnoreCase("browser_use_swipe_buttons")) {
                // Swipe availability is read again and the adapter reset, so new row views get
                // swipe wiring or lose it.
                adapter.loadSwipePrefs();
                resetAdapter(gridView, adapter, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the album sort dialog with choices that depend on the source kind and preselects the
     * stored mode. Picking a row only changes sortMode; ascending or descending saves mode and
     * order (0 or 1) under the album sort keys, rebuilds sortClause and reloads. isPaused is set
     * so the reload scrolls to the first row. Multi-select mode is left first.
     */
    public void showAlbumSortDialog() {
        exitMultiSelectMode();

        // The default mode when nothing is stored comes from AlbumBrowserActivity.defaultSortType
        // for the browse mode.
        int browseType = AlbumBrowserActivity.pickBrowseMode(artistId, genreId, composerId, albumArtistId);
        sortMode = prefs.getInt(sortModeKey,
                AlbumBrowserActivity.defaultSortType(browseType));
        Logger.log("EXTMETA: AlbumTracksBrowser: sort: mode: " + sortModeKey
                + ", order: " + sortOrderKey);

        String TITLE_SORT = getString(R.string.AlbumBrowserSortOrderTitleContextMenu);
        String ARTISTNAME_SORT = getString(R.string.CursorArtistSortOrderContextMenu);
        String YEAR_SORT = getString(R.string.AlbumBrowserSortOrderYearContextMenu);

        final List<CharSequence> list = new ArrayList<CharSequence>();
        final List<Integer> list2 = new ArrayList<Integer>();
        // Album, genre and no-source views offer modes 0 to 4: title, artist/title, artist/year,
        // year and number of songs. list2 maps each dialog row to the mode number that
        // buildSortClause reads.
        if (browserType != 0 && browserType != 3 && browserType != 4) {
            list.add(TITLE_SORT);
            list.add(ARTISTNAME_SORT + " / " + TITLE_SORT);
            list.add(ARTISTNAME_SORT + " / " + YEAR_SORT);
            list.add(YEAR_SORT);
            list.add(getResources().getString(R.string.AlbumBrowserSortOrderNumberOfSongsContextMenu));
            list2.add(0);
            list2.add(1);
            list2.add(2);
            list2.add(3);
            list2.add(4);

            // Date added, mode 5, is added when FeatureFlags.useMediaLibrary() is true; without
            // the media library the inner type check decides.
            if (!FeatureFlags.useMediaLibrary()) {
                if (browserType == 3 || browserType == 4) {
                    list.add(getResources().getString(R.string.CursorDateAddedSortOrderContextMenu));
                    list2.add(5);
                }
            } else {
                list.add(getResources().getString(R.string.CursorDateAddedSortOrderContextMenu));
                list2.add(5);
            }
        } else {
            // Artist, album artist and composer views offer title (0), year (3) and number of
            // songs (4); for stored mode 3 the preselected row is 1.
            list.add(TITLE_SORT);
            list.add(YEAR_SORT);
            list.add(getResources().getString(R.string.AlbumBrowserSortOrderNumberOfSongsContextMenu));
            list2.add(0);
            list2.add(3);
            list2.add(4);

            if (FeatureFlags.useMediaLibrary()) {
                list.add(getResources().getString(R.string.CursorDateAddedSortOrderContextMenu));
                list2.add(5);
            }
        }

        // A stored mode not offered, such as 1 in an artist view, falls back to the first row.
        sortIndex = 0;
        for (int i = 0; i < list2.size(); i++) {
            if (list2.get(i) == sortMode) {
                sortIndex = i;
                break;
            }
        }

        CharSequence[] stringItems = list.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.SortSubMenuTitle)
                .setNegativeButton(R.string.descending,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // Descending writes order 1; the ascending button below writes 0,
                                // matching the two branches of buildSortClause.
                                MediaActions.putIntPreference(AlbumTracksBrowserActivity.this, sortModeKey, sortMode);
                                MediaActions.putIntPreference(AlbumTracksBrowserActivity.this, sortOrderKey, 1);
                                updateSortClause();
                                isPaused = true;
                                refreshAfterChange();
                                resetPlayAllInfo();
                            }
                        })
                .setPositiveButton(R.string.ascending,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                MediaActions.putIntPreference(AlbumTracksBrowserActivity.this, sortModeKey, sortMode);
                                MediaActions.putIntPreference(AlbumTracksBrowserActivity.this, sortOrderKey, 0);
                                updateSortClause();
                                isPaused = true;
                                refreshAfterChange();
                                resetPlayAllInfo();
                            }
                        })
                .setSingleChoiceItems(stringItems, sortIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                sortMode = list2.get(which);
                            }
                        });
        AlertDialog aDialog = builder.create();
        aDialog.show();
        // highlight the button of the current sort order
        if (prefs.getInt(sortOrderKey, 0) == 0) {
            // The button for the stored order gets bold italic text, so the current direction is
            // visible before a choice.
            aDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        } else {
            aDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        }
    }

    /**
     * Shows the track sort dialog with three modes, track number (4), title (0) and duration (5),
     * stored under TrackBrowserActivity's album sort keys. It defaults to 4 and saves the same way
     * as the album dialog, then rebuilds trackSortOrder and reloads.
     */
    public final void showTrackSortDialog() {
        exitMultiSelectMode();

        final String PREFS_SORT_MODE_KEY = TrackBrowserActivity.getAlbumSortModeKey();
        final String PREFS_SORT_ORDER_KEY = TrackBrowserActivity.getAlbumSortOrderKey();
        // The same key decides in queryAlbumTracksV2 whether disc headers appear, since they are
        // built only under mode 4.
        sortMode = prefs.getInt(PREFS_SORT_MODE_KEY, 4);

        final List<CharSequence> list = new ArrayList<CharSequence>();
        final List<Integer> list2 = new ArrayList<Integer>();
        list.add(getString(R.string.tag_tracknum));
        list.add(getString(R.string.CursorTitleSortOrderContextMenu));
        list.add(getResources().getString(R.string.CursorDurationSortOrderContextMenu));
        list2.add(4);
        list2.add(0);
        list2.add(5);

        sortIndex = 0;
        for (int i = 0; i < list2.size(); i++) {
            if (list2.get(i) == sortMode) {
                sortIndex = i;
                break;
            }
        }

        CharSequence[] stringItems = list.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.SortSubMenuTitle)
                .setNegativeButton(R.string.descending,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                MediaActions.putIntPreference(AlbumTracksBrowserActivity.this,
                                        PREFS_SORT_MODE_KEY, sortMode);
                                MediaActions.putIntPreference(AlbumTracksBrowserActivity.this,
                                        PREFS_SORT_ORDER_KEY, 1);
                                updateTrackSortOrder();
                                isPaused = true;
                                refreshAfterChange();
                                resetPlayAllInfo();
                            }
                        })
                .setPositiveButton(R.string.ascending,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                MediaActions.putIntPreference(AlbumTracksBrowserActivity.this,
                                        PREFS_SORT_MODE_KEY, sortMode);
                                MediaActions.putIntPreference(AlbumTracksBrowserActivity.this,
                                        PREFS_SORT_ORDER_KEY, 0);
                                updateTrackSortOrder();
                                isPaused = true;
                                refreshAfterChange();
                                resetPlayAllInfo();
                            }
                        })
                .setSingleChoiceItems(stringItems, sortIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // Picking a row only sets sortMode; nothing is stored until
                                // ascending or descending is pressed, and dismissing the dialog
                                // discards the pick.
                                sortMode = list2.get(which);
                            }
                        });
        AlertDialog aDialog = builder.create();
        aDialog.show();
        // highlight the button of the current sort order
        if (prefs.getInt(PREFS_SORT_ORDER_KEY, 0) == 0) {
            aDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        } else {
            aDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        }
    }

    /**
     * Legacy query: lists the albums for the album id or the artist id with sortClause, then
     * queries each album's tracks with trackSortOrder and emits an album header, optional disc
     * headers and the tracks. Without either id it returns an empty list. Any exception ends the
     * walk and returns the rows built so far.
     */
    public final ArrayList<BrowserItem> queryAlbumTracks(Context context) {
        ArrayList<BrowserItem> allItems = new ArrayList<BrowserItem>();
        try {
            String[] cols = new String[]{
                    "_id", "title", "artist", "album", "duration", "track", "_data"
            };
            // Adds the genre column to the track projection only where FeatureFlags says it is
            // supported; genreIdx is then -1 and genres stay empty.
            if (FeatureFlags.supportsGenre()) {
                List<String> temp = new ArrayList<>(Arrays.asList(cols));
                temp.add("genre");
                cols = temp.toArray(new String[temp.size()]);
            }

            // A null id becomes -1; with only an album id, the per-album track query therefore
            // passes -1 as the artist.
            long albumId = this.albumId != null ? Long.valueOf(this.albumId) : -1;
            long artId = artistId != null ? Long.valueOf(artistId) : -1;
            Cursor groupCursor = null;
            if (this.albumId != null) {
                groupCursor = AlbumBrowserActivity.queryAlbumById(context, albumId, sortClause);
            } else if (artistId != null) {
                groupCursor = AlbumBrowserActivity.queryAlbums(context, artId, sortClause);
            }
            // Albums come from a single-album query when an album id is given, otherwise from the
            // artist's albums.
            if (groupCursor != null && groupCursor.getCount() > 0) {
                // The album id column is album_id when present, else the cursor's _id.
                int albumidIdx = groupCursor.getColumnIndex("album_id");
                if (albumidIdx < 0) {
                    albumidIdx = groupCursor.getColumnIndexOrThrow("_id");
                }
                int albumIdx = groupCursor.getColumnIndexOrThrow("album");
                int yearIdx = groupCursor.getColumnIndexOrThrow("minyear");
                // getColumnIndexOrThrow throws when neither song count column exists, which ends
                // the load through the outer catch.
                if (groupCursor.getColumnIndex("numsongs_by_artist") < 0) {
                    groupCursor.getColumnIndexOrThrow("numsongs");
                }

                groupCursor.moveToFirst();
                int index = 0;
                // index counts tracks across all albums, so TrackItem.index is the running
                // position over the whole list and bindView shows index + 1.
                for (int i = 0; i < groupCursor.getCount(); i++) {
                    long albumId2 = groupCursor.getLong(albumidIdx);

                    Cursor trackCursor = TrackBrowserActivity.queryTracksSimple(context, cols,
                            artId, albumId2, trackSortOrder, false);
                    if (trackCursor != null && trackCursor.getCount() > 0) {
                        ArrayList<TrackItem> tracks = new ArrayList<TrackItem>();
                        int trackIdIdx = trackCursor.getColumnIndexOrThrow("_id");
                        int titleIdx = trackCursor.getColumnIndexOrThrow("title");
                        int artistIdx = trackCursor.getColumnIndexOrThrow("artist");
                        int albumIdx2 = trackCursor.getColumnIndexOrThrow("album");
                        int durationIdx = trackCursor.getColumnIndexOrThrow("duration");
                        int trackIdx = trackCursor.getColumnIndexOrThrow("track");
                        int filePathIdx = trackCursor.getColumnIndexOrThrow("_data");
                        int genreIdx = trackCursor.getColumnIndex("genre");

                        trackCursor.moveToFirst();

                        long totalDuration = 0;
                        // The album header takes the genre of the last track in the album that has
                        // a non-empty one.
                        String genre = "";
                        int oldDiscNumber = -1;
                        boolean hasDisc = false;
                        for (int j = 0; j < trackCursor.getCount(); j++) {
                            long trackId = trackCursor.getLong(trackIdIdx);
                            TrackItem track = new TrackItem(index, -1, artId, albumId2, trackId, trackCursor.getString(titleIdx));
                            track.artist = trackCursor.getString(artistIdx);
                            track.album = trackCursor.getString(albumIdx2);
                            track.duration = trackCursor.getInt(durationIdx);
                            // lengthMs receives the track column, not a duration; disc numbers are
                            // derived from it below.
                            track.lengthMs = trackCursor.getInt(trackIdx);
                            track.path = trackCursor.getString(filePathIdx);
                            if (genreIdx >= 0) {
                                track.genre = trackCursor.getString(genreIdx);
                                if (!TextUtils.isEmpty(track.genre)) {
                                    genre = track.genre;
                                }
                            }
                            totalDuration += track.duration;

                            // the disc number is encoded in the thousands of the track number
                            int newDiscNumber = track.lengthMs / 1000;
                            // hasDisc only turns true when the disc number changes inside one
                            // album. An album whose tracks are all 1001 to 1012 gets no disc
                            // header, while 1001, 1002, 2001 does.
                            if (oldDiscNumber >= 0 && oldDiscNumber != newDiscNumber) {
                                hasDisc = true;
                            }
                            oldDiscNumber = newDiscNumber;

                            tracks.add(track);

                            trackCursor.moveToNext();
                            index++;
                        }
                        // Albums whose track query returned no rows get no header; their group
                        // position i is still used up.
                        if (tracks.size() > 0) {
                            String name = groupCursor.getString(albumIdx);
                            // The header's index is the album's position in the album cursor, and
                            // bindView adds top spacing above headers whose index is above 0.
                            AlbumItem album = new AlbumItem(i, albumId2, name);
                            album.year = groupCursor.getInt(yearIdx);
                            album.trackCount = tracks.size();
                            album.duration = totalDuration;
                            album.genre = genre;
                            allItems.add(new BrowserItem(album));

                            // Second pass: tracks 1001, 1002 and 2001 give a Disc 1 header, two
                            // tracks, a Disc 2 header and one track. Tracks numbered below 1000
                            // get disc 0 and no header.
                            oldDiscNumber = -1;
                            for (TrackItem track : tracks) {
                                if (hasDisc) {
                                    int newDiscNumber = track.lengthMs / 1000;
                                    if (newDiscNumber > 0 && oldDiscNumber != newDiscNumber) {
                                        allItems.add(new BrowserItem(new DiscItem(albumId2,
                                                newDiscNumber, name)));
                                    }
                                    track.discNumber = newDiscNumber;
                                    oldDiscNumber = newDiscNumber;
                                }
                                allItems.add(new BrowserItem(track));
                            }
                        }
                    }
                    // Each track cursor is closed before the album cursor moves on.
                    if (trackCursor != null) {
                        trackCursor.close();
                    }
                    groupCursor.moveToNext();
                }
            }
            if (groupCursor != null) {
                groupCursor.close();
            }
        } catch (Exception e) {
        }

        return allItems;
    }

    /**
     * Library query used with the media library or for album artist and composer sources.
     * MediaListLoader returns artists with their albums and tracks, and each album becomes a
     * header, optional disc headers and its tracks. Exceptions end the walk and return the rows
     * built so far.
     */
    public final ArrayList<BrowserItem> queryAlbumTracksV2(Context context) {
        ArrayList<BrowserItem> allItems = new ArrayList<BrowserItem>();
        try {
            Logger.startTiming();

            Logger.log("EXTMETA: getAlbumTrackInfos_v2: artist_id: " + artistId
                    + ",  album_id: " + albumId + ",  genre_id: " + genreId
                    + ",  albumartist_id: " + albumArtistId
                    + ",  composer_id: " + composerId + ", ");

            ArrayList<MediaListLoader.ArtistEntry> artists = new ArrayList<MediaListLoader.ArtistEntry>();
            WhereClause extraWhere = null;
            // With an album id the lookup by artist, genre, album artist or composer is restricted
            // to that album by an extra where clause; the album-only lookup below uses the id
            // directly and needs none.
            if (albumId != null) {
                extraWhere = new WhereClause();
                extraWhere.addCondition("album_id = " + albumId);
            }
            // Each source kind passes its own numeric mode to MediaListLoader.loadArtists: 0
            // artist, 11 genre, 2 album artist, 3 composer and 1 album.
            if (artistId != null) {
                artists = MediaListLoader.loadArtists(context, 0, artistId, extraWhere);
            } else if (genreId != null) {
                artists = MediaListLoader.loadArtists(context, 11, genreId, extraWhere);
            } else if (albumArtistId != null) {
                artists = MediaListLoader.loadArtists(context, 2, albumArtistId, extraWhere);
            } else if (composerId != null) {
                artists = MediaListLoader.loadArtists(context, 3, composerId, extraWhere);
            } else if (albumId != null) {
                artists = MediaListLoader.loadArtists(context, 1, albumId, null);
            }

            // trackIndex runs across all artists and albums, like index in the legacy query.
            int trackIndex = 0;
            for (MediaListLoader.ArtistEntry artist : artists) {
                // albumIndex restarts for each artist, so the first album of every artist gets no
                // top spacing in bindView.
                int albumIndex = 0;
                for (MediaListLoader.AlbumEntry album : artist.Albums) {
                    ArrayList<TrackItem> tracks = new ArrayList<TrackItem>();
                    int oldDiscNumber = -1;
                    boolean hasDisc = false;
                    for (MediaListLoader.TrackEntry track : album.Tracks) {
                        TrackItem trackItem = new TrackItem(trackIndex, -1, track);
                        // Disc numbers come from the thousands of TrackNumber, as in the legacy
                        // query: 3007 is disc 3.
                        int newDiscNumber = track.TrackNumber / 1000;
                        if (oldDiscNumber >= 0 && oldDiscNumber != newDiscNumber) {
                            hasDisc = true;
                        }
                        oldDiscNumber = newDiscNumber;

                        tracks.add(trackItem);
                        trackIndex++;
                    }
                    // disc headers only when tracks are sorted by track number
                    if (browserType == 0 || browserType == 1 || browserType == 3 || browserType == 4) {
                        // For every source except genre, disc headers are dropped unless the
                        // stored track sort mode is 4, since another order would scatter a disc's
                        // tracks under repeated headers.
                        int sortMode = prefs.getInt(TrackBrowserActivity.getAlbumSortModeKey(), 4);
                        if (sortMode != 4) {
                            hasDisc = false;
                        }
                    }
                    if (tracks.size() > 0) {
                        String name = album.AlbumName;
                        // The header takes year, genre, track count and total duration from the
                        // library entry rather than summing its tracks.
                        AlbumItem albumItem = new AlbumItem(albumIndex, album);
                        allItems.add(new BrowserItem(albumItem));
                        oldDiscNumber = -1;
                        for (TrackItem track : tracks) {
                            if (hasDisc) {
                                int newDiscNumber = track.lengthMs / 1000;
                                if (newDiscNumber > 0 && oldDiscNumber != newDiscNumber) {
                                    allItems.add(new BrowserItem(new DiscItem(album.albumId,
                                            newDiscNumber, name)));
                                }
                                track.discNumber = newDiscNumber;
                                oldDiscNumber = newDiscNumber;
                            }
                            allItems.add(new BrowserItem(track));
                        }
                    }
                    // albumIndex also advances for albums without tracks.
                    albumIndex += 1;
                }
            }

            Logger.endTiming("initAlbumList");
        } catch (Exception e) {
        }

        return allItems;
    }

    /**
     * Collects the tracks of one album from the visible items, so an active filter limits the
     * result. A discNumber above 0 keeps only that disc's tracks; 0 or -1 keeps all of them.
     * Tracks outside a disc-split album keep discNumber -1 and never match a disc.
     */
    public final ArrayList<MediaItem> collectTracks(long albumId, int discNumber) {
        ArrayList<MediaItem> tracks = new ArrayList<MediaItem>();
        for (BrowserItem entry : items) {
            if (entry.track != null && entry.track.albumId == albumId) {
                if (discNumber > 0) {
                    if (entry.track.discNumber == discNumber) {
                        tracks.add(new MediaItem(entry.track.trackId));
                    }
                } else {
                    tracks.add(new MediaItem(entry.track.trackId));
                }
            }
        }
        return tracks;
    }

    /**
     * Leaves multi-select mode, unchecking every track with a redraw and then turning selection
     * mode off; with no adapter only the base class acts.
     */
    @Override
    public void exitMultiSelectMode() {
        super.exitMultiSelectMode();
        try {
            if (adapter != null) {
                adapter.setAllChecked(false, true);
                adapter.setSelectionMode(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Entry point for swipe and album header buttons: selects the row, then runs the action id
     * exactly like a context menu choice.
     */
    public boolean runContextAction(int action, int position) {
        selectItem(position);
        return onContextItemSelected2(action);
    }

    /**
     * Large album headers are possible on big-screen resources in any orientation, and elsewhere
     * only outside landscape.
     */
    public final boolean canShowLargeAlbumArt() {
        return getResources().getBoolean(R.bool.needBigAD)
                || getOrientation() != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Reloads the rows. It resets the content observer, clears the selection and cancels any
     * running load before starting. With showProgress the query runs as a BackgroundTask behind a
     * progress overlay, and completion applies the rows and scrolls to the playing track. Without
     * it the query runs in place. Errors are printed and otherwise ignored.
     */
    public final void reloadItems(boolean showProgress) {
        try {
            resetContentObserver();
            resetSelection();
            cancelLoadTask();
            if (showProgress) {
                // The overlay is shown from onPreExecute and dismissed both on completion and on
                // cancel, so a cancelled load does not leave it on screen.
                final ProgressHud progressHud = ProgressHud.create(this)
                        .setStyle(ProgressHud.Style.SPIN_INDETERMINATE)
                        .setAnimationSpeed(2)
                        .setGraceTime(500)
                        .setMinShowTime(300)
                        .setDimAmount(0.2F);
                final Context context = this;
                loadTask = new BackgroundTask<String, Integer, Void>() {
                    public ArrayList<BrowserItem> listItems = null;

                    // listItems is filled by doInBackground and applied only here; a cancelled
                    // task never reaches setBrowserItems.
                    @Override
                    public void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        setBrowserItems(listItems);
                        progressHud.dismiss();
                        onLayoutChanged(true, -1);
                    }

                    @Override
                    public Void doInBackground(String... params) {
                        // The legacy query is used only when the media library is off and the
                        // source is neither album artist nor composer; the same rule is repeated
                        // for the synchronous path below.
                        if (!FeatureFlags.useMediaLibrary() && browserType != 3 && browserType != 4) {
                            listItems = queryAlbumTracks(context);
                        } else {
                            listItems = queryAlbumTracksV2(context);
                        }
                        return null;
                    }

                    @Override
                    public void onCancelled() {
                        super.onCancelled();
                        progressHud.dismiss();
                    }

                    @Override
                    public void onPreExecute() {
                        super.onPreExecute();
                        progressHud.show();
                    }
                };
                loadTask.execute(new String[0]);
            } else {
                if (!FeatureFlags.useMediaLibrary() && browserType != 3 && browserType != 4) {
                    setBrowserItems(queryAlbumTracks(this));
                } else {
                    setBrowserItems(queryAlbumTracksV2(this));
                }
                // isPaused is set by the sort dialogs; position 0 then scrolls to the first row.
                // Otherwise the playing track is searched for, and the flag is cleared either way.
                if (isPaused) {
                    onLayoutChanged(false, 0);
                } else {
                    onLayoutChanged(false, -1);
                }
                isPaused = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs a new result. The full rows go into a fresh allItems list and the filter is
     * reapplied to rebuild items. Album and track rows are counted, and the adapter, title,
     * subtitle and scroll position are refreshed. A null result throws at addAll and is printed,
     * leaving allItems empty.
     */
    public final void setBrowserItems(ArrayList<BrowserItem> result) {
        try {
            items = result;
            allItems = new ArrayList<BrowserItem>();
            allItems.addAll(items);
            // applyFilter replaces items with a new list, so items and allItems are never the same
            // list while a filter is active.
            if (!TextUtils.isEmpty(filterText3)) {
                applyFilter(filterText3);
            }

            // Counts come from the filtered rows, so the subtitle and onSortClicked reflect what
            // is visible.
            albumCount = 0;
            trackCount = 0;
            for (BrowserItem item : items) {
                if (item.album != null) {
                    albumCount++;
                } else if (item.track != null) {
                    trackCount++;
                }
            }
            adapter.notifyDataSetChanged();
            // The landscape album title is set after loading; onCreate only sets it earlier for
            // other cases.
            if (albumId != null && getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                updateTitle();
            }
            updateCountText();
            // Scroll state saved by the last storeListState is applied after the rows change.
            restoreListState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles results of activities started from this screen. Code 4 is the new playlist dialog,
     * code 10 a delete confirmation and code 1030 a request that returns song ids. Playlists are
     * identified by the last path segment of the returned URI.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                try {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        if (trackId >= 0) {
                            ArrayList<MediaItem> tracks = new ArrayList<MediaItem>();
                            tracks.add(new MediaItem(trackId, trackPath, trackFileName));
                            // A track is added alone; an album or disc selection adds the tracks
                            // MediaActions.getAlbumTracks returns for the album and browsed
                            // artist, not the visible rows.
                            MediaActions.addToPlaylist(this, Long.valueOf(uri.getLastPathSegment()), tracks, false);
                        } else if (albumId2 >= 0) {
                            ArrayList<MediaItem> tracks = MediaActions.getAlbumTracks(this, albumId2, artistId);
                            MediaActions.addToPlaylist(this, Long.valueOf(uri.getLastPathSegment()), tracks, false);
                        }
                    }
                } catch (Exception e) {
                }
            }
        } else if (requestCode == 10) {
            // The delete result is passed on regardless of outcome; the list only reloads when it
            // succeeded.
            MediaActions.onDeleteResult(this, resultCode, true);
            if (resultCode == RESULT_OK) {
                refreshAfterChange();
            }
        } else if (requestCode == 1030 && resultCode == RESULT_OK) {
            // The song_ids extra is added to the playlist named by the returned URI; a missing or
            // empty array adds nothing.
            try {
                Uri uri = intent.getData();
                if (uri != null) {
                    // add the songs to the playlist
                    long[] ids = intent.getLongArrayExtra("song_ids");
                    if (!ListUtils.isEmpty(ids)) {
                        MediaActions.addToPlaylist(this, Long.valueOf(uri.getLastPathSegment()), ids, false);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * releaseAlbumArt can consume the back press before the activity closes.
     */
    @Override
    public void onBackPressed() {
        if (releaseAlbumArt()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Handles menu ids that onContextItemSelected2 does not: playlist targets (3), new playlist
     * (4), podcast flags (17, 18), the four share variants (20 to 23) and the three searches (34
     * to 36). It returns false when the base class did not handle the item and contextPosition
     * lies outside items.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (super.onContextItemSelected(item)) {
            return true;
        }
        boolean handled = true;
        boolean result = false;
        try {
            if (contextPosition >= 0 && contextPosition < items.size()) {
                switch (item.getItemId()) {
                    case 3:
                        if (trackId >= 0) {
                            ArrayList<MediaItem> tracks = new ArrayList<MediaItem>();
                            tracks.add(new MediaItem(trackId, trackPath, trackFileName));
                            // The playlist id comes from the menu item's intent extra "playlist",
                            // with 0 when absent.
                            MediaActions.addToPlaylist(this, item.getIntent().getLongExtra("playlist", 0), tracks, false);
                        } else if (albumId2 >= 0) {
                            ArrayList<MediaItem> tracks = MediaActions.getAlbumTracks(this, albumId2, artistId);
                            MediaActions.addToPlaylist(this, item.getIntent().getLongExtra("playlist", 0), tracks, false);
                        }
                        break;
                    // Opens CreatePlaylistDialog with request code 4; onActivityResult adds the
                    // selection once a playlist URI comes back.
                    case 4: {
                        Intent intent = new Intent();
                        intent.setClass(this, CreatePlaylistDialog.class);
                        startActivityForResult(intent, 4);
                        break;
                    }
                    // Ids 17 and 18 set the podcast flag to 1 or 0 and show a toast for success or
                    // failure.
                    case 17:
                        if (!MediaActions.setPodcastFlag(this, trackId, 1)) {
                            Toast.makeText(this, R.string.podcastisertfail, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.podcastisertsuccess, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 18:
                        if (!MediaActions.setPodcastFlag(this, trackId, 0)) {
                            Toast.makeText(this, R.string.podcastrevertfail, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.podcastrevertsuccess, Toast.LENGTH_LONG).show();
                        }
                        break;
                    // Share ids 20 to 23 repeat the four rows of the share dialog in
                    // onContextItemSelected2, but as direct menu entries.
                    case 20: {
                        String[] terms = MediaActions.decodeNames(this, trackTitle, trackArtist, characterSet);
                        MediaActions.shareText(this, terms[0], terms[1]);
                        break;
                    }
                    case 21: {
                        String[] terms = MediaActions.decodeNames(this, trackTitle, trackArtist, characterSet);
                        new PlaylistTask(this, false, terms[0], terms[1], trackId, albumId2, trackPath).execute(new Void[0]);
                        break;
                    }
                    case 22: {
                        String[] terms = MediaActions.decodeNames(this, trackTitle, trackArtist, characterSet);
                        MediaActions.shareAudioFile(this, terms[0], terms[1], trackPath, true);
                        break;
                    }
                    case 23: {
                        String[] terms = MediaActions.decodeNames(this, trackTitle, trackArtist, characterSet);
                        new PlaylistTask(this, true, terms[0], terms[1], trackId, albumId2, trackPath).execute(new Void[0]);
                        break;
                    }
                    case 34:
                        if (!searchMediaArtist(trackArtist)) {
                            Toast.makeText(this, R.string.auto_playback_state_no_search_result,
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 35:
                        if (!searchMediaAlbum(trackArtist, trackAlbum)) {
                            Toast.makeText(this, R.string.auto_playback_state_no_search_result,
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 36:
                        if (!launchMediaSearch(trackArtist, trackTitle)) {
                            Toast.makeText(this, R.string.auto_playback_state_no_search_result,
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        handled = false;
                        break;
                }
                result = handled;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Startup order matters. The source ids are read and resolved, missing names filled in and the
     * selection reset. Sort and display preferences are read (initSortPrefs first, since it sets
     * keys read after it). Then the views, the adapter and the sort clauses are built, and
     * reloadItems(true) runs once the grid has its adapter.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Logger.log("AlbumTracksBrowser : onCreate()\n");
        Intent intent = getIntent();
        // The service binding starts before anything else.
        playbackController = MediaActions.bindToService(this, this);

        artistId = intent.getStringExtra("artist_id");
        albumId = intent.getStringExtra("album_id");
        genreId = intent.getStringExtra("genre_id");
        albumArtistId = intent.getStringExtra("albumartist_id");
        composerId = intent.getStringExtra("composer_id");
        artistName = intent.getStringExtra("artist_name");
        albumName = intent.getStringExtra("album_name");
        albumCount = intent.getIntExtra("num_albums", 0);
        trackCount = intent.getIntExtra("num_tracks", 0);
        allAlbumIds = intent.getLongArrayExtra("all_album_ids");

        themeParent = intent.getIntExtra("theme_parent", -1);

        Logger.log("EXTMETA: AlbumTrackBrowser: (1): artist: " + artistName
                + ", album: " + albumName);

        resolveBrowserType();

        try {
            // Inside an album a missing artist name is looked up by artist id first; if a name is
            // still missing, MediaActions.getAlbumInfo supplies artist and album. The looked-up
            // artist is only used when it is known, while the album name is always replaced.
            // Lookup failures are ignored.
            if (albumId != null) {
                if (TextUtils.isEmpty(artistName)) {
                    if (artistId != null) {
                        artistName = MediaActions.getArtistName(this, Long.valueOf(artistId));
                    }
                }
                if (TextUtils.isEmpty(artistName) || TextUtils.isEmpty(albumName)) {
                    String[] names = MediaActions.getAlbumInfo(this, Long.valueOf(albumId));
                    if (names != null) {
                        if (TextHelper.isBlankOrUnknown(artistName)) {
                            if (!TextHelper.isBlankOrUnknown(names[0])) {
                                artistName = names[0];
                            }
                        }
                        albumName = names[1];
                    }
                }
            } else if (artistId != null) {
                if (TextUtils.isEmpty(artistName)) {
                    artistName = MediaActions.getArtistName(this, Long.valueOf(artistId));
                }
            }
        } catch (Exception e) {
        }

        Logger.log("EXTMETA: AlbumTrackBrowser: (2): artist: " + artistName
                + ", album: " + albumName);

        // No row is selected until selectItem runs; every id starts at -1.
        contextPosition = -1;
        trackId = -1;
        albumId2 = -1;
        trackArtistId = -1;
        discNumber = -1;

        initSortPrefs();
        // The layout style is stored as a string preference and parsed here, with "1" when absent;
        // a non-numeric value would throw out of onCreate.
        layoutStyle3 = Integer.valueOf(prefs
                .getString(getLayoutStylePrefKey(), String.valueOf(1)));
        showAlbumArt = prefs.getBoolean(showAlbumArtKey, true);
        largeAlbumArt = prefs.getBoolean(largeAlbumArtKey, true);
        textSizeSetting = Integer.valueOf(prefs
                .getString("layout_textsize", "0"));

        // A theme passed by the launching screen wins; -1 falls back to layout_theme_preferences.
        themeId = themeParent;
        if (themeId < 0) {
            themeId = Integer.valueOf(prefs.getString("layout_theme_preferences", "0"));
        }

        applyDisplayMode(themeId, layoutStyle3);
        styleHelper = new AlbumArtCache(this, this, layoutStyle3);

        IntentFilter f = new IntentFilter();
        f.addAction("com.selneria.jetaudioplut.metachanged");
        f.addAction("com.selneria.jetaudioplut.queuechanged");
        f.addAction("com.selneria.jetaudioplut.playstatechanged");
        // The receiver is registered before the views exist; onDestroy unregisters it.
        Logger.registerReceiver(this, trackListReceiver, f);

        setContentView(R.layout.media_picker_activity_grid);

        ThemeUtils.applyTheme(this);

        tabId = intent.getIntExtra("tabname", -1);
        setupTabBar(tabId);
        // setupGrid needs layoutStyle3 for the column count and must run before setupViews and the
        // adapter.
        setupGrid();
        setupViews();
        setupLayout(true, 0);

        adapter = new AlbumTracksAdapter(this);
        // Only list layouts are sized here; grid layouts need a measured grid width first.
        if (MediaActions.getLayoutType(layoutStyle3) == 0) {
            applyBottomInset();
        }

        gridView.setAdapter(adapter);
        // Both clauses must be set before reloadItems, since the queries read them.
        updateSortClause();
        updateTrackSortOrder();

        postLoadBackground();

        // In landscape inside an album the title is set by setBrowserItems after loading instead.
        if (albumId == null || getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            updateTitle();
        }
        updateCountText();
        // The first load shows the progress overlay and runs in the background.
        reloadItems(true);

        registerMediaObserver();
        registerDownloadReceiver();
    }

    /**
     * Builds the item menu for a long press or a row's menu button, unless contextActionsEnabled
     * is set, in which case the base class's menu is left as is. The header is the two strings
     * joined with a slash, and populateOptionsMenu runs only when a header was built.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (contextActionsEnabled) {
            return;
        }
        try {
            AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            String[] headers = createContextMenuItems(menu, v.getId(), mi.position, mi.id);
            if (headers != null) {
                menu.setHeaderTitle(TextHelper.joinWithSlash(headers[0], headers[1]));
                populateOptionsMenu(menu);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds whole-list actions whose ids reuse the row action numbers (58, 28, 61, 60, 1);
     * onExtraMenuItem handles them for the whole visible list. A multi-select entry is added only
     * before the action bar is ready, and the sort entry only when some source id is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        addMenuItems(menu, true);

        if (!isActionBarReady()) {
            menu.add(0, 32, 0, R.string.multi_select).setIcon(getTabDrawable(R.drawable.ic_menu_multi_select));
        }

        menu.add(0, 58, 0, R.string.insertToNowPlayingPlaylist_contextmenu).setIcon(
                getTabDrawable(R.drawable.ic_menu_play_next));
        menu.add(0, 28, 0, R.string.addToNowPlayingPlaylist_contextmenu).setIcon(
                getTabDrawable(R.drawable.ic_menu_add_to_list));
        menu.add(0, 61, 0, R.string.play_all).setIcon(
                getTabDrawable(R.drawable.ic_menu_play));
        menu.add(0, 60, 0, R.string.shuffle_all).setIcon(
                getTabDrawable(R.drawable.ic_menu_shuffle));
        menu.add(0, 1, 0, R.string.add_to_playlist).setIcon(
                getTabDrawable(R.drawable.ic_menu_add_playlist));

        // Id 33 opens onSortClicked from onOptionsItemSelected.
        if (artistId != null || composerId != null || albumArtistId != null || albumId != null || genreId != null) {
            menu.add(1, 33, 0, R.string.SortMenuTitle)
                    .setIcon(getTabDrawable(R.drawable.ic_menu_sort));
        }

        addMenuItems(menu, false);
        return true;
    }

    /**
     * The adapter is nulled before exitMultiSelectMode, whose adapter work is then skipped by its null
     * check. styleHelper is released last, after super.onDestroy.
     */
    @Override
    public void onDestroy() {
        Logger.log("AlbumArtistBrowser : onDestroy");
        // The running load is cancelled first, so it cannot deliver rows to the adapter cleared
        // below.
        cancelLoadTask();
        if (gridView != null) {
            gridView.setAdapter(null);
        }
        adapter = null;
        Logger.unregisterReceiver(this, trackListReceiver);
        playbackService = null;

        exitMultiSelectMode();
        super.onDestroy();

        styleHelper.cancelLoading();
    }

    /**
     * Id 33 opens the sort choice; every other item is left to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == 33) {
            onSortClicked();
            handled = true;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.log("AlbumBrowser : onPause");
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the blur background that a metachanged broadcast could not apply earlier, then
     * clears the flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isPaused2) {
            applyBlurBackground(gridView, layoutStyle3, backgroundBitmap);
        }
        isPaused2 = false;
    }

    /**
     * Reads both sort settings from preferences again, so the next reload uses whatever is stored
     * now.
     */
    @Override
    public void onStart() {
        super.onStart();
        updateSortClause();
        updateTrackSortOrder();
    }

    /**
     * Leaving the screen unchecks every track and ends multi-select mode.
     */
    @Override
    public void onStop() {
        Logger.log("AlbumArtistBrowser : onStop");
        super.onStop();
        exitMultiSelectMode();
    }

    /**
     * With more than one album it asks whether to sort albums or tracks; with one or none it opens
     * the track sort directly, since the album order cannot change anything.
     */
    @Override
    public void onSortClicked() {
        if (albumCount > 1) {
            final List<CharSequence> list = new ArrayList<CharSequence>();
            list.add(MediaActions.makeMenuItem(this, R.string.CursorAlbumSortOrderContextMenu,
                    R.drawable.ic_menu_album));
            list.add(MediaActions.makeMenuItem(this, R.string.TrackSortOrderContextMenu,
                    R.drawable.ic_menu_track));
            CharSequence[] stringItems = list.toArray(new CharSequence[0]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.SortMenuTitle));

            builder.setItems(stringItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (which == 0) {
                        showAlbumSortDialog();
                    } else {
                        showTrackSortDialog();
                    }
                }
            });
            builder.create().show();
        } else {
            showTrackSortDialog();
        }
    }

    /**
     * Sets up the status bar with its sort button and the multi-select toolbar, and shows the tab
     * icon when one exists.
     */
    public final void setupViews() {
        initTopStatusBar();
        initMultiSelectToolbar();
        if (tabIconButton != null) {
            tabIconButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the grid, sets one column for list layouts or auto-fit for grids, and handles taps. A
     * tap first clears an active list filter and stops there. An empty list ignores it, selection
     * mode toggles the row's check, and a detected double tap is dropped. Only a track row opens
     * the play dialog; header rows do nothing on a plain tap.
     */
    public final void setupGrid() {
        gridView = (GridView) findViewById(R.id.list);
        if (MediaActions.getLayoutType(layoutStyle3) == 0) {
            gridView.setNumColumns(1);
        } else {
            gridView.setNumColumns(GridView.AUTO_FIT);
        }
        gridView.setTextFilterEnabled(true);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // When a filter was active the tap only clears it, so the first tap after
                    // filtering never plays.
                    if (clearListFilter()) {
                        return;
                    }
                    if (items.size() == 0) {
                        return;
                    }
                    if (adapter != null && adapter.isSelectionMode()) {
                        adapter.toggleItemChecked(position);
                        return;
                    }
                    if (isDoubleTap(position)) {
                        return;
                    }
                    BrowserItem item = items.get(position);
                    // Album and disc header rows ignore plain taps; their actions come from
                    // buttons, swipes and menus.
                    if (item.album == null && item.disc == null) {
                        showAlbumPlayDialogAt(position);
                    }
                } catch (Exception e) {
                }
            }
        });

        super.setListView(gridView, true);
    }

    /**
     * Runs options menu actions on the whole visible track list with no start row. Id 1 opens the
     * playlist dialog (state 4), 28 and 58 enqueue with reasons 3 and 2, 60 shuffle-plays and 61
     * plays. Other ids return false.
     */
    @Override
    public boolean onExtraMenuItem(int menuId) {
        boolean handled = true;
        switch (menuId) {
            case 1:
                playFromList(-1, false, false, false, 4);
                break;
            case 28:
                playFromList(-1, false, false, false, 3);
                break;
            case 58:
                playFromList(-1, false, false, false, 2);
                break;
            case 60:
                playSelectionOrAsk(-1, false, true);
                break;
            case 61:
                playSelectionOrAsk(-1, false, false);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Online search for the selected album, passing its id and the text fields set by selectItem;
     * type 0 comes from the album art entry and 1 from the other search entry. A false result
     * shows a no-result toast.
     */
    public final void playAlbumById(int type) {
        if (!searchOnline(trackArtist, trackAlbum, null, -1, albumId2, -1, null, type, null)) {
            Toast.makeText(this,
                    R.string.auto_playback_state_no_search_result,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies a new filter. Unchanged text, including null against null, does nothing. Otherwise
     * the selection is cleared, the field set, items rebuilt and the adapter refreshed; the list
     * scrolls to the top when hasSavedState is true. It always returns false.
     */
    @Override
    public boolean onFilterTextChanged(String filter) {
        super.onFilterTextChanged(filter);
        Logger.log("Query: Filter: " + filter);
        try {
            if (!TextHelper.equalsNullSafe(filter, filterText3)) {
                resetSelection();
                // Assigned before applyFilter, which splits this field rather than its argument.
                filterText3 = filter;
                applyFilter(filter);
                adapter.notifyDataSetChanged();
                if (hasSavedState()) {
                    scrollToTop(adapter);
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Online search for the selected track by artist, album, title and track id, with the search
     * type from the calling menu entry; a false result shows a no-result toast.
     */
    public final void playTrackSearch(int type) {
        if (!searchOnline(trackArtist, trackAlbum, trackTitle, -1, -1, trackId, null, type, null)) {
            Toast.makeText(this,
                    R.string.auto_playback_state_no_search_result,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plays or enqueues one album's or disc's visible tracks. Shuffling happens before playback,
     * starting at no particular index. Enqueueing uses reason 1 and ignores clear.
     */
    public final void playAlbumTracks(long albumId, int discNumber, boolean shuffle, boolean clear, boolean changeNowPlaying) {
        ArrayList<MediaItem> playList = collectTracks(albumId, discNumber);
        if (shuffle) {
            Collections.shuffle(playList);
        }
        if (changeNowPlaying) {
            MediaActions.playTracks(this, playList, -1, clear);
        } else {
            MediaActions.enqueueTracks(this, playList, 1);
        }
    }

    public final void addAlbumToPlaylist(long trackId, long albumId) {
        BackgroundTask.execute(this, true, new PlayFromHereRunner(this, trackId));
    }

    /**
     * After the base class saves, the album header is updated and the adapter attached to the grid
     * again.
     */
    @Override
    public boolean saveListState(boolean canSave) {
        boolean res = super.saveListState(canSave);
        updateAlbumHeader(gridView, 1, canSave);
        gridView.setAdapter(adapter);
        return res;
    }

    /**
     * Handles the multi-select toolbar; unknown ids go to the base class, whose answer is
     * returned.
     */
    @Override
    public boolean performAction(int menuItem) {
        boolean handled = true;
        switch (menuItem) {
            case R.id.idMultiSelect2_addToNowPlaying:
            case R.id.idMultiSelect2_addToPlaylist:
            case R.id.idMultiSelect2_playNext:
                handleMultiSelectAction(menuItem, false);
                break;
            case R.id.idMultiSelect2_delete:
            case R.id.idMultiSelect2_editTag:
                handleSelectionAction(menuItem);
                break;
            case R.id.idMultiSelect2_play:
                playAll(false);
                break;
            case R.id.idMultiSelect2_selectAll:
                // isAllSelected() true checks every track; false unchecks them; both redraw and
                // update the counter when anything changed.
                if (isAllSelected()) {
                    adapter.setAllChecked(true, true);
                } else {
                    adapter.setAllChecked(false, true);
                }
                break;
            case R.id.idMultiSelect2_share:
                MediaActions.shareTracks(this, null, adapter.getCheckedTracks());
                break;
            case R.id.idMultiSelect2_shuffle:
                playAll(true);
                break;
            default:
                handled = super.performAction(menuItem);
                break;
        }
        return handled;
    }

    public final void playFromPosition(int startPos, boolean clear, boolean doShuffle, boolean changeNowPlaying) {
        playFromList(startPos, clear, doShuffle, changeNowPlaying, 1);
    }

    @Override
    public void showWebServerStatus(Intent intent, int prefix) {
        super.showWebServerStatus(intent, prefix);
    }

    /**
     * Builds a play list from every visible track row, so the filter limits it. The start row is
     * turned into a position among tracks: rows [album, disc, track 10, track 11] with startPos 3
     * give start track 11 at position 1. A header or out-of-range startPos leaves the start at -1.
     */
    public final void playFromList(int startPos, boolean clear, boolean doShuffle, boolean changeNowPlaying, int playState) {
        try {
            ArrayList<MediaItem> playList = new ArrayList<MediaItem>();

            long startTrackId = -1;
            if (startPos >= 0 && startPos < items.size()) {
                try {
                    TrackItem b = items.get(startPos).track;
                    if (b != null) {
                        startTrackId = b.trackId;
                    }
                } catch (Exception e) {
                }
            }
            int startTrackPos = -1;
            int index = 0;
            for (BrowserItem entry : items) {
                if (entry.track != null) {
                    playList.add(new MediaItem(entry.track.trackId, entry.track.path, null));
                    if (entry.track.trackId == startTrackId) {
                        startTrackPos = index;
                    }
                    index++;
                }
            }
            // The start position was computed before shuffling and is passed unchanged.
            if (doShuffle) {
                Collections.shuffle(playList);
            }
            // State 1 plays (or enqueues with reason 1 when not changing now playing), 2 and 3
            // enqueue with that reason, and 4 opens the playlist dialog. Other values do nothing.
            switch (playState) {
                case 1:
                    if (changeNowPlaying) {
                        MediaActions.playTracks(this, playList, startTrackPos, clear);
                    } else {
                        MediaActions.enqueueTracks(this, playList, 1);
                    }
                    break;
                case 2:
                case 3:
                    MediaActions.enqueueTracks(this, playList, playState);
                    break;
                case 4:
                    if (!ListUtils.isEmpty(playList)) {
                        new AddToPlaylistDialog(this, playList, null, null, false).show();
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * In portrait the last flag slot is the large-art switch added by loadPreferenceFlags. It is
     * written straight to preferences and announced, bypassing the base class; every other slot
     * goes to the base class.
     */
    @Override
    public void setPreferenceFlag(String[] prefs, boolean[] flags, int which, boolean flag) {
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT
                && which == prefs.length - 1) {
            this.prefs.edit().putBoolean(prefs[which], flag).commit();
            MediaActions.notifyPreferenceChanged(this, prefs[which]);
        } else {
            super.setPreferenceFlag(prefs, flags, which, flag);
        }
    }

    /**
     * Plays or enqueues a single track when trackId is valid, otherwise an album or disc through
     * playAlbumTracks without clearing. It returns false when neither id is valid.
     */
    public final boolean playItem(long trackId, long albumId, int discNumber, boolean shuffle, boolean changeNowPlaying) {
        if (trackId >= 0) {
            ArrayList<MediaItem> playList = new ArrayList<MediaItem>();
            playList.add(new MediaItem(trackId));
            if (changeNowPlaying) {
                MediaActions.playTracks(this, playList, 0, false);
            } else {
                MediaActions.enqueueTracks(this, playList, 1);
            }
            return true;
        } else if (albumId >= 0) {
            playAlbumTracks(albumId, discNumber, shuffle, false, changeNowPlaying);
            return true;
        }
        return false;
    }

    /**
     * Copies the row at position into the shared selection fields read by every action. Ids, path
     * and file name are reset first, so values from a previous row never mix in. An out-of-range
     * position keeps contextPosition but leaves all ids at -1.
     */
    public final void selectItem(int position) {
        try {
            contextPosition = position;
            BrowserItem item = items.get(contextPosition);
            trackId = -1;
            albumId2 = -1;
            trackArtistId = -1;
            discNumber = -1;
            trackPath = "";
            trackFileName = "";

            if (item.album != null) {
                albumId2 = item.album.albumId;
                // Header rows use the activity's artistName, not a per-album artist; trackTitle
                // keeps its previous value for them.
                trackArtist = artistName;
                trackAlbum = item.album.albumName;
            } else if (item.disc != null) {
                albumId2 = item.disc.albumId;
                discNumber = item.disc.discNumber;
                trackArtist = artistName;
                trackAlbum = item.disc.albumName;
            } else if (item.track != null) {
                trackId = item.track.trackId;
                albumId2 = item.track.albumId;
                trackArtistId = item.track.artistId;
                // The file name is derived from the path, which must be set first.
                trackPath = item.track.path;
                trackFileName = FileUtils.getFileName(trackPath, true);

                trackArtist = item.track.artist;
                trackAlbum = item.track.album;
                trackTitle = item.track.title;
            }
        } catch (Exception e) {
            trackId = -1;
            albumId2 = -1;
            trackArtistId = -1;
        }
    }

    /**
     * Media store changes arrive through onContentRefresh, with 2000L passed as the delay.
     */
    public final void registerMediaObserver() {
        observeContentUriWithDelay(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2000L);
    }

    /**
     * Binds the three row kinds of items to recycled views: album headers (view type 0), tracks
     * (1) and disc headers (2). Because views are recycled only within one kind, a layout inflated
     * in newView is always reused for the same kind in bindView. Swipe and header buttons record
     * an action id that later runs through runContextAction.
     */
    public class AlbumTracksAdapter extends BaseSwipeItemAdapter {
        /**
         * True while multi-select mode shows checkboxes; changed only through setSelectionMode.
         */
        public boolean selectionMode = false;
        public boolean swipeEnabled = true;
        /**
         * Holds the action id of the swipe button last pressed, -1 when none; onClose runs that
         * action for swipeTag and resets both.
         */
        public int swipePosition = -1;
        public SwipeTag swipeTag = null;
        public Context context;
        public LayoutInflater inflater;
        public final String unknownArtistName;
        public final String unknownAlbumName;
        public final String variousArtists;

        /**
         * Resolves the fallback names once and reads the swipe setting before any row is bound.
         */
        public AlbumTracksAdapter(Context context) {
            super(context);
            this.context = context;
            inflater = LayoutInflater.from(context);

            unknownArtistName = this.context
                    .getString(R.string.unknown_artist_name);
            unknownAlbumName = this.context
                    .getString(R.string.unknown_album_name);
            variousArtists = this.context.getString(R.string.various_artists);

            loadSwipePrefs();
        }

        /**
         * Binds one row. It first sets swipe button visibility and the row's SwipeTag, then text
         * sizes and image areas for the layout. It cancels any artwork request left from the
         * view's previous row and then fills the texts for the row's kind. Exceptions in the swipe
         * and content parts are caught separately, so a failed row is left partly bound.
         */
        @Override
        public void bindView(int position, View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            try {
                if (swipeEnabled && holder.swipeLayout != null) {
                    long id;
                    // Album headers offer shuffle but no favorites or delete, and carry the album
                    // id. Disc headers show the same buttons but carry -1. Track rows offer
                    // favorites and delete, plus play-all when billingChecked, and carry the track
                    // id.
                    if (holder.itemType == 0) {
                        id = items.get(position).album.albumId;
                        holder.swipeShuffle.setVisibility(View.VISIBLE);
                        holder.swipeAddToFavorites.setVisibility(View.GONE);
                        holder.swipeDelete.setVisibility(View.GONE);
                    } else if (holder.itemType == 2) {
                        holder.swipeShuffle.setVisibility(View.VISIBLE);
                        holder.swipeAddToFavorites.setVisibility(View.GONE);
                        holder.swipeDelete.setVisibility(View.GONE);
                        id = -1;
                    } else if (holder.itemType == 1) {
                        id = items.get(position).track.trackId;
                        holder.swipeShuffle.setVisibility(View.GONE);
                        holder.swipeAddToFavorites.setVisibility(View.VISIBLE);
                        holder.swipeDelete.setVisibility(View.VISIBLE);
                        if (billingChecked) {
                            holder.swipePlayAll.setVisibility(View.VISIBLE);
                        }
                    } else {
                        id = -1;
                    }

                    // The tag is stored on the swipe layout under the swipe_play key; the header
                    // play and shuffle buttons and the favorites check read it back, so it must be
                    // refreshed on every bind.
                    SwipeTag tag = new SwipeTag(position, id);
                    holder.swipeLayout.setTag(R.id.swipe_play, tag);
                    holder.swipeAddToPlaylist.setTag(tag);
                }
            } catch (Exception e) {
            }

            boolean showAlbumArt = AlbumTracksBrowserActivity.this.showAlbumArt;
            int typeId = MediaActions.getLayoutType(layoutStyle3);
            String charset = characterSet;
            int itemType = holder.itemType;
            if (itemType == 0) {
                if (holder.infoLayout != null) {
                    // Text size overrides apply only once the base class has set all three sizes
                    // above 0; large headers scale subtitle and duration by 1.2.
                    if (titleTextSize > 0 && subtitleTextSize > 0 && durationTextSize > 0) {
                        holder.line1.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize * 1.2f);
                        holder.lineA.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize * 1.1f);

                        if (isLargeLayout()) {
                            holder.line2.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize * 1.2f);
                            holder.line3.setTextSize(TypedValue.COMPLEX_UNIT_PX, durationTextSize * 1.2f);
                            if (holder.lineB != null) {
                                holder.lineB.setTextSize(TypedValue.COMPLEX_UNIT_PX, durationTextSize * 1.2f);
                            }
                        } else {
                            holder.line2.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize);
                            holder.line3.setTextSize(TypedValue.COMPLEX_UNIT_PX, durationTextSize);
                            holder.duration.setTextSize(TypedValue.COMPLEX_UNIT_PX, durationTextSize);
                        }
                    }

                    // action buttons
                    try {
                        if (holder.playButton != null) {
                            holder.playButton.setBackgroundColor(ThemeUtils.getButtonBackgroundColor());
                        }
                        if (holder.shuffleButton != null) {
                            holder.shuffleButton.setBackgroundColor(ThemeUtils.getButtonBackgroundColor());
                        }
                    } catch (Exception e) {
                    }
                } else if (subtitleTextSize > 0) {
                    // The mini album header has no info layout and only resizes its title.
                    holder.line1.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize);
                }
            } else if (itemType == 2) {
                if (subtitleTextSize > 0) {
                    holder.line1.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize);
                }
            } else if (typeId != 0) {
                if (typeId == 1) {
                    // Sizing only runs when the icon width differs from itemSize, so recycled
                    // views skip it until applyBottomInset sets a new item size. Without album art
                    // the height falls back to a fixed no-art dimension.
                    if (holder.iconArea.getLayoutParams().width != itemSize) {
                        holder.iconArea.getLayoutParams().width = itemSize;
                        if (showAlbumArt) {
                            holder.iconArea.getLayoutParams().height = itemSize;
                        } else {
                            holder.iconArea.getLayoutParams().height = context.getResources()
                                    .getDimensionPixelSize(R.dimen.browser_grid1_item_no_albumart_height);
                        }
                        styleHelper.applyGrid1InfoStyle(holder.tagArea);
                        holder.line1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, styleHelper.textSize + 1);
                        holder.line2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, styleHelper.textSize);
                    }
                } else if (holder.iconArea.getLayoutParams().width != itemSize) {
                    holder.iconArea.getLayoutParams().width = itemSize;
                    if (showAlbumArt) {
                        holder.iconArea.getLayoutParams().height = itemSize;
                    } else {
                        holder.iconArea.getLayoutParams().height = context.getResources()
                                .getDimensionPixelSize(R.dimen.browser_grid2_item_no_albumart_height);
                    }
                    styleHelper.applyGrid2InfoStyle(holder.tagArea);
                    holder.line1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, styleHelper.textSize + 1);
                    holder.line2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, styleHelper.textSize);
                    holder.duration.setTextSize(TypedValue.COMPLEX_UNIT_DIP, styleHelper.textSize - 2);
                    holder.currentNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, styleHelper.textSize - 5);
                }
            } else {
                // List rows take itemSize as height, with a square icon of itemSize minus two left
                // margins: itemSize 80 and a margin of 8 give a 64 pixel icon.
                if (itemSize > 0 && holder.infoLayout.getLayoutParams().height != itemSize) {
                    // square icon area inside the row
                    holder.infoLayout.getLayoutParams().height = itemSize;
                    int iconSize = itemSize - context.getResources()
                            .getDimensionPixelSize(R.dimen.nowplaying_albumart_margin_left) * 2;
                    holder.iconArea.getLayoutParams().width = iconSize;
                    holder.iconArea.getLayoutParams().height = iconSize;
                }
                if (titleTextSize > 0) {
                    // Sizes are reapplied only when the current title size differs from
                    // titleTextSize.
                    if (holder.line1.getTextSize() != titleTextSize) {
                        holder.line1.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
                        holder.line2.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize);
                        holder.currentNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberTextSize);
                        holder.duration.setTextSize(TypedValue.COMPLEX_UNIT_PX, durationTextSize);
                    }
                }
            }

            // A recycled view may still have an artwork request for its previous row; cancelling
            // it keeps that image from landing on this row.
            if (holder.imageRequest != null) {
                holder.imageRequest.cancel();
                holder.imageRequest = null;
            }

            int viewType = holder.itemType;
            try {
                if (viewType == 0) {
                    AlbumItem item = items.get(position).album;

                    if (holder.infoLayout != null) {
                        // Without album art the icon area is hidden and the info layout indented
                        // by a spacer dimension.
                        if (showAlbumArt) {
                            holder.iconArea.setVisibility(View.VISIBLE);
                            holder.infoLayout.setPadding(0, 0, 0, 0);
                        } else {
                            holder.iconArea.setVisibility(View.GONE);
                            holder.infoLayout.setPadding(context.getResources()
                                    .getDimensionPixelSize(R.dimen.browser_albuminfo_spacer_left), 0, 0, 0);
                        }
                        // Every album header but the first in its group gets top spacing, larger
                        // for large layouts.
                        if (item.index > 0) {
                            int dpad;
                            if (isLargeLayout()) {
                                dpad = context.getResources()
                                        .getDimensionPixelSize(R.dimen.browser_albuminfo_spacer_height_v2);
                            } else {
                                dpad = context.getResources()
                                        .getDimensionPixelSize(R.dimen.browser_albuminfo_spacer_height);
                            }
                            view.setPadding(view.getPaddingLeft(), dpad,
                                    view.getPaddingRight(),
                                    view.getPaddingBottom());
                        } else {
                            view.setPadding(view.getPaddingLeft(), 0,
                                    view.getPaddingRight(),
                                    view.getPaddingBottom());
                        }
                    }

                    String albumName = TextHelper.repairEncodingOrDefaultTrimmed(item.albumName,
                            unknownAlbumName, charset);
                    holder.line1.setText(albumName);

                    // Mini headers stop after the album name; the remaining views are absent in
                    // that layout.
                    if (holder.infoLayout == null) {
                        return;
                    }

                    // Artist and album views (types 0 and 1) show the activity's artist and only
                    // fall back to the album's own artist when that is empty; other sources prefer
                    // the album's artist.
                    String artistName = AlbumTracksBrowserActivity.this.artistName;
                    if (browserType != 1 && browserType != 0) {
                        if (!TextUtils.isEmpty(item.artistName)) {
                            artistName = item.artistName;
                        }
                    } else if (TextUtils.isEmpty(artistName) && !TextUtils.isEmpty(item.artistName)) {
                        artistName = item.artistName;
                    }
                    if (!TextUtils.isEmpty(artistName)) {
                        artistName = TextHelper.fixMojibakeTrimmed(artistName, charset);
                        holder.lineA.setText(artistName);
                        holder.lineA.setVisibility(View.VISIBLE);
                    } else {
                        holder.lineA.setVisibility(View.GONE);
                    }

                    String fixedYearStr = Logger.format("%d", item.year);
                    String fixedGenre = TextHelper.fixMojibakeTrimmed(item.genre, charset);
                    // Big-screen headers with a lineB view show year and genre on separate lines;
                    // other headers join them with a bullet on line2.
                    if (context.getResources().getBoolean(R.bool.needBigAD) && holder.lineB != null) {
                        if (!TextUtils.isEmpty(fixedYearStr)) {
                            holder.line2.setText(fixedYearStr);
                            holder.line2.setVisibility(View.VISIBLE);
                        } else {
                            holder.line2.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(fixedGenre)) {
                            holder.lineB.setText(fixedGenre);
                            holder.lineB.setVisibility(View.VISIBLE);
                            holder.lineB.setSelected(true);
                        } else {
                            holder.lineB.setVisibility(View.GONE);
                        }
                    } else {
                        String combinedLine2 = TextHelper.joinWithBullet(fixedYearStr, fixedGenre);
                        if (!TextUtils.isEmpty(combinedLine2)) {
                            holder.line2.setText(combinedLine2);
                            holder.line2.setVisibility(View.VISIBLE);
                        } else {
                            holder.line2.setVisibility(View.GONE);
                        }
                    }

                    String songStr = TextHelper.formatSongCount(context, item.trackCount);
                    songStr = TextHelper.appendTrackDuration(context, songStr, item.duration);
                    holder.line3.setText(songStr);

                    // Album art is requested by album id; artist and album names are added only
                    // when the artist is known and the album is not the unknown placeholder.
                    ArtworkRequest ar = new ArtworkRequest(1, null, holder.albumArt, -1L, item.albumId, -1L);
                    if (!TextUtils.isEmpty(artistName) && !TextUtils.equals(albumName, unknownAlbumName)) {
                        ar.artistName = artistName;
                        ar.albumName = albumName;
                        Logger.log("CACHE: start request: " + ar.artistName
                                + " / " + ar.albumName);
                    }
                    ar.backgroundView = holder.iconArea;
                    ar.mode = 1;
                    holder.imageRequest = ar;
                    styleHelper.loadImageAsync(ar);
                } else if (viewType == 2) {
                    DiscItem item = items.get(position).disc;
                    // Same disc label rule as addDiscMenuItems, shown in upper case.
                    String discStr = context.getString(R.string.tag_discnum);
                    if (discStr.contains("#")) {
                        discStr = discStr.replace("#", String.valueOf(item.discNumber));
                    } else {
                        discStr = discStr + " " + String.valueOf(item.discNumber);
                    }
                    holder.line1.setText(discStr.toUpperCase());
                } else if (viewType == 1) {
                    TrackItem item = items.get(position).track;
                    String title = TextHelper.fixMojibakeTrimmed(item.title, charset);
                    holder.line1.setText(title);
                    String line2 = TextHelper.repairEncodingOrDefaultTrimmed(item.artist,
                            unknownArtistName, charset);
                    holder.line2.setText(line2);
                    if (holder.trackNum != null) {
                        holder.trackNum.setVisibility(View.VISIBLE);
                        // The track number text is formatted from lengthMs, which holds the track
                        // column including the disc thousands.
                        holder.trackNum.setText(Logger.formatTrackNumber(item.lengthMs));
                    }
                    String durationStr = item.duration == 0 ? "" : SizeFormatter.formatDuration(item.duration, false);
                    holder.duration.setText(durationStr);
                    if (holder.currentNumber != null) {
                        // Row numbers are index + 1, the position over all loaded tracks or among
                        // filter matches.
                        holder.currentNumber.setText(String.format("%d", Integer.valueOf(item.index + 1)));
                        holder.currentNumber.setVisibility(View.VISIBLE);
                    }

                    if (holder.checkBox != null) {
                        holder.checkBox.setTag(Integer.valueOf(position));
                        // In selection mode list rows hide duration, number and expander while the
                        // checkbox shows, and grid rows disable the menu button and show the back
                        // area. The checked state comes from the TrackItem.
                        if (selectionMode) {
                            if (typeId == 0) {
                                holder.duration.setVisibility(View.INVISIBLE);
                                holder.currentNumber.setVisibility(View.INVISIBLE);
                                holder.horzExpander.setVisibility(View.INVISIBLE);
                                holder.checkBox.setForListView(ThemeUtils.isLightTheme());
                            } else {
                                holder.contextMenuButton.setEnabled(false);
                                holder.checkBox.setForGridView();
                                holder.backArea.setVisibility(View.VISIBLE);
                            }

                            holder.checkBox.setVisibility(View.VISIBLE);

                            if (AppSettings.supportsAccentColors()) {
                                int[] themeColors = ColorUtils.getAccentColors(context);
                                if (themeColors != null) {
                                    holder.checkBox.setCheckedColor(themeColors[0]);
                                }
                            }
                            holder.checkBox.setChecked(item.isChecked());
                        } else if (holder.checkBox.getVisibility() != View.GONE) {
                            // Leaving selection mode restores those views only if the checkbox was
                            // still visible, so recycled views already reset skip the work.
                            holder.checkBox.setChecked(false);
                            holder.checkBox.setVisibility(View.GONE);
                            if (typeId == 0) {
                                holder.duration.setVisibility(View.VISIBLE);
                                holder.currentNumber.setVisibility(View.VISIBLE);
                                holder.horzExpander.setVisibility(View.VISIBLE);
                            } else {
                                holder.contextMenuButton.setEnabled(true);
                                holder.backArea.setVisibility(View.GONE);
                            }
                        }
                    }

                    // list rows never show album art
                    boolean showAlbumArt2 = typeId == 0 ? false : showAlbumArt;
                    long trackId = item.trackId;
                    long albumId2 = item.albumId;
                    long artistId = AlbumTracksBrowserActivity.this.artistId != null
                            ? Long.valueOf(AlbumTracksBrowserActivity.this.artistId).longValue()
                            : -1L;

                    if (showAlbumArt2) {
                        if (typeId != 0) {
                            holder.albumArt.setVisibility(View.VISIBLE);
                        } else {
                            holder.iconArea.setVisibility(View.VISIBLE);
                        }

                        holder.imageRequest = new ArtworkRequest(0, item.path,
                                holder.albumArt, trackId, albumId2, artistId, null, "", null, "");
                        styleHelper.loadImageAsync(holder.imageRequest);
                    } else if (typeId != 0) {
                        holder.albumArt.setVisibility(View.GONE);
                    } else {
                        holder.iconArea.setVisibility(View.GONE);
                    }

                    // With no service, or when reading the playing id throws, -1 is used.
                    MediaPlaybackService service = MediaActions.service;
                    long playingtrackId;
                    if (service != null) {
                        try {
                            playingtrackId = service.getAudioId();
                        } catch (Exception e3) {
                            playingtrackId = -1L;
                        }
                    } else {
                        playingtrackId = -1L;
                    }
                    // The playing track gets highlighted number and icon backgrounds; other rows
                    // get the normal drawables and, in list layouts, the list item background
                    // color.
                    if (item.trackId == playingtrackId) {
                        if (holder.currentNumber != null) {
                            holder.currentNumber.setBackgroundDrawable(ThemeUtils.getCurrentNumberBackground());
                            holder.currentNumber.setTextColor(ThemeUtils.getCurrentNumberTextColor());
                        }
                        if (typeId != 0) {
                            if (typeId == 1) {
                                holder.iconArea.setBackgroundDrawable(ThemeUtils.getCurrentIconBackground());
                                holder.backAreaBottom.setBackgroundDrawable(ThemeUtils.getCurrentBackAreaBackground());
                            } else {
                                holder.iconArea.setBackgroundDrawable(ThemeUtils.getCurrentIconBackground());
                            }
                        }
                    } else {
                        if (holder.currentNumber != null) {
                            holder.currentNumber.setBackgroundResource(R.drawable.shape_round_rect_track_curpos_normal);
                            holder.currentNumber.setTextColor(ThemeUtils.getNumberTextColor());
                        }
                        if (typeId != 0) {
                            if (typeId == 1) {
                                holder.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
                                holder.backAreaBottom.setBackgroundDrawable(ThemeUtils.getBackAreaBackground());
                            } else {
                                holder.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
                            }
                        } else {
                            view.setBackgroundColor(ThemeUtils.getListItemBackgroundColor());
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Inflates a row view for the kind at position and builds its ViewHolder, wiring buttons
         * and checkbox listeners once per view. Album headers use the mini layout when
         * hasSavedState is true, otherwise one of three swipe layouts. Track rows use the layout
         * resource for layoutStyle3. Exceptions are logged and may return a null view.
         */
        @Override
        public View newView(int position, ViewGroup parent) {
            View v = null;
            try {
                BrowserItem item = items.get(position);
                int defaultMaxLines = 2;
                ViewHolder holder;
                if (item.album != null) {
                    if (hasSavedState()) {
                        v = inflater.inflate(R.layout.albuminfo_header_layout_mini,
                                parent, false);
                        holder = new ViewHolder(null, 0);
                        holder.line1 = (TextView) v.findViewById(R.id.albuminfo_line1);
                        holder.line1.setSelected(true);
                    } else {
                        int layout;
                        // Large headers use v3 when big-screen resources are in landscape or
                        // very-big-screen resources apply, and v2 otherwise; the condition groups
                        // as (big and landscape) or very big.
                        if (isLargeLayout()) {
                            if (context.getResources().getBoolean(R.bool.needBigAD)
                                    && getOrientation() == Configuration.ORIENTATION_LANDSCAPE
                                    || context.getResources().getBoolean(R.bool.needVeryBigAD)) {
                                layout = R.layout.albuminfo_swipe_layout_v3;
                            } else {
                                layout = R.layout.albuminfo_swipe_layout_v2;
                            }
                        } else {
                            layout = R.layout.albuminfo_swipe_layout;
                        }
                        v = inflater.inflate(layout, parent, false);
                        v.setVisibility(View.VISIBLE);

                        holder = new ViewHolder(v.findViewById(R.id.albuminfo_info_layout), 0);
                        holder.line1 = (TextView) v.findViewById(R.id.albuminfo_line1);
                        holder.lineA = (TextView) v.findViewById(R.id.albuminfo_lineA);
                        holder.lineB = (TextView) v.findViewById(R.id.albuminfo_lineB);
                        holder.line2 = (TextView) v.findViewById(R.id.albuminfo_line2);
                        holder.line3 = (TextView) v.findViewById(R.id.albuminfo_line3);
                        holder.duration = (TextView) v.findViewById(R.id.albuminfo_duration);
                        int displaySize = context.getResources().getDimensionPixelSize(R.dimen.browser_item_list_line1_text_size_normal);
                        holder.line1.setTextSize(TypedValue.COMPLEX_UNIT_PX, displaySize * 1.2f);
                        holder.lineA.setTextSize(TypedValue.COMPLEX_UNIT_PX, displaySize * 1.1f);
                        if (isLargeLayout()) {
                            int displaySize2 = context.getResources().getDimensionPixelSize(R.dimen.browser_item_list_line2_text_size_normal);
                            int displaySize3 = context.getResources().getDimensionPixelSize(R.dimen.browser_item_list_duration_text_size_normal);
                            holder.line2.setTextSize(TypedValue.COMPLEX_UNIT_PX, displaySize2 * 1.2f);
                            holder.line3.setTextSize(TypedValue.COMPLEX_UNIT_PX, displaySize3 * 1.2f);
                            if (holder.lineB != null) {
                                holder.lineB.setTextSize(TypedValue.COMPLEX_UNIT_PX, displaySize3 * 1.2f);
                            }
                        }
                        // Composer browsing always shows the artist line, since the album artists
                        // differ from the browsed composer.
                        if (browserType == 4) {
                            if (holder.lineA != null) {
                                holder.lineA.setVisibility(View.VISIBLE);
                                holder.lineA.setSelected(true);
                            }
                        }
                        holder.albumArt = (ImageView) v.findViewById(R.id.albuminfo_icon);

                        holder.contextMenuButton = (ImageView) v.findViewById(R.id.albuminfo_context_menu);
                        if (holder.contextMenuButton != null) {
                            holder.contextMenuButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        openContextMenu(view);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }

                        holder.tagArea = v.findViewById(R.id.albuminfo_tag_area);
                        holder.iconArea = v.findViewById(R.id.albuminfo_icon_area);

                        // Small portrait headers on phone-sized resources hide the play and
                        // shuffle buttons.
                        if (!isLargeLayout() && !context.getResources().getBoolean(R.bool.needVeryBigAD)
                                && getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                            View buttonLayout = v.findViewById(R.id.albuminfo_button_layout);
                            if (buttonLayout != null) {
                                buttonLayout.setVisibility(View.GONE);
                            }
                        }

                        holder.playButton = (Button) v.findViewById(R.id.albuminfo_play);
                        if (holder.playButton != null) {
                            if (!AppSettings.supportsAccentColors()) {
                                if (ThemeUtils.isLightTheme()) {
                                    holder.playButton.setBackgroundColor(0x10000000);
                                } else {
                                    holder.playButton.setBackgroundColor(0x10FFFFFF);
                                }
                            }
                            holder.playButton.setText(MediaActions.makeIconText(context,
                                    ThemeUtils.isLightTheme(),
                                    context.getString(R.string.play_selection) + "  ",
                                    context.getResources().getDrawable(R.drawable.ic_menu_play),
                                    0,
                                    true));
                            // The listener reads the SwipeTag at click time rather than a position
                            // captured now, because the view may be rebound to another album
                            // later; it runs action 5, play.
                            final ViewHolder playHolder = holder;
                            holder.playButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    postToView(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                SwipeTag tag = (SwipeTag) playHolder.swipeLayout.getTag(R.id.swipe_play);
                                                runContextAction(5, tag.position);
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        holder.shuffleButton = (Button) v.findViewById(R.id.albuminfo_shuffle);
                        if (holder.shuffleButton != null) {
                            if (!AppSettings.supportsAccentColors()) {
                                if (ThemeUtils.isLightTheme()) {
                                    holder.shuffleButton.setBackgroundColor(0x10000000);
                                } else {
                                    holder.shuffleButton.setBackgroundColor(0x10FFFFFF);
                                }
                            }
                            holder.shuffleButton.setText(MediaActions.makeIconText(context,
                                    ThemeUtils.isLightTheme(),
                                    context.getString(R.string.play_shuffle) + "  ",
                                    context.getResources().getDrawable(R.drawable.ic_menu_shuffle),
                                    0,
                                    true));
                            final ViewHolder shuffleHolder = holder;
                            holder.shuffleButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    postToView(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                SwipeTag tag = (SwipeTag) shuffleHolder.swipeLayout.getTag(R.id.swipe_play);
                                                runContextAction(60, tag.position);
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        applyGrayscaleFilter(holder.albumArt);
                    }
                } else if (item.disc != null) {
                    // Disc headers only bind line1 and their info layout.
                    v = inflater.inflate(R.layout.albuminfo_header_layout_disc,
                            parent, false);
                    v.setVisibility(View.VISIBLE);
                    holder = new ViewHolder(v.findViewById(R.id.albuminfo_info_layout), 2);
                    holder.line1 = (TextView) v.findViewById(R.id.albuminfo_line1);
                } else {
                    v = inflater.inflate(MediaActions.getLayoutResource(layoutStyle3),
                            parent, false);

                    holder = new ViewHolder(v.findViewById(R.id.track_list_item), 1);
                    holder.albumArt = (ImageView) v.findViewById(R.id.icon);
                    holder.line1 = (TextView) v.findViewById(R.id.line1);
                    holder.line2 = (TextView) v.findViewById(R.id.line2);
                    holder.duration = (TextView) v.findViewById(R.id.duration);
                    holder.currentNumber = (TextView) v.findViewById(R.id.currentnumber);
                    holder.trackNum = (TextView) v.findViewById(R.id.tracknum);

                    holder.iconArea = v.findViewById(R.id.icon_area);
                    holder.tagArea = v.findViewById(R.id.info_area);

                    holder.backArea = v.findViewById(R.id.back_area);
                    holder.backAreaBottom = v.findViewById(R.id.back_area_bottom);

                    holder.checkBox = (JRoundCheckBox) v.findViewById(R.id.check);
                    // The checkbox starts tagged -1; bindView sets the real position. A click
                    // toggles it, writes the state into that position's TrackItem and updates the
                    // counter; -1 or an out-of-range tag only updates the counter.
                    if (holder.checkBox != null) {
                        holder.checkBox.setTag(Integer.valueOf(-1));
                        holder.checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    JRoundCheckBox cb = (JRoundCheckBox) view;
                                    if (cb != null) {
                                        cb.toggle();
                                        int position = (Integer) cb.getTag();
                                        if (items != null && position >= 0
                                                && position < items.size()) {
                                            TrackItem item = items.get(position).track;
                                            if (item != null) {
                                                item.setChecked(cb.isChecked());
                                            }
                                        }
                                        updateSelectionCount(getCheckedCount(),
                                                getTrackCount());
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                    holder.horzExpander = (ImageView) v.findViewById(R.id.horz_expander);
                    if (holder.horzExpander != null) {
                        holder.horzExpander.setVisibility(View.VISIBLE);
                        holder.horzExpander.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    openContextMenu(view);
                                } catch (Exception e) {
                                }
                            }
                        });
                    }

                    holder.contextMenuButton = (ImageView) v.findViewById(R.id.context_menu);
                    if (holder.contextMenuButton != null) {
                        // The menu button's left and right padding come from styleHelper; the top
                        // padding is reused for the bottom.
                        int left = styleHelper.menuPaddingLeft;
                        int right = styleHelper.menuPaddingRight;
                        int top = holder.contextMenuButton.getPaddingTop();
                        holder.contextMenuButton.setPadding(left, top, right, top);
                        holder.contextMenuButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    openContextMenu(view);
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                    holder.line1.setSelected(true);
                    holder.line2.setSelected(true);

                    // Styles 0, 20 and 21 get one title line. Style 3 with text size 2 gets two,
                    // and style 1 with text size 1 or more gets one. Any other style gets three
                    // lines when multiLineTitles is set and two otherwise.
                    int style = layoutStyle3;
                    if (style != 0 && style != 20 && style != 21) {
                        if (style == 3 && textSizeSetting == 2) {
                            holder.line1.setMaxLines(2);
                        } else if (style == 1 && textSizeSetting >= 1) {
                            holder.line1.setMaxLines(1);
                        } else {
                            holder.line1.setMaxLines(multiLineTitles ? 3 : defaultMaxLines);
                        }
                    } else {
                        holder.line1.setMaxLines(1);
                    }

                    MediaActions.getLayoutType(layoutStyle3);
                    applyGrayscaleFilter(holder.albumArt);
                }
                // Swipe wiring runs for every row kind whose layout contains a swipe layout,
                // before the holder is attached to the view.
                bindSwipeButtons(v, holder);
                v.setTag(holder);
            } catch (Exception e) {
                Logger.error(e.toString());
            }
            return v;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }

        @Override
        public int getCount() {
            int count = 0;
            try {
                if (items != null) {
                    count = items.size();
                }
            } catch (Exception e) {
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            try {
                if (items != null) {
                    return items.get(position);
                }
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Row position doubles as the item id, so ids change when the list is filtered or
         * reloaded.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns 2 for disc headers and 1 for tracks. Album headers, null items and out-of-range
         * positions all fall to 0.
         */
        @Override
        public int getItemViewType(int position) {
            try {
                if (items != null && items.get(position).album == null) {
                    if (items.get(position).disc != null) {
                        return 2;
                    }
                    return 1;
                }
            } catch (Exception e) {
            }
            return 0;
        }

        /**
         * Must cover the three values getItemViewType returns.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public boolean isEnabled(int position) {
            try {
                return super.isEnabled(position);
            } catch (Exception e) {
                return super.isEnabled(position);
            }
        }

        /**
         * Records which action a swipe button asked for and closes the layout; the action runs
         * from onClose after the layout has closed. The view argument is not read.
         */
        public final void rememberSwipeTarget(View v, ViewHolder holder, int action) {
            try {
                swipeTag = takeSwipeTag(holder);
                swipePosition = action;
            } catch (Exception e) {
            }
        }

        /**
         * Reads the row's SwipeTag and starts closing the layout, which later triggers onClose.
         */
        public final SwipeTag takeSwipeTag(ViewHolder holder) {
            SwipeTag tag = (SwipeTag) holder.swipeLayout.getTag(R.id.swipe_play);
            holder.swipeLayout.close();
            return tag;
        }

        /**
         * Attaches the swipe layout to the holder, or disables swiping when the setting is off. It
         * registers drag edges on both sides and maps each swipe button to an action id: play next
         * 58, add to now playing 28, play 5, shuffle 60, delete 10, playlist 1, favorites 82, play
         * all 61. A layout without swipe views leaves swipeLayout null.
         */
        public final void bindSwipeButtons(View v, final ViewHolder holder) {
            try {
                SwipeLayout layout = (SwipeLayout) v.findViewById(R.id.swipe_layout);
                holder.swipeLayout = layout;
                if (layout == null) {
                    return;
                }
                if (!swipeEnabled) {
                    layout.setSwipeEnabled(false);
                    return;
                }

                View right = layout.findViewById(R.id.swipe_button_right_layout);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, right);
                View left = holder.swipeLayout.findViewById(R.id.swipe_button_left_layout);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, left);

                holder.swipePlayNext = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_play_next);
                holder.swipeAddToNowPlaying = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_add_to_now_playing);
                holder.swipePlay = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_play);
                holder.swipeShuffle = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_shuffle);
                holder.swipePlayAll = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_play_all);
                holder.swipeAddToPlaylist = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_add_to_playlist);
                holder.swipeAddToFavorites = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_add_to_favorites);
                holder.swipeDelete = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_delete);

                // Before opening, the favorites button image is set from the current favorite
                // state of the track id in the tag.
                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        try {
                            if (holder.swipeAddToFavorites.getVisibility() == View.VISIBLE) {
                                // select the favorite button image
                                SwipeTag tag = (SwipeTag) holder.swipeLayout.getTag(R.id.swipe_play);
                                if (JMediaContentProvider.isFavorite(context, new MediaItem(tag.id))) {
                                    holder.swipeAddToFavorites.setImageResource(R.drawable.swipe_btn_remove_from_favorites);
                                } else {
                                    holder.swipeAddToFavorites.setImageResource(R.drawable.swipe_btn_add_to_favorites);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {
                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        // run the action remembered when a swipe button was pressed
                        try {
                            // A close with no pressed button, such as a drag back, runs nothing; a
                            // stored action for a row at a negative position is dropped.
                            if (swipePosition >= 0) {
                                final SwipeTag tag = swipeTag;
                                final int action = swipePosition;
                                if (tag != null && tag.position >= 0) {
                                    postToView(new Runnable() {
                                        @Override
                                        public void run() {
                                            runContextAction(action, tag.position);
                                        }
                                    });
                                }
                            }
                            // Cleared after every close so one button press runs its action once.
                            swipePosition = -1;
                            swipeTag = null;
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                    }
                });

                holder.swipePlayNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rememberSwipeTarget(v, holder, 58);
                    }
                });

                holder.swipeAddToNowPlaying.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rememberSwipeTarget(v, holder, 28);
                    }
                });

                holder.swipePlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rememberSwipeTarget(v, holder, 5);
                    }
                });

                holder.swipeShuffle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rememberSwipeTarget(v, holder, 60);
                    }
                });

                holder.swipeDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rememberSwipeTarget(v, holder, 10);
                    }
                });

                holder.swipeAddToPlaylist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            rememberSwipeTarget(v, holder, 1);
                        } catch (Exception e) {
                        }
                    }
                });

                holder.swipeAddToFavorites.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rememberSwipeTarget(v, holder, 82);
                    }
                });

                if (holder.swipePlayAll != null) {
                    holder.swipePlayAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rememberSwipeTarget(v, holder, 61);
                        }
                    });
                }
            } catch (Exception e) {
            }
        }

        /**
         * Returns the checked tracks with their paths, an empty list when none are checked, or
         * null when items is null or empty.
         */
        public ArrayList<MediaItem> getCheckedTracks() {
            try {
                if (items != null && items.size() != 0) {
                    ArrayList<MediaItem> checkedItems = new ArrayList<MediaItem>();
                    for (BrowserItem entry : items) {
                        if (entry.track != null && entry.track.isChecked()) {
                            checkedItems.add(new MediaItem(entry.track.trackId, entry.track.path, null));
                        }
                    }
                    return checkedItems;
                }
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Same selection as getCheckedTracks, as an id array; null when items is null or empty.
         */
        public long[] getCheckedTrackIds() {
            try {
                if (items != null && items.size() != 0) {
                    List<Long> checkedIds = new ArrayList<Long>();
                    for (BrowserItem entry : items) {
                        if (entry.track != null && entry.track.isChecked()) {
                            checkedIds.add(entry.track.trackId);
                        }
                    }
                    long[] ids = new long[checkedIds.size()];
                    for (int i = 0; i < checkedIds.size(); i++) {
                        ids[i] = checkedIds.get(i);
                    }
                    return ids;
                }
            } catch (Exception e) {
            }
            return null;
        }

        public int getCheckedCount() {
            try {
                if (items != null && items.size() != 0) {
                    int totalCheckedCount = 0;
                    for (BrowserItem entry : items) {
                        if (entry.track != null && entry.track.isChecked()) {
                            totalCheckedCount++;
                        }
                    }
                    return totalCheckedCount;
                }
            } catch (Exception e) {
            }
            return 0;
        }

        /**
         * Counts track rows in items, leaving album and disc headers out.
         */
        public int getTrackCount() {
            int count = 0;
            try {
                if (items != null) {
                    for (BrowserItem entry : items) {
                        if (entry.track != null) {
                            count++;
                        }
                    }
                }
            } catch (Exception e) {
            }
            return count;
        }

        public boolean isSelectionMode() {
            return selectionMode;
        }

        /**
         * Large headers need both a screen that allows them and the large-art setting on.
         */
        public final boolean isLargeLayout() {
            return canShowLargeAlbumArt() && largeAlbumArt;
        }

        /**
         * Sets every track's check. Redraw and counter update happen only when refresh is true and
         * at least one track actually changed.
         */
        public void setAllChecked(boolean checked, boolean refresh) {
            try {
                if (items != null) {
                    boolean changed = false;
                    for (BrowserItem entry : items) {
                        if (entry.track != null) {
                            if (entry.track.isChecked() != checked) {
                                changed = true;
                            }
                            entry.track.setChecked(checked);
                        }
                    }
                    if (changed && refresh) {
                        notifyDataSetChanged();
                        updateSelectionCount(getCheckedCount(), getTrackCount());
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Redraws only when the mode changes.
         */
        public void setSelectionMode(boolean mode) {
            if (selectionMode != mode) {
                selectionMode = mode;
                notifyDataSetChanged();
            }
        }

        /**
         * Toggles a track row's check and updates the counter; header rows are ignored.
         */
        public void toggleItemChecked(int position) {
            try {
                if (items != null) {
                    TrackItem item = items.get(position).track;
                    if (item != null) {
                        item.setChecked(!item.isChecked());
                        notifyDataSetChanged();
                        updateSelectionCount(getCheckedCount(), getTrackCount());
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Swipe buttons are on by default and forced off without storage permission; the value is
         * read when row views are created and bound.
         */
        public void loadSwipePrefs() {
            swipeEnabled = prefs.getBoolean("browser_use_swipe_buttons", true);
            if (!PermissionUtils.hasStoragePermission(context)) {
                swipeEnabled = false;
            }
        }

        public class ViewHolder {
            public ImageButton swipeAddToFavorites;
            public ImageButton swipeDelete;
            public ImageButton swipePlayAll;
            public ArtworkRequest imageRequest;
            public ImageView albumArt;
            public TextView line1;
            public TextView lineA;
            public TextView lineB;
            public TextView line2;
            public TextView line3;
            public TextView trackNum;
            public TextView duration;
            public TextView currentNumber;
            public Button playButton;
            public Button shuffleButton;
            public View tagArea;
            public View iconArea;
            public View backArea;
            public View backAreaBottom;
            public JRoundCheckBox checkBox;
            public ImageView horzExpander;
            public ImageView contextMenuButton;
            public SwipeLayout swipeLayout;
            public ImageButton swipePlayNext;
            public ImageButton swipeAddToNowPlaying;
            public ImageButton swipePlay;
            public ImageButton swipeShuffle;
            public ImageButton swipeAddToPlaylist;
            public View infoLayout;
            /**
             * Row kind the holder was built for: 0 album header, 1 track, 2 disc header, matching
             * getItemViewType.
             */
            public int itemType;

            public ViewHolder(View infoLayout, int type) {
                this.infoLayout = infoLayout;
                itemType = type;
            }
        }

        /**
         * Position and id of the row a swipe layout belongs to; the id is the album or track id,
         * or -1 for disc headers.
         */
        public class SwipeTag {
            public int position;
            public long id;

            public SwipeTag(int position, long id) {
                this.position = position;
                this.id = id;
            }
        }
    }

    /**
     * One row of the list; each constructor sets exactly one of the three fields and nulls the
     * others, and the row kind is decided by which one is set.
     */
    public static class BrowserItem {
        public AlbumItem album;
        public DiscItem disc;
        public TrackItem track;

        public BrowserItem(TrackItem track) {
            this.album = null;
            this.disc = null;
            this.track = track;
        }

        public BrowserItem(AlbumItem album) {
            this.track = null;
            this.disc = null;
            this.album = album;
        }

        public BrowserItem(DiscItem item) {
            this.album = null;
            this.track = null;
            this.disc = item;
        }
    }

    public static class TrackItem {
        public boolean checked = false;
        public String artist = "";
        public String album = "";
        public String path = "";
        public String genre = "";
        /**
         * Starts at -1; bindView shows no duration text when it is 0.
         */
        public int duration = -1;
        /**
         * Holds the value of the track column (TrackNumber in the library path), not a length; its
         * thousands give the disc number, for example 2005 is disc 2.
         */
        public int lengthMs = 0;
        /**
         * Running position among all loaded tracks, renumbered from 0 by applyFilter.
         */
        public int index;
        /**
         * -1 from both constructors; the queries set it from lengthMs / 1000 only for albums whose
         * tracks span several discs.
         */
        public int discNumber;
        public long artistId = -1;
        public long albumId = -1;
        public long trackId = -1;
        public String title = "";

        public TrackItem(int index, int discNumber, long artistId, long albumId, long trackId, String title) {
            this.index = index;
            this.discNumber = discNumber;
            this.artistId = artistId;
            this.albumId = albumId;
            this.trackId = trackId;
            this.title = title;
        }

        /**
         * Copies every field from a library track entry, including the track number into lengthMs.
         */
        public TrackItem(int index, int discNumber, MediaListLoader.TrackEntry entry) {
            this.index = index;
            this.discNumber = discNumber;
            this.artistId = entry.artistId;
            this.albumId = entry.albumId;
            this.trackId = entry.trackId;
            this.title = entry.title;
            this.artist = entry.artistName;
            this.album = entry.albumName;
            this.path = entry.DataPath;
            this.genre = entry.genreName;
            this.duration = entry.Duration;
            this.lengthMs = entry.TrackNumber;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }

    /**
     * Header for one disc of an album; its album id and disc number feed collectTracks and the
     * disc menu.
     */
    public static class DiscItem {
        public long albumId;
        public int discNumber;
        public String albumName;

        public DiscItem(long id, int discNumber, String name) {
            this.albumId = id;
            this.discNumber = discNumber;
            albumName = name;
        }
    }

    public static class AlbumItem {
        public String artistName = "";
        public int year = 0;
        public int trackCount = 0;
        public long duration = 0;
        public String genre = "";
        /**
         * Album position used by bindView to add spacing above every header but the first.
         */
        public int index;
        public long albumId = -1;
        public String albumName = "";

        public AlbumItem(int index, long id, String name) {
            this.index = index;
            albumId = id;
            albumName = name;
        }

        /**
         * Takes track count, total duration, year, genre and artist from the library entry rather
         * than computing them from tracks.
         */
        public AlbumItem(int index, MediaListLoader.AlbumEntry entry) {
            this.index = index;
            albumId = entry.albumId;
            albumName = entry.AlbumName;
            artistName = entry.ArtistName;
            year = entry.Year;
            trackCount = entry.Tracks.size();
            duration = entry.TotalDuration;
            genre = entry.Genre;
        }
    }
}
