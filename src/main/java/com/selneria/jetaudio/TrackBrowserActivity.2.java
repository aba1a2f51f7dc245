package com.selneria.jetaudio;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import unnamed.AudioCursor;
import unnamed.AlbumArtCache;
import unnamed.AlbumArtLoader;
import unnamed.AddToPlaylistDialog;
import unnamed.ArtworkRequest;
import unnamed.BackgroundTask;
import unnamed.BitmapBackground;
import unnamed.ColorUtils2;
import unnamed.FeatureFlags;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.MediaInfo;
import unnamed.MediaItem;
import unnamed.SearchDialog;
import unnamed.TextHelper;
import unnamed.ThemeUtils;
import unnamed.TrackQueryCursor;

public class TrackBrowserActivity extends Browser_Base implements View.OnCreateContextMenuListener
{
	/**
	 * Column set for every track query built in createCursor; the index comments give each
	 * column's position, with DATE_MODIFIED last at 9.
	 */
	public static final String[] TRACK_PROJECTION_WITH_DATE = new String[] {
			MediaStore.Audio.Media._ID,						//  0
			MediaStore.Audio.Media.TITLE,					//  1
			MediaStore.Audio.Media.ARTIST,					//  2
			MediaStore.Audio.Media.ALBUM,					//  3
			MediaStore.Audio.Media.ARTIST_ID,				//  4
			MediaStore.Audio.Media.ALBUM_ID,				//  5
			MediaStore.Audio.Media.DURATION,				//  6
			MediaStore.Audio.Media.DATA,					//  7
			MediaStore.Audio.Media.DISPLAY_NAME,			//  8
			MediaStore.Audio.Media.DATE_MODIFIED,			//  9
	};

	public int defaultSortValue;
	public String searchTitle;
	public String searchAlbum;
	public String searchArtist;
	public AbsListView trackListView;
	public int textSize;
	public AlbumArtCache albumArtCache;
	public String layoutStylePrefKey;
	public String albumArtPrefKey;
	public String largeAlbumArtPrefKey;
	public Cursor trackCursor;
	public TrackBrowserActivity.TrackListAdapter trackAdapter;
	public String artistId;
	public String albumArtistFilter;
	public String composerFilter;
	public String artistName;
	public String playlistName;
	public String genreId;

	/** Id of the playlist the tracks are in, or one of the special (negative) kinds. */
	public long playlistId;
	public String baseSelection;
	public String sortModePrefKey;
	public String sortOrderPrefKey;
	public int defaultSortKeyValue;
	public boolean dragDropEnabled = false;
	public Bitmap albumArtBitmap = null;
	public String filterConstraint = "";

	/**
	 * Adds the track-specific items to the multi-selection menu.
	 */
	@Override
	public void onPrepareMultiSelectMenu(Menu menu)
	{
		// Any failure leaves the menu as built so far.
		try
		{
			long playlistId = this.playlistId;
			boolean hasLocalFile = false;
			// -4: now playing queue
			if (playlistId == -4)
			{
				menu.removeGroup(0);
			}
			// Removing from the list is offered only when reordering or album grouping is active,
			// and never in search mode.
			if ((dragDropEnabled || isAlbumGroup()) && !isSearchViewShown())
			{
				menu.add(1, R.id.idMultiSelect2_remove, 18, R.string.remove_from_playlist);
			}
			// -99 is the "no playlist" id set by resolveCollectionId.
			if (this.playlistId != -99 && FeatureFlags.isFileCopyEnabled())
			{
				menu.add(2, R.id.idMultiSelect2_copy, 19, getString(R.string.eq_copy) + "...")
						.setIcon(R.drawable.ic_menu_file_copy);
			}
			ArrayList<MediaItem> items = trackAdapter.getSelectedItems();
			boolean hasDownloadable = false;
			// Both scans stop at the first hit. An empty selection leaves both flags false, so
			// download is not added and the file items are removed.
			for (MediaItem item : items)
			{
				if (item.isRemote())
				{
					hasDownloadable = true;
					break;
				}
			}
			for (MediaItem item : items)
			{
				if (item.isLocalFile())
				{
					hasLocalFile = true;
					break;
				}
			}
			if (hasDownloadable)
			{
				menu.add(4, R.id.idMultiSelect2_download, 40, getString(R.string.download) + "...")
						.setIcon(R.drawable.ic_menu_download);
			}
			// File operations need at least one local file
			if (!hasLocalFile)
			{
				menu.removeItem(R.id.idMultiSelect2_copy);
				menu.removeItem(R.id.idMultiSelect2_delete);
				menu.removeItem(R.id.idMultiSelect2_editTag);
				menu.removeItem(R.id.idMultiSelect2_share);
			}
		}
		catch (Exception e)
		{
		}
	}

	public final Cursor createCursor(int key, String seed)
	{
		return new TrackQueryCursor(this, TRACK_PROJECTION_WITH_DATE, key, baseSelection, seed);
	}

	public final void updateCountHeader(Cursor cursor)
	{
		try
		{
			// The adapter is cleared before the search-mode return, so it happens in search mode
			// too.
			TrackBrowserActivity.TrackListAdapter adapter = trackAdapter;
			if (adapter != null)
				adapter.clearItemsUnlessKept();

			if (isSearchViewShown())
			{
				return;
			}

			int trackCount;
			long totalDuration = 0;
			if (cursor != null && !cursor.isClosed())
			{
				trackCount = cursor.getCount();
				if (trackCount > 0)
				{
					totalDuration = getTotalDuration(trackCursor);
				}
			}
			else
			{
				trackCount = 0;
			}

			// The brackets are part of the contract. updateAlbumInfo strips them back off, for
			// example "[12 songs]" becomes "12 songs".
			String subtitle = "[" + TextHelper.appendTrackDuration(this, TextHelper.formatSongCount(this, trackCount), totalDuration) + "]";
			subtitleText.setText(subtitle);
			setActionBarSubtitle(subtitle);

			// Show "no music" message when list is empty
			updateNoMusicMessage(!hasActiveFilter() && trackCount <= 0);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Handle custom menu actions that are not part of MultiSelectHelper2 default handling.
	 * 
	 * @param itemId menu item id
	 */
	public final void handleMenuAction(int itemId)
	{
		try
		{
			long[] lAudioIDs = trackAdapter.getSelectedIds();
			// Ids are sorted ascending, so the order of selection does not matter to delete or tag
			// editing.
			ListUtils.sort(lAudioIDs);
			if (itemId == R.id.idMultiSelect2_remove)
			{
				removeSelectedTracks();
			}
			else if (itemId == R.id.idMultiSelect2_delete)
			{
				confirmDeleteTracks(lAudioIDs);
			}
			else if (itemId == R.id.idMultiSelect2_editTag)
			{
				editTagsForSongs(lAudioIDs);
			}
		}
		catch (Exception e)
		{
		}
	}

	/** Chooses the preference keys (sort mode, sort order, layout style, album art) for this list. */
	public final void initPreferenceKeys()
	{
		// Reset on every call so values from an earlier list do not carry over; only some branches
		// override them.
		defaultSortKeyValue = 0;
		defaultSortValue = 0;
		layoutStylePrefKey = "layout_style_preferences_song";
		albumArtPrefKey = "ShowAlbumartOnSongsTab";
		if (playlistName != null)
		{
			long playlistId = this.playlistId;
			if (playlistId == -4)
			{
				sortModePrefKey = "track_sort_mode_for_nowplaying";
				sortOrderPrefKey = "track_sort_order_for_nowplaying";
			}
			else if (playlistId == -3)
			{
				sortModePrefKey = "track_sort_mode_for_podcasts";
				sortOrderPrefKey = "track_sort_order_for_podcasts";
			}
			else if (playlistId == -1)
			{
				sortModePrefKey = "track_sort_mode_for_recentlyadded";
				sortOrderPrefKey = "track_sort_order_for_recentlyadded";
				defaultSortKeyValue = 7;
				defaultSortValue = 1;
			}
			else if (playlistId == -10)
			{
				sortModePrefKey = "track_sort_mode_for_recentlyplayed";
				sortOrderPrefKey = "track_sort_order_for_recentlyplayed";
				defaultSortKeyValue = -1;
				defaultSortValue = 1;
			}
			else if (playlistId == -11)
			{
				sortModePrefKey = "track_sort_mode_for_mostplayed";
				sortOrderPrefKey = "track_sort_order_for_mostplayed";
				defaultSortKeyValue = -1;
				defaultSortValue = 1;
			}
			else if (playlistId == -12)
			{
				sortModePrefKey = "track_sort_mode_for_favorites";
				sortOrderPrefKey = "track_sort_order_for_favorites";
				defaultSortKeyValue = -1;
				defaultSortValue = 1;
			}
			else
			{
				// A user playlist name is its numeric id, so each playlist keeps its own keys, for
				// example "track_sort_mode_for_playlists_42".
				sortModePrefKey = "track_sort_mode_for_playlists_" + playlistName;
				sortOrderPrefKey = "track_sort_order_for_playlists_" + playlistName;
				defaultSortKeyValue = 10;
			}
			layoutStylePrefKey = "layout_style_preferences_playlist_for_track";
			albumArtPrefKey = "ShowAlbumartOnPlaylistTab";
			// Not set in the genre-less fallback branches below, so there it keeps its previous
			// value.
			largeAlbumArtPrefKey = "show_large_albumart_playlist";
			
			// While editing, the now playing queue uses its own layout and album art keys.
			if ((this.playlistId == -4) && isEditing)
			{
				layoutStylePrefKey = "layout_style_preferences_nowplaying";
				albumArtPrefKey = "ShowAlbumartOnNowPlayingTab";
			}
		}
		else if (genreId != null)
		{
			sortModePrefKey = "track_sort_mode_for_genre";
			sortOrderPrefKey = "track_sort_order_for_genre";
			layoutStylePrefKey = "layout_style_preferences_genre_for_track";
			albumArtPrefKey = "ShowAlbumartOnGenreTab";
			largeAlbumArtPrefKey = "show_large_albumart_genre";
		}
		else if (artistId != null)
		{
			// Artist, album artist and composer lists share one pair of sort keys.
			sortModePrefKey = "track_sort_mode_for_artist";
			sortOrderPrefKey = "track_sort_order_for_artist";
			albumArtPrefKey = "ShowAlbumartOnArtistTab";
			largeAlbumArtPrefKey = "show_large_albumart_albumtrack";
		}
		else if (albumArtistFilter != null)
		{
			sortModePrefKey = "track_sort_mode_for_artist";
			sortOrderPrefKey = "track_sort_order_for_artist";
			albumArtPrefKey = "ShowAlbumartOnAlbumArtistTab";
			largeAlbumArtPrefKey = "show_large_albumart_albumtrack";
		}
		else if (composerFilter != null)
		{
			sortModePrefKey = "track_sort_mode_for_artist";
			sortOrderPrefKey = "track_sort_order_for_artist";
			albumArtPrefKey = "ShowAlbumartOnComposerTab";
			largeAlbumArtPrefKey = "show_large_albumart_albumtrack";
		}
		else
		{
			sortModePrefKey = "track_sort_mode";
			sortOrderPrefKey = "track_sort_order";
		}
	}

	/**
	 * Called after base class creates the multi-selection toolbar.
	 * @param root the toolbar view from MultiSelectHelper2
	 */
	@Override
	public void onMultiSelectToolbarReady(View root)
	{
		// Show/hide track-specific buttons
		try
		{
			// Show Remove button for playlist edit mode
			if (dragDropEnabled || isAlbumGroup())
			{
				((ImageButton)root.findViewById(R.id.idMultiSelect2_remove)).setVisibility(View.VISIBLE);
				((ImageButton)root.findViewById(R.id.idMultiSelect2_delete)).setVisibility(View.GONE);
			}
			
			// Hide some buttons for the now playing queue
			if (playlistId == -4)
			{
				((ImageButton)root.findViewById(R.id.idMultiSelect2_playNext)).setVisibility(View.GONE);
				((ImageButton)root.findViewById(R.id.idMultiSelect2_addToNowPlaying)).setVisibility(View.GONE);
				((ImageButton)root.findViewById(R.id.idMultiSelect2_play)).setVisibility(View.GONE);
				((ImageButton)root.findViewById(R.id.idMultiSelect2_shuffle)).setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
		}
	}

	public final void showFindDialog()
	{
		new SearchDialog(this, new SearchDialog.OnSearchListener()
		{
			@Override
			public void onSearch(final String query)
			{
				BackgroundTask.execute(TrackBrowserActivity.this, true, new BackgroundTask.TaskCallback()
				{
					public int foundIndex = -1;

					@Override
					public boolean doInBackground() {
						int savedCursorPos = getTrackCursor(TrackBrowserActivity.this).getPosition();
						// Search starts after the selected item, or at the top of the visible part
						int startIndex = Math.min(Math.max(getSelectedPosition(TrackBrowserActivity.this)+1, 0),
								getTrackCursor(TrackBrowserActivity.this).getCount()-1);

						// A start outside the visible rows is moved to the first visible row. Rows
						// above that are never searched, because the loop only runs forward and
						// does not wrap.
						if (startIndex < getTrackListView(TrackBrowserActivity.this).getFirstVisiblePosition()
								|| startIndex > getTrackListView(TrackBrowserActivity.this).getLastVisiblePosition())
						{
							startIndex = getTrackListView(TrackBrowserActivity.this).getFirstVisiblePosition();
						}

						try
						{
							int titleColumn = getTrackCursor(TrackBrowserActivity.this).getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
							int artistColumn = getTrackCursor(TrackBrowserActivity.this).getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
							int albumColumn = getTrackCursor(TrackBrowserActivity.this).getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
							getTrackCursor(TrackBrowserActivity.this).getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
							for (int i=startIndex; i<getTrackCursor(TrackBrowserActivity.this).getCount(); ++i)
							{
								getTrackCursor(TrackBrowserActivity.this).moveToPosition(i);
								String title = getTrackCursor(TrackBrowserActivity.this).getString(titleColumn);
								String artist = getTrackCursor(TrackBrowserActivity.this).getString(artistColumn);
								String album = getTrackCursor(TrackBrowserActivity.this).getString(albumColumn);

								// The first row from the start whose title, artist or album
								// contains the query, ignoring case and accents, wins.
								if (TextHelper.containsAccentFreeIgnoreCase(title, query) || TextHelper.containsAccentFreeIgnoreCase(artist, query) || TextHelper.containsAccentFreeIgnoreCase(album, query)) {
									foundIndex = i;
									break;
								}
							}
						}
						catch (Exception e)
						{
						}

						// Restore cursor pos
						getTrackCursor(TrackBrowserActivity.this).moveToPosition(savedCursorPos);

						// onComplete does not read this result; only foundIndex matters.
						return false;
					}

					@Override
					public void onPostExecute(boolean result)
					{
						try
						{
							// Runs even when nothing matched, so -1 is stored as the selected
							// position.
							setSelectedPosition(TrackBrowserActivity.this, foundIndex);
							if (foundIndex >= 0)
							{
								// An AudioCursor yields the item directly; any other cursor goes
								// through the adapter.
								if (getTrackCursor(TrackBrowserActivity.this) instanceof AudioCursor)
								{
									AudioCursor audioCursor = (AudioCursor) getTrackCursor(TrackBrowserActivity.this);
									TrackBrowserActivity.TrackListAdapter.setCurrentTrack(getTrackAdapter(TrackBrowserActivity.this),
											audioCursor.getMediaItem(foundIndex));
								}
								else
								{
									TrackBrowserActivity.TrackListAdapter.setCurrentTrack(getTrackAdapter(TrackBrowserActivity.this),
											getTrackAdapter(TrackBrowserActivity.this).getTrackAt(foundIndex));
								}
								getTrackListView(TrackBrowserActivity.this).invalidateViews();

								refreshTracks(TrackBrowserActivity.this, true, true, foundIndex);
							}
						}
						catch (Exception e)
						{
						}
					}
				});
			}
		}).show();
	}

	public final void handleSelectedAction(int curAction, boolean shuffle)
	{
		try
		{
			ArrayList<MediaItem> items = trackAdapter.getSelectedItems();

			switch (curAction)
			{
			case R.id.idMultiSelect2_addToNowPlaying:
			{
				// Differs from the play-next case only in the mode argument.
				MediaActions.enqueueTracks(this, items, 3);
			}
			break;
			case R.id.idMultiSelect2_playNext:
			{
				MediaActions.enqueueTracks(this, items, 2);
			}
			break;
			case R.id.idMultiSelect2_addToPlaylist:
				// The dialog is not shown for an empty selection.
				if (!ListUtils.isEmpty(items))
				{
					new AddToPlaylistDialog(this, items, playlistName, null, shuffle).show();
				}
				break;
			default:
				break;
			}
		}
		catch (Exception e)
		{
		}
	}

	/** Hide sort and settings buttons for Now Playing playlist (special queue). */
	@Override
	public void initTopStatusBar()
	{
		// Base setup runs first. Lists other than the queue force the sort button visible again.
		super.initTopStatusBar();
		try
		{
			// Hide sort button for Now Playing playlist only (special queue)
			if (playlistId == -4)
			{
				topStatusBar.findViewById(R.id.do_sort).setVisibility(View.GONE);
				topStatusBar.findViewById(R.id.show_sfx).setVisibility(View.GONE);
				topStatusBar.findViewById(R.id.show_pref).setVisibility(View.GONE);
			}
			else
			{
				// Ensure visible for other playlists
				topStatusBar.findViewById(R.id.do_sort).setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e)
		{
		}
	}

	public final void performSearch(final int flags, final int what)
	{
		// With artist, album and title all cached, the search runs at once. Otherwise the current
		// track's info is read in the background first and the search runs in onComplete.
		if (!TextUtils.isEmpty(searchArtist) && !TextUtils.isEmpty(searchAlbum) && !TextUtils.isEmpty(searchTitle))
		{
			switch (what)
			{
			case 34:
			{
				if (!searchMediaArtist(searchArtist))
				{
					Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
				}
			}
			break;
			case 35:
			{
				if (!searchMediaAlbum(searchArtist, searchAlbum))
				{
					Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
				}
			}
			break;
			case 36:
			{
				if (!launchMediaSearch(searchArtist, searchTitle))
				{
					Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
				}
			}
			break;
			default:
				break;
			}
		}
		else
		{
			// Read the track info first, then search
			BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback()
			{
				@Override
				public boolean doInBackground()
				{
					TrackBrowserActivity activity = TrackBrowserActivity.this;
					// Stores all three fields for onComplete to read back through the getters.
					MediaInfo info = AlbumArtLoader.readTrackInfo(activity, getCurrentTitle(activity), -1, -1, 0, false,
							TrackBrowserActivity.this.characterSet);
					setSearchArtist(TrackBrowserActivity.this, info.artist);
					setSearchAlbum(TrackBrowserActivity.this, info.album);
					setSearchTitle(TrackBrowserActivity.this, info.title);
					return true;
				}

				@Override
				public void onPostExecute(boolean result)
				{
					switch (what)
					{
					case 34:
					{
						TrackBrowserActivity activity = TrackBrowserActivity.this;
						if (!activity.searchMediaArtist(getSearchArtist(activity)))
						{
							Toast.makeText(TrackBrowserActivity.this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
						}
					}
					break;
					case 35:
					{
						TrackBrowserActivity activity = TrackBrowserActivity.this;
						if (!activity.searchMediaAlbum(getSearchArtist(activity), getSearchAlbum(TrackBrowserActivity.this)))
						{
							Toast.makeText(TrackBrowserActivity.this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
						}
					}
					break;
					case 36:
					{
						TrackBrowserActivity activity = TrackBrowserActivity.this;
						if (!activity.launchMediaSearch(getSearchArtist(activity), getSearchTitle(TrackBrowserActivity.this)))
						{
							Toast.makeText(TrackBrowserActivity.this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
						}
					}
					break;
					default:
						break;
					}
				}
			});
		}
	}

	/**
	 * Apply the current album art as a background for the track list.
	 */
	public final void setAlbumArt(Bitmap bitmap)
	{
		AbsListView listView = trackListView;
		if (bitmap != null)
		{
			// The bitmap is remembered only when applyBackgroundArt succeeds. The fallback path
			// leaves albumArtBitmap as it was, so resetPlaybackState reapplies the earlier value.
			if (applyBackgroundArt(false, bitmap))
				albumArtBitmap = bitmap;
			else
			{
				int bgColor = ColorUtils2.withAlpha(ThemeUtils.getBackgroundColor(), ThemeUtils.getBackgroundAlpha());
				BitmapBackground.applyBackground(this, listView, bitmap, false, 0, albumArtBw ? 0 : 0.4f, ThemeUtils.getBackgroundBlendMode(), 1, null, bgColor, 0);
			}
		}
		else
		{
			// A null bitmap asks applyBackgroundArt to clear the background art.
			applyBackgroundArt(true, null);
		}
	}

    @Override
    public void resetPlaybackState() 
    { 
        // Runs after the base reset so the background is applied last.
        super.resetPlaybackState();
		// Reapply the album art background
		setAlbumArt(albumArtBitmap);
    }

	public final MediaItem[] getMediaItems(Cursor queueTrackCursor, int[] positions)
	{
		try
		{
			// Items keep the order of positions. The cursor position is restored afterwards, and
			// any failure returns null rather than a partial array.
			MediaItem[] items = new MediaItem[positions.length];
			int currentPos = queueTrackCursor.getPosition();
			for (int i=0; i<positions.length; ++i)
			{
				queueTrackCursor.moveToPosition(positions[i]);

				items[i] = new MediaItem(queueTrackCursor.getLong(TrackBrowserActivity.TrackListAdapter.getIdColumn(trackAdapter)),
						queueTrackCursor.getString(TrackBrowserActivity.TrackListAdapter.getTitleColumn(trackAdapter)),
						queueTrackCursor.getString(TrackBrowserActivity.TrackListAdapter.getArtistColumn(trackAdapter)));
			}
			queueTrackCursor.moveToPosition(currentPos);
			return items;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Changed information on the album - need to reread and update header
	 */
	public final void updateAlbumInfo()
	{
		if (!FeatureFlags.isAlbumInfoHeaderEnabled())
		{
			return;
		}

		try
		{
			if (getHeaderMode() == 2)
			{
				View headerView = getHeaderView(getHeaderMode());
			
				TextView albumInfoLine1, albumInfoLine3;
				albumInfoLine1 = (TextView)headerView.findViewById(R.id.albuminfo_line1);
				albumInfoLine3 = (TextView)headerView.findViewById(R.id.albuminfo_line3);

				// Change header text size
				int[] textSizes = MediaActions.getTextSizes(this, textSize);
				// A zero first size keeps the layout's text sizes; otherwise sizes 0 and 3 are
				// enlarged by 1.2.
				if (textSizes[0] != 0)
				{
					albumInfoLine1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizes[0]*1.2f);
					albumInfoLine3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizes[3]*1.2f);
				}

				// Reset text
				albumInfoLine1.setText(getTitle());

				String subtitle = subtitleText.getText().toString();
				// Reuses the count text from updateCountHeader when it is bracketed. Otherwise, as
				// when search mode skipped that update, the count and duration are recomputed
				// here.
				if (subtitle.startsWith("[") && subtitle.endsWith("]"))
				{
					albumInfoLine3.setText(subtitle.substring(1, subtitle.length()-1));
				}
				else
				{
					Cursor cursor = trackCursor;
					int trackCount;
					long totalDuration = 0;
					if (cursor != null && !cursor.isClosed())
					{
						trackCount = trackCursor.getCount();
						if (trackCount > 0)
						{
							totalDuration = getTotalDuration(trackCursor);
						}
					}
					else
					{
						trackCount = 0;
					}
					albumInfoLine3.setText(TextHelper.appendTrackDuration(this, TextHelper.formatSongCount(this, trackCount), totalDuration));
				}

				if (trackCursor != null)
				{
					ImageView albumArt = (ImageView)headerView.findViewById(R.id.albuminfo_icon);
					ArtworkRequest request;
					if (playlistName != null)
					{
						// Cache keys are built from the id, for example "playlist_-4" or
						// "genre_7".
						request = new ArtworkRequest(4, "playlist_" + playlistId, albumArt, -1, -1, -1, null, Long.toString(playlistId), null, null);
					}
					else if (genreId != null)
					{
						request = new ArtworkRequest(2, "genre_" + genreId, albumArt, -1, -1, -1, null, genreId, null, null);
					}
					else if (artistId != null)
					{
						// Long.valueOf throws on a non-numeric artistId; the outer catch then
						// skips the whole header update.
						request = new ArtworkRequest(3, null, albumArt, -1, -1, Long.valueOf(artistId).longValue(), null, "", null, "");
					}
					else if (albumArtistFilter != null)
					{
						// album artist: cached under a key built from the displayed name
						String artFilter = "albumartist_"+TextHelper.sanitizeFileName(artistName);
						request = new ArtworkRequest(30, artFilter, albumArt, -1, -1, -1, null, "", null, "");
					}
					else if (composerFilter != null)
					{
						// composer
						String artFilter = "composer_"+TextHelper.sanitizeFileName(artistName);
						request = new ArtworkRequest(31, artFilter, albumArt, -1, -1, -1, null, "", null, "");
					}
					else
					{
						request = null;
					}
					// These are the same three conditions that built a request above, so request
					// is non-null here.
					if ((artistId != null) || (albumArtistFilter != null) || (composerFilter != null) )
					{
						String displayName = "";
						String unknown = getString(R.string.unknown_artist_name);
						if (!TextUtils.isEmpty(artistName))
						{
							displayName = TextHelper.repairEncodingOrDefaultTrimmed(artistName, unknown, characterSet);
						}
						// An empty artistName leaves displayName as "", which differs from the
						// unknown text, so "" is assigned.
						if (!TextUtils.equals(displayName, unknown))
						{
							request.artistName = displayName;
							Logger.log("CACHE: start request: "+request.artistName);
						}
						request.backgroundView = headerView.findViewById(R.id.albuminfo_icon_area);
						request.mode = prefs.getInt("artist_image_search_method", 0);
					}
					applyGrayscaleFilter(albumArt);
					if (request != null)
						albumArtCache.loadImage(request);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

    /**
     * Converts the playlist name to a playlist id; special names map to negative ids,
     * -99 means no playlist.
     */
    public final void resolveCollectionId()
    {
        // Starts as -99 (no playlist) and falls back to it when a name is neither special nor a
        // number. For example, "42" gives 42 and "abc" gives -99.
        playlistId = -99;
		if (TextUtils.isEmpty(playlistName))
			return;

        try
        {
			if (TextUtils.equals(playlistName, "nowplaying"))
			{
				playlistId = -4;
			}
			else if (TextUtils.equals(playlistName, "podcasts"))
			{
				playlistId = -3;
			}
			else if (TextUtils.equals(playlistName, "recentlyadded"))
			{
				playlistId = -1;
			}
			else if (TextUtils.equals(playlistName, "recentlyplayed"))
			{
				playlistId = -10;
			}
			else if (TextUtils.equals(playlistName, "mostplayed"))
			{
				playlistId = -11;
			}
			else if (TextUtils.equals(playlistName, "favorites"))
			{
				playlistId = -12;
			}
			else
			{
				playlistId = Long.valueOf(playlistName);
			}
        }
        catch (Exception e)
        {
        	playlistId = -99;
        }
    }

	public final void requeryIfNeeded()
	{
		if (trackAdapter == null)
			return;
		
		try
		{
			if (isAlbumGroup())
			{
				refreshCursor();
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public int getDefaultLayoutStyle()
	{
		if (TextUtils.equals(layoutStylePrefKey, "layout_style_preferences_playlist_for_track"))
		{
			if (getOrientation() == 2)
			{
				// Integer.valueOf throws on a non-numeric stored value, and nothing here catches
				// it.
				return Integer.valueOf(prefs.getString("layout_style_preferences_playlist2", "1"));
			}
			return Integer.valueOf(prefs.getString("layout_style_preferences_playlist", "1"));
		}
		return 1;
	}

	@Override
	public String getLayoutStylePrefKey()
	{
		// Orientation 2 has its own layout style preference
		if (getOrientation() == 2)
		{
			// Orientation 2 reads a separate key, for example "layout_style_preferences_song2".
			return layoutStylePrefKey + "2";
		}
		return layoutStylePrefKey;
	}

	@Override
	public void onMediaContentChanged()
	{
		super.onMediaContentChanged();
		try
		{
			if (trackAdapter != null)
			{
				Logger.log("CONTENT: TrackBrowser: onContentChanged by observer");
				// The art cache is cleared before requerying.
				AlbumArtCache.clear(-1);
				refreshCursor();
			}
		}
		catch (Exception e)
		{
		}
	}

	/** @return total duration of the tracks in the cursor, 0 when not shown */
	public final long getTotalDuration(Cursor cursor)
	{
		long totalDuration = 0;
		int trackCount;
		try
		{
			trackCount = cursor.getCount();
			// Returns 0 whenever hasActiveFilter() is false. An AudioCursor supplies its own
			// total, and a negative adapter total means it has to be summed below.
			if (!hasActiveFilter())
			{
				return totalDuration;
			}
			if (cursor instanceof AudioCursor)
			{
				return ((AudioCursor) cursor).getTotalDuration();
			}
			totalDuration = trackAdapter.getTotalDuration();
		}
		catch (Exception e)
		{
			return totalDuration;
		}
		// No cached value: sum up the duration column
		if (totalDuration < 0)
		{
			try
			{
				int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
				int currentPos = cursor.getPosition();
				cursor.moveToFirst();
				// Sums int durations into a long over trackCount rows, then restores the caller's
				// cursor position.
				for (int i = 0; i < trackCount; i++)
				{
					totalDuration += (long) cursor.getInt(durationColumn);
					cursor.moveToNext();
				}
				cursor.moveToPosition(currentPos);
			}
			catch (Exception e)
			{
			}
		}
		return totalDuration;
	}

	public final Cursor refreshCursor()
	{
		if (trackAdapter != null)
		{
			Logger.log("TrackBrowser: getCursor: constraint: " + filterConstraint);
			// filterConstraint starts as "" rather than null.
			return queryTracks(trackAdapter.getQueryHandler(), filterConstraint, true);
		}
		return null;
	}

	@Override
	public SubMenu buildSubMenu(Menu menu, int id)
	{
		SubMenu subMenu = super.buildSubMenu(menu, id);
		// -4 is the now playing queue.
		if (playlistId == -4)
		{
			// The now playing queue drops these two submenu items.
			subMenu.removeItem(89);
			subMenu.removeItem(84);
		}
		return subMenu;
	}
}
