/*
 * Shows one of four library lists in a grid view: artists (browse mode 0), genres (1), album
 * artists (2) or composers (3), chosen by the browse_mode intent extra. The user can open, play,
 * queue, share, tag-edit or delete the entries. onCreate reads layout and sort preferences, builds
 * ArtistCursorAdapter and calls requeryCursor. Modes 0 and 1 query MediaStore through the
 * adapter's AsyncQueryHandler, while modes 2 and 3 build an ArtistListCursor from MediaListLoader;
 * both paths end in onCursorLoaded, which hands the cursor to the adapter. The adapter owns row
 * views, swipe buttons and a per-row SelectableItem snapshot for multi-select, while the activity
 * keeps the shared cursor, the selected-row fields filled by selectItem and a cached play-all
 * list. Context-menu, swipe and multi-select actions end in onContextItemSelected2 or
 * loadPlayableTracks, which gathers tracks on a background task before playing or queueing them.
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
import unnamed.AppSettings;
import unnamed.ArtistListCursor;
import unnamed.ArtworkRequest;
import unnamed.BackgroundTask;
import unnamed.BaseCursorAdapter;
import unnamed.ColorUtils;
import unnamed.DisplayUtils;
import unnamed.FeatureFlags;
import unnamed.LibraryRebuildTask;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.MediaListLoader;
import unnamed.PermissionUtils;
import unnamed.SearchDialog;
import unnamed.TextHelper;
import unnamed.ThemeUtils;
import unnamed.WhereClause;

/**
 * Browser activity for artist, genre, composer and album artist tabs.
 */
public class ArtistBrowserActivity extends Browser_Base implements View.OnCreateContextMenuListener {
	/**
	 * Projection for mode 0 queries. indexOfArtistColumn returns positions in this array, so
	 * reordering it changes those results.
	 */
	public static final String[] artistColumns = new String[] { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
			MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS };
	/**
	 * Projection for mode 1 queries. Genre cursors carry no ARTIST column, which is why
	 * cacheColumnIndices falls back to Genres.NAME.
	 */
	public static final String[] genreColumns = new String[] { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME };
	public GridView gridView;
	/**
	 * Cursor shared with the adapter, which sets it through setCursor inside changeCursor. Row
	 * binding, selectItem, showItemOptions and loadPlayableTracks all move its position, so code
	 * that moves it outside binding saves and restores the old position.
	 */
	public Cursor cursor;
	public ArtistCursorAdapter adapter;
	/**
	 * Row last chosen through selectItem. selectedId, selectedName and the two counts below are
	 * read by onContextItemSelected2, onActivityResult and downloadAlbumArt as the target of an
	 * action.
	 */
	public int selectedPosition;
	public long selectedId;
	public String selectedName;
	public int selectedAlbumCount;
	public int selectedTrackCount;
	/**
	 * Last filter text passed to requeryCursor. onFilterTextChanged compares new text against it
	 * and requeries only on a real change.
	 */
	public String filterText4 = "";
	/**
	 * Row last tapped in setupGridView's click listener. In the list layout bindView marks that
	 * row's expander as selected.
	 */
	public int playingPosition = -1;
	public String unknownName;
	/**
	 * Key of a row to highlight after the next cursor load: an id string in modes 0 and 1, a name
	 * in modes 2 and 3. Set by the go-to command 7; updateCursor looks it up and always resets it
	 * to empty.
	 */
	public String highlightKey = "";
	/**
	 * Search method read from the artist_image_search_method preference. bindView copies it into
	 * the mode of every non-genre artwork request.
	 */
	public int artistImageSearchMethod;
	/**
	 * Index picked in showCharsetDialog's single-choice list, applied only when OK is pressed.
	 */
	public int charsetIndex = 0;
	/**
	 * Registered in onCreate for the metachanged, queuechanged, playstatechanged and
	 * tracksortchanged actions, and unregistered in onDestroy.
	 */
	public BroadcastReceiver trackChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// With the flag off every broadcast repaints the visible rows; with it on only
			// metachanged does, in its branch below.
			if (!FeatureFlags.invalidateOnMetaChangeOnly()) {
				getListView(ArtistBrowserActivity.this).invalidateViews();
			}
			// getAction is not null-checked here; the intent filter admits only the four actions
			// registered in onCreate.
			String action = intent.getAction();
			Logger.log("ArtistBrowser: TrackListListener: " + action);

			if (action.equals("com.selneria.jetaudioplut.tracksortchanged")) {
				// A track sort change drops the cached play-all list so the next play-all rebuilds
				// it through loadPlayableTracks.
				forwardResetPlayAll(ArtistBrowserActivity.this);
			} else if (action.equals("com.selneria.jetaudioplut.metachanged")) {
				if (FeatureFlags.invalidateOnMetaChangeOnly()) {
					getListView(ArtistBrowserActivity.this).invalidateViews();
				}
				// Refreshes now-playing state after a track change, then redraws the blurred
				// background.
				ArtistBrowserActivity.this.updateNowPlaying(true, true);
				ArtistBrowserActivity activity = ArtistBrowserActivity.this;
				// When lifecycleState is 3 the blurred background is redrawn at once; otherwise
				// isPaused2 is set and onResume redraws it.
				if (activity.lifecycleState == 3) {
					activity.applyBlurBackground(getListView(activity), getLayoutStyle(ArtistBrowserActivity.this),
							null);
				} else {
					activity.isPaused2 = true;
				}
			} else {
				// The other two intents are
				// PLAYSTATE_CHANGED or QUEUE_CHANGED
				ArtistBrowserActivity.this.updateNowPlaying(false, true);
			}
		}
	};

	/**
	 * Delayed reload posted by onCursorLoaded when no cursor arrived and by onSettingsChanged2. It
	 * requeries only while the adapter exists, because onDestroy sets the adapter to null;
	 * onDestroy also removes the pending callback.
	 */
	public final Runnable reloadTask = new Runnable() {
		@Override
		public void run() {
			if (getAdapter(ArtistBrowserActivity.this) != null) {
				forwardRequery(ArtistBrowserActivity.this);
			}
		}
	};

	/**
	 * Which list is shown: 0 artists, 1 genres, 2 album artists, 3 composers, matching the titles
	 * in updateTitle and the tabs chosen in onCreate.
	 */
	public int browseMode;
	/**
	 * Preference names for the sort mode and sort order of this browse mode, filled by
	 * loadSortPrefNames in onCreate.
	 */
	public String sortModeKey;
	public String sortOrderKey;
	/**
	 * ORDER BY text for modes 0 and 1, rebuilt by updateSortClause in onCreate, in onStart and
	 * after each sort dialog choice.
	 */
	public String sortClause;
	/**
	 * Sort-mode choice made in onSortClicked's dialog. Both dialog buttons write it under
	 * sortModeKey, and its index order matches buildSortClause's sortMode cases.
	 */
	public int sortOrderIndex = 0;
	/**
	 * Built on first use by the root_music_folder handler and reused, so removeCallbacks can
	 * cancel a pending copy of the same runnable.
	 */
	public Runnable refreshRunnable = null;
	/**
	 * Row of the last find hit, or -1. The next search in showFindDialog starts one row after it.
	 */
	public int searchStartPosition = -1;
	/**
	 * Layout style number stored under getLayoutStylePrefKey. MediaActions.getLayoutType maps it
	 * to 0 for the single-column list, and other values for grids.
	 */
	public int layoutStyle4;
	public int themeStyle;
	public int textSizeOption;
	public boolean showAlbumArt;
	/**
	 * Per-activity image helper that supplies grid margins, text sizes and menu paddings and runs
	 * the asynchronous artwork loads.
	 */
	public AlbumArtCache albumArtHelper;
	/**
	 * Genre ids awaiting deletion. Set before track deletion starts so the request-code 10 path in
	 * onActivityResult can remove the genre rows afterwards.
	 */
	public long[] pendingDeleteIds = null;
	/**
	 * Choice highlighted in showImageSearchDialog, copied to artistImageSearchMethod only when OK
	 * is pressed.
	 */
	public int pendingSearchMethod = 0;
	/**
	 * Cached play-all data read by playTracks: the list holds the tracks of every entry end to
	 * end, and the map gives each entry's start index in it. resetPlayAllInfo clears both after
	 * each cursor change and sort change, and playTracks rebuilds when either is null.
	 */
	public HashMap<Long, Integer> playAllIndexMap;
	public ArrayList<MediaItem> playAllList;

	/**
	 * Receives loadPlayableTracks' result on the UI thread, in BackgroundTask's onPostExecute.
	 */
	public interface ItemsCallback {
		void onItemsReady(ArrayList<MediaItem> tracks, HashMap<Long, Integer> playAllIndexMap);
	}

	/**
	 * Shared adapter for artist, genre, album artist and composer list cells.
	 */
	public static class ArtistCursorAdapter extends BaseCursorAdapter {
		/**
		 * Column positions cached by cacheColumnIndices; -1 where the cursor lacks the column.
		 * artistKeyColumn is read only in modes 2 and 3.
		 */
		public int idColumn;
		public int artistColumn;
		public int artistKeyColumn;
		public int albumCountColumn;
		public int trackCountColumn;
		public String unknownName = "";
		/**
		 * Key of the row to flash once. bindView clears it after highlighting a matching row, so
		 * rows scrolled back into view are not highlighted again.
		 */
		public String pendingHighlightKey = "";
		public boolean selectionMode = false;
		/**
		 * Cleared by readSwipePreference when the preference is off or storage permission is
		 * missing; newView then disables swiping on each row.
		 */
		public boolean swipeEnabled = true;
		/**
		 * Snapshot of id, display name and check state per cursor row, indexed by cursor position.
		 * Built lazily by ensureItems and loadItems, and dropped by clearItems on each cursor
		 * change through updateResultCount.
		 */
		public SelectableItem[] items = null;
		/**
		 * Despite its name this holds the command number set by a swipe button, or -1 when none is
		 * pending. onStartClose runs the command and resets it.
		 */
		public int pendingPosition = -1;
		/**
		 * Cursor position of the row whose swipe button was pressed, or -1.
		 */
		public int swipePosition = -1;
		public final Context context;
		public ArtistBrowserActivity activity;
		/**
		 * Runs the asynchronous MediaStore queries for modes 0 and 1; results reach the activity
		 * through onQueryComplete.
		 */
		public AsyncQueryHandler queryHandler;

		/**
		 * The placeholder for blank names is chosen by browse mode, column positions are cached
		 * from the initial cursor, which may be null, and the swipe preference is read once here.
		 */
		public ArtistCursorAdapter(ArtistBrowserActivity currentActivity, int layoutStyle, Cursor cursor) {
			super(currentActivity, layoutStyle, cursor);
			context = currentActivity;
			activity = currentActivity;
			queryHandler = new QueryHandler(currentActivity.getContentResolver());
			if (ArtistBrowserActivity.getBrowseMode(activity) == 0 || ArtistBrowserActivity.getBrowseMode(activity) == 2
					|| ArtistBrowserActivity.getBrowseMode(activity) == 3) {
				unknownName = currentActivity.getString(R.string.unknown_artist_name);
			} else if (ArtistBrowserActivity.getBrowseMode(activity) == 1) {
				unknownName = currentActivity.getString(R.string.unknown_genre_name);
			}
			cacheColumnIndices(cursor);
			readSwipePreference();
		}

		/**
		 * Static accessors and a forwarder used by the listeners and inner classes below.
		 */
		public static String setPendingHighlight(ArtistCursorAdapter adapter, String key) {
			adapter.pendingHighlightKey = key;
			return key;
		}

		public static ArtistBrowserActivity getActivity(ArtistCursorAdapter adapter) {
			return adapter.activity;
		}

		public static int getPendingPosition(ArtistCursorAdapter adapter) {
			return adapter.pendingPosition;
		}

		public static int setPendingPosition(ArtistCursorAdapter adapter, int value) {
			adapter.pendingPosition = value;
			return value;
		}

		public static int getSwipePosition(ArtistCursorAdapter adapter) {
			return adapter.swipePosition;
		}

		public static int setSwipePosition(ArtistCursorAdapter adapter, int value) {
			adapter.swipePosition = value;
			return value;
		}

		public static void forwardRememberSwipeTarget(ArtistCursorAdapter adapter, View v, ItemViewHolder vh, int menuCommand) {
			adapter.rememberSwipeTarget(v, vh, menuCommand);
		}

		/**
		 * Forwards each completed query to the activity's onCursorLoaded. The token and cookie are
		 * ignored, and any exception from the hand-off is swallowed.
		 */
		public class QueryHandler extends AsyncQueryHandler {
			public QueryHandler(ContentResolver res) {
				super(res);
			}

			@Override
			public void onQueryComplete(int token, Object cookie, Cursor cursor) {
				try {
					if (ArtistCursorAdapter.getActivity(ArtistCursorAdapter.this) != null)
						ArtistCursorAdapter.getActivity(ArtistCursorAdapter.this).onCursorLoaded(cursor);
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Installs a freshly loaded cursor and picks the row to scroll to. A pending highlightKey
		 * is looked up by id in modes 0 and 1 or by name in modes 2 and 3; for example key "42" in
		 * mode 0 with id 42 at row 5 gives position 5, and row 5 is then flashed in bindView.
		 */
		public void updateCursor(Cursor cursor) {
			try {
				// Must be read before changeCursor replaces the adapter's cursor, otherwise every
				// load would look like a reload.
				boolean firstLoad = (getCursor() == null);

				changeCursor(cursor);
				if (cursor != null) {
					int position = -1;
					if (!TextUtils.isEmpty(ArtistBrowserActivity.getHighlightKey(activity))) {
						// The id and name lookups scan items, so the snapshot has to exist before
						// searching.
						ensureItems();
						if (ArtistBrowserActivity.getBrowseMode(activity) == 0 || ArtistBrowserActivity.getBrowseMode(activity) == 1) {
							// Long.parseLong throws on a non-numeric key; the outer catch then
							// skips the refresh for this load.
							position = indexOfId(Long.parseLong(ArtistBrowserActivity.getHighlightKey(activity)));
						} else if (ArtistBrowserActivity.getBrowseMode(activity) == 2
								|| ArtistBrowserActivity.getBrowseMode(activity) == 3) {
							position = indexOfName(ArtistBrowserActivity.getHighlightKey(activity));
						}
						if (position >= 0 && FeatureFlags.isHighlightEnabled())
							pendingHighlightKey = ArtistBrowserActivity.getHighlightKey(activity);
					}
					// After a sort change the list scrolls back to the top.
					int targetPosition = !firstLoad && activity.isPaused ? 0 : position;
					activity.isPaused = false;

					ArtistBrowserActivity.forwardRefreshSelection(activity, true, firstLoad, targetPosition);

				}
				// Cleared even when the cursor is null, so a stale key cannot apply to a later,
				// unrelated load.
				ArtistBrowserActivity.setHighlightKey(activity, "");

			} catch (Exception ex) {
			}
		}

		/**
		 * Records which row and which command a swipe button stands for. getPlayTag also closes
		 * the swipe layout, and onStartClose then reads both fields and runs the command.
		 */
		public final void rememberSwipeTarget(View v, ItemViewHolder vh, int menuCommand) {
			try {
				swipePosition = getPlayTag(vh);
				pendingPosition = menuCommand;
			} catch (Exception ex) {
			}
		}

		/**
		 * Reads the row position bindView stored under R.id.swipe_play. A missing tag throws,
		 * which rememberSwipeTarget swallows.
		 */
		public final int getPlayTag(ItemViewHolder vh) {
			int tag = (Integer) vh.swipeLayout.getTag(R.id.swipe_play);
			vh.swipeLayout.close();
			return tag;
		}

		/**
		 * Linear scan returning the first row whose id matches, or -1 when there is no snapshot or
		 * no match.
		 */
		public int indexOfId(long id) {
			if (items == null)
				return -1;
			for (int i = 0; i < items.length; ++i) {
				if (items[i].itemId == id) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Case-insensitive name match, used in modes 2 and 3 where rows are keyed by name. A null
		 * displayName in the snapshot throws here.
		 */
		public int indexOfName(String name) {
			if (items == null)
				return -1;
			for (int i = 0; i < items.length; ++i) {
				if (items[i].displayName.equalsIgnoreCase(name)) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Returns checked row ids in cursor order: null when the snapshot is missing or empty, and
		 * a zero-length array when nothing is checked.
		 */
		public long[] getCheckedIds() {
			try {
				if (items == null || items.length == 0)
					return null;
				List<Long> longList = new ArrayList<Long>();
				for (int i = 0; i < items.length; ++i) {
					if (items[i].checked) {
						longList.add(items[i].itemId);
					}
				}
				long[] result = new long[longList.size()];
				for (int i = 0; i < longList.size(); ++i) {
					result[i] = (long) longList.get(i);
				}
				return result;
			} catch (Exception ex) {
				return null;
			}
		}

		/**
		 * Same scan as getCheckedIds, so entry i here is the position of id i there;
		 * loadPlayableTracks relies on that pairing in modes 2 and 3.
		 */
		public int[] getCheckedPositions() {
			try {
				if (items == null || items.length == 0)
					return null;
				List<Integer> longList = new ArrayList<Integer>();
				for (int i = 0; i < items.length; ++i) {
					if (items[i].checked) {
						longList.add(i);
					}
				}
				int[] result = new int[longList.size()];
				for (int i = 0; i < longList.size(); ++i) {
					result[i] = (int) longList.get(i);
				}
				return result;
			} catch (Exception ex) {
				return null;
			}
		}

		/**
		 * A null cursor leaves the previous indices in place. Genre cursors have no ARTIST column,
		 * so artistColumn falls back to the genre name column while the album and track count
		 * columns stay -1.
		 */
		public final void cacheColumnIndices(Cursor cursor) {
			if (cursor != null) {
				idColumn = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
				artistColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
				artistKeyColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST_KEY);
				albumCountColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
				trackCountColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);

				if (artistColumn < 0) {
					artistColumn = cursor.getColumnIndex(MediaStore.Audio.Genres.NAME);
				}
			}
		}

		public int getItemCount() {
			if (items != null)
				return items.length;
			else
				return 0;
		}

		/**
		 * Counts checked rows for the selection counter; 0 when there is no snapshot.
		 */
		public int getCheckedCount() {
			try {
				if (items == null || items.length == 0)
					return 0;
				int count = 0;
				for (int i = 0; i < items.length; ++i)
					if (items[i].checked)
						++count;
				return count;
			} catch (Exception ex) {
			}
			return 0;
		}

		public AsyncQueryHandler getQueryHandler() {
			return queryHandler;
		}

		public boolean isSelectionMode() {
			return selectionMode;
		}

		/**
		 * Called once per new row view from newView. Each swipe button stores a command number
		 * that matches a context menu entry, so a swipe action runs through the same
		 * onContextItemSelected2 path as a long-press.
		 */
		public final void bindItemViews(View v, final ItemViewHolder vh) {
			try {
				// Layouts without a swipe layout keep vh.swipeLayout null; bindView checks that
				// before tagging.
				if ((vh.swipeLayout = (SwipeLayout) v.findViewById(R.id.swipe_layout)) == null)
					return;

				if (!swipeEnabled) {
					vh.swipeLayout.setSwipeEnabled(false);
					return;
				}

				View rejectAreaR = vh.swipeLayout.findViewById(R.id.swipe_button_right_layout);
				vh.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, rejectAreaR);
				View rejectAreaL = vh.swipeLayout.findViewById(R.id.swipe_button_left_layout);
				vh.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, rejectAreaL);

				vh.playNextButton = (ImageButton) vh.swipeLayout.findViewById(R.id.swipe_play_next);
				vh.addToNowPlayingButton = (ImageButton) vh.swipeLayout.findViewById(R.id.swipe_add_to_now_playing);
				vh.playButton = (ImageButton) vh.swipeLayout.findViewById(R.id.swipe_play);
				vh.shuffleButton = (ImageButton) vh.swipeLayout.findViewById(R.id.swipe_shuffle);
				vh.playAllButton = (ImageButton) vh.swipeLayout.findViewById(R.id.swipe_play_all);
				vh.addToPlaylistButton = (ImageButton) vh.swipeLayout.findViewById(R.id.swipe_add_to_playlist);
				vh.addToFavoritesButton = (ImageButton) vh.swipeLayout.findViewById(R.id.swipe_add_to_favorites);
				vh.deleteButton = (ImageButton) vh.swipeLayout.findViewById(R.id.swipe_delete);

				// The favorites button is always hidden here, and play-all shows only for artists
				// and genres.
				vh.addToFavoritesButton.setVisibility(View.GONE);
				if (ArtistBrowserActivity.getBrowseMode(activity) == 0 || ArtistBrowserActivity.getBrowseMode(activity) == 1)
					vh.playAllButton.setVisibility(View.VISIBLE);
				else
					vh.playAllButton.setVisibility(View.GONE);

				vh.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
					@Override
					public void onClose(SwipeLayout layout) {
					}

					@Override
					public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {
					}

					@Override
					public void onUpdate(SwipeLayout layout, int leftEdge, int topEdge) {
					}

					@Override
					public void onStartOpen(SwipeLayout layout) {
					}

					// Runs a pending swipe command once the row starts closing, posted to the view
					// so it runs after the current event. Both fields are reset to -1 every time,
					// so a plain close without a button press runs nothing.
					@Override
					public void onStartClose(SwipeLayout layout) {
						try {
							if (ArtistCursorAdapter.getPendingPosition(ArtistCursorAdapter.this) >= 0) {
								final int position = ArtistCursorAdapter.getSwipePosition(ArtistCursorAdapter.this);
								final int command = ArtistCursorAdapter.getPendingPosition(ArtistCursorAdapter.this);
								if (position >= 0) {
									ArtistCursorAdapter.getActivity(ArtistCursorAdapter.this).postToView(new Runnable() {
										@Override
										public void run() {
											try {
												ArtistCursorAdapter.getActivity(ArtistCursorAdapter.this).onContextActionAt(command, position);
											} catch (Exception ex) {
											}
										}
									});
								}
							}
							ArtistCursorAdapter.setPendingPosition(ArtistCursorAdapter.this, -1);
							ArtistCursorAdapter.setSwipePosition(ArtistCursorAdapter.this, -1);
						} catch (Exception ex) {
						}
					}

					@Override
					public void onOpen(SwipeLayout layout) {
					}
				});

				// 58 is the command of the context menu entry labelled with
				// insertToNowPlayingPlaylist_contextmenu, which queues after the current track.
				vh.playNextButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ArtistCursorAdapter.forwardRememberSwipeTarget(ArtistCursorAdapter.this, view, vh, 58);
					}
				});

				vh.addToNowPlayingButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 28 matches the addToNowPlayingPlaylist_contextmenu entry;
						// onContextItemSelected2 queues these tracks with mode 3.
						ArtistCursorAdapter.forwardRememberSwipeTarget(ArtistCursorAdapter.this, view, vh, 28);
					}
				});

				vh.playButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 5 matches the play_selection entry.
						ArtistCursorAdapter.forwardRememberSwipeTarget(ArtistCursorAdapter.this, view, vh, 5);
					}
				});

				vh.shuffleButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 60 matches the play_shuffle entry.
						ArtistCursorAdapter.forwardRememberSwipeTarget(ArtistCursorAdapter.this, view, vh, 60);
					}
				});

				vh.addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// 1 matches add_to_playlist, which opens AddToPlaylistDialog when the
							// row has tracks.
							ArtistCursorAdapter.forwardRememberSwipeTarget(ArtistCursorAdapter.this, view, vh, 1);
						} catch (Exception ex) {
						}
					}
				});

				vh.deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 10 matches delete_item, which picks the deletion path by browse mode.
						ArtistCursorAdapter.forwardRememberSwipeTarget(ArtistCursorAdapter.this, view, vh, 10);
					}
				});

				vh.playAllButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 61 matches play_all_from_this, which plays every row's tracks starting
						// at this row.
						ArtistCursorAdapter.forwardRememberSwipeTarget(ArtistCursorAdapter.this, view, vh, 61);
					}
				});

			} catch (Exception ex) {
			}
		}

		public void clearItems() {
			items = null;
		}

		/**
		 * With updateUi false the change stays silent, as playTracks needs when it checks every
		 * row just to load all tracks. The notify and counter update happen only when at least one
		 * check actually changed.
		 */
		public void setAllChecked(boolean checked, boolean updateUi) {
			try {
				if (items != null) {
					boolean changed = false;
					for (int i = 0; i < items.length; ++i) {
						if (items[i].checked != checked)
							changed = true;
						items[i].checked = checked;
					}
					if (changed && updateUi) {
						notifyDataSetChanged();
						activity.updateSelectionCount(getCheckedCount(), getItemCount());
					}
				}
			} catch (Exception ex) {
			}
		}

		public void setActivity(ArtistBrowserActivity a) {
			activity = a;
		}

		/**
		 * Entering selection mode builds the snapshot so checkboxes have state to show; setting
		 * the same mode again does nothing.
		 */
		public void setSelectionMode(boolean mode) {
			if (selectionMode == mode)
				return;

			selectionMode = mode;
			if (selectionMode) {
				ensureItems();
			}
			notifyDataSetChanged();
		}

		/**
		 * An out-of-range position throws and is swallowed, leaving the checks unchanged.
		 */
		public void toggleItemChecked(int position) {
			try {
				if (items != null) {
					items[position].checked = !items[position].checked;
					notifyDataSetChanged();
					activity.updateSelectionCount(getCheckedCount(), getItemCount());
				}
			} catch (Exception ex) {
			}
		}

		/**
		 * Builds the snapshot only when there is none, so repeated calls keep existing checks.
		 */
		public void ensureItems() {
			if (items != null)
				return;

			loadItems(getCursor());
		}

		/**
		 * Keeps the activity's cursor field in step with the adapter. When the activity is
		 * finishing, an incoming cursor is closed and replaced by null.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			try {
				if (activity.isFinishing() && cursor != null) {
					cursor.close();
					cursor = null;
				}

				// Only a different cursor updates the activity and the column indices and calls
				// applyCursorUpdate, which also clears the snapshot and the play-all cache.
				if (cursor != ArtistBrowserActivity.getCursor(activity)) {
					ArtistBrowserActivity.setCursor(activity, cursor);
					cacheColumnIndices(cursor);
					ArtistBrowserActivity.forwardCursorLoaded(activity, cursor);
				}

				super.changeCursor(cursor);
			} catch (Exception ex) {
			}
		}

		/**
		 * Rebuilds the snapshot from the whole cursor. Any earlier checks are lost, and an empty
		 * cursor leaves items null.
		 */
		public void loadItems(Cursor cursor) {
			clearItems();
			if (cursor == null) {
				return;
			}
			int count = cursor.getCount();
			if (count == 0) {
				return;
			}
			items = new SelectableItem[count];
			try {
				if (idColumn >= 0) {
					// The cursor is shared with row binding, so its position is saved and restored
					// around the scan.
					int startingPosition = cursor.getPosition();
					cursor.moveToFirst();
					for (int i = 0; i < count; ++i) {
						items[i] = new SelectableItem();
						items[i].itemId = cursor.getLong(idColumn);
						items[i].displayName = cursor.getString(artistColumn);
						cursor.moveToNext();
					}
					cursor.moveToPosition(startingPosition);
				}
			} catch (Exception ex) {
				items = null;
			}
		}

		/**
		 * Swipe buttons need both the browser_use_swipe_buttons preference and storage permission;
		 * a failure keeps the previous value.
		 */
		public void readSwipePreference() {
			try {
				swipeEnabled = activity.prefs.getBoolean("browser_use_swipe_buttons", true);
				if (!PermissionUtils.hasStoragePermission(activity))
					swipeEnabled = false;
			} catch (Exception ex) {
			}
		}

		@Override
		public int getSwipeLayoutResourceId(int position) {
			return R.id.swipe_layout;
		}

		/**
		 * Text-filter path. A null handler makes queryArtistCursor run synchronously and return
		 * the cursor; modes 2 and 3 then load through MediaListLoader on this thread.
		 */
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			try {
				Logger.log("Query: runQueryOnBack: " + constraint);
				String filter = !TextUtils.isEmpty(constraint) ? constraint.toString() : "";
				return ArtistBrowserActivity.forwardQueryCursor(activity, null, filter);
			} catch (Exception ex) {
				return null;
			}
		}

		/**
		 * Fills a recycled row in four passes: swipe tags, layout sizing, title with current-item
		 * marks and selection checkbox, then subtitle and artwork. Each pass has its own try, so a
		 * failure in one still lets the others run.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String line1 = "";

			ItemViewHolder vh = (ItemViewHolder) view.getTag();

			try {
				if (swipeEnabled && vh.swipeLayout != null) {
					// The cursor position is the key getPlayTag later reads to know which row a
					// swipe button belongs to.
					int position2 = cursor.getPosition();
					vh.swipeLayout.setTag(R.id.swipe_play, position2);
					vh.addToPlaylistButton.setTag(position2);
				}
			} catch (Exception ex) {
			}

			// Layout type 0 is the single-column list; 1 and all other values get separate grid
			// sizing below.
			int thisStyle = MediaActions.getLayoutType(ArtistBrowserActivity.getLayoutStyle(activity));
			int browseMode = ArtistBrowserActivity.getBrowseMode(activity);
			boolean currentItem = false;

			try {
				if (thisStyle == 0) {
					// Sizes are rewritten only when they differ, so a recycled view with the right
					// size skips layout changes. Example: itemSize 120 px with a 8 px margin gives
					// a 104 px square icon area.
					if (itemSize > 0 && vh.itemView.getLayoutParams().height != itemSize) {
						vh.itemView.getLayoutParams().height = itemSize;
						int alighValue = itemSize - context.getResources().getDimensionPixelSize(R.dimen.nowplaying_albumart_margin_left) * 2;
						vh.iconArea.getLayoutParams().width = alighValue;
						vh.iconArea.getLayoutParams().height = alighValue;
						// multiLineTitles allows three title lines instead of two.
						vh.line1View.setMaxLines(multiLineTitles ? 3 : 2);
					}

					if (titleTextSize > 0 && vh.line1View.getTextSize() != titleTextSize) {
						vh.line1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
						vh.line2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize);
						vh.currentNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberTextSize);
						vh.durationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, durationTextSize);
					}
				} else if (thisStyle == 1) {
					// A grid cell is square when artwork is shown; without artwork its height
					// comes from a fixed dimension so only the text area remains.
					if (vh.gridItemLayout.getLayoutParams().width != itemSize) {
						vh.gridItemLayout.getLayoutParams().width = itemSize;
						if (ArtistBrowserActivity.isShowAlbumArt(activity))
							vh.gridItemLayout.getLayoutParams().height = itemSize;
						else {
							vh.gridItemLayout.getLayoutParams().height = this.context.getResources()
									.getDimensionPixelSize(R.dimen.browser_grid1_item_no_albumart_height);
						}

						ArtistBrowserActivity.getAlbumArtHelper(activity).applyGrid1InfoStyle(vh.infoAreaTag);
						// The title is one dip larger than the subtitle.
						vh.line1View.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ArtistBrowserActivity.getAlbumArtHelper(activity).textSize + 1);
						vh.line2View.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ArtistBrowserActivity.getAlbumArtHelper(activity).textSize);
					}

				} else {
					if (vh.iconArea.getLayoutParams().width != itemSize) {
						vh.iconArea.getLayoutParams().width = itemSize;
						if (ArtistBrowserActivity.isShowAlbumArt(activity))
							vh.iconArea.getLayoutParams().height = itemSize;
						else {
							vh.iconArea.getLayoutParams().height = this.context.getResources()
									.getDimensionPixelSize(R.dimen.browser_grid2_item_no_albumart_height);
						}

						ArtistBrowserActivity.getAlbumArtHelper(activity).applyGrid2InfoStyle(vh.infoAreaTag);
						vh.line1View.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ArtistBrowserActivity.getAlbumArtHelper(activity).textSize + 1);
						vh.line2View.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ArtistBrowserActivity.getAlbumArtHelper(activity).textSize);
						// With a helper textSize of 14, the title is 15, subtitle 14, duration 12
						// and row number 9 dip.
						vh.durationView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ArtistBrowserActivity.getAlbumArtHelper(activity).textSize - 2);
						vh.currentNumberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ArtistBrowserActivity.getAlbumArtHelper(activity).textSize - 5);
					}
				}
			} catch (Exception ex) {
			}

			// currentAlbumName is the key this row is matched by: the name in modes 2 and 3, the
			// id as a string in modes 0 and 1.
			long id = -1;
			String currentAlbumName = "";
			try {
				id = cursor.getLong(idColumn);
				String currentId = ArtistBrowserActivity.getNowPlayingKey(activity);
				line1 = cursor.getString(artistColumn);
				if (browseMode == 1)
					line1 = MediaActions.getGenreName(context, cursor.getString(artistColumn));

				if (browseMode == 2 || browseMode == 3)
					currentAlbumName = line1;
				else
					currentAlbumName = Long.toString(id);

				// Repairs the text with the activity's character set and falls back to unknownName
				// for blank names.
				line1 = TextHelper.repairEncodingOrDefaultTrimmed(line1, unknownName, activity.characterSet);

				vh.line1View.setText(line1);
				if (FeatureFlags.isHighlightEnabled()) {
					try {
						if (!TextUtils.isEmpty(pendingHighlightKey)) {
							if (ArtistBrowserActivity.getBrowseMode(activity) == 0 || ArtistBrowserActivity.getBrowseMode(activity) == 1) {
								long key = Long.valueOf(pendingHighlightKey);
								if (id >= 0 && key == id) {
									DisplayUtils.highlight(vh.line1View);
									pendingHighlightKey = "";
								}
							} else if ((ArtistBrowserActivity.getBrowseMode(activity) == 2 || ArtistBrowserActivity.getBrowseMode(activity) == 3)
									&& pendingHighlightKey.equalsIgnoreCase(currentAlbumName)) {
								DisplayUtils.highlight(vh.line1View);
								pendingHighlightKey = "";
							}
						}
					} catch (Exception ex) {
					}
				}

				if (vh.currentNumberView != null) {
					// Row numbers are 1-based; genres show a check mark in place of a number.
					if (browseMode == 0 || browseMode == 2 || browseMode == 3)
						vh.currentNumberView.setText(String.format("%d", cursor.getPosition() + 1));
					else if (browseMode == 1) {
						vh.currentNumberView.setText("\u2713");
					}
				}

				// Marks the row matching the now-playing value: numeric id in modes 0 and 1,
				// case-insensitive name in modes 2 and 3.
				if (ArtistBrowserActivity.getBrowseMode(activity) == 0 || ArtistBrowserActivity.getBrowseMode(activity) == 1) {
					long curId = -1;
					if (currentId != null)
						curId = Long.valueOf(currentId);
					if (id >= 0 && curId == id)
						currentItem = true;

				} else if (ArtistBrowserActivity.getBrowseMode(activity) == 2 || ArtistBrowserActivity.getBrowseMode(activity) == 3) {
					if (currentId != null && currentId.equalsIgnoreCase(currentAlbumName))
						currentItem = true;
				}

				// Every branch below sets the backgrounds and colors in both cases, because
				// recycled views carry the previous row's styling.
				if (currentItem) {
					if (thisStyle == 0) {
						vh.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
						if (vh.horzExpanderView != null)
							vh.horzExpanderView.setVisibility(View.VISIBLE);

						vh.currentNumberView.setBackgroundDrawable(ThemeUtils.getCurrentNumberBackground());
						vh.currentNumberView.setTextColor(ThemeUtils.getCurrentNumberTextColor());
						vh.currentNumberView.setVisibility(View.VISIBLE);
					} else if (thisStyle == 1) {
						vh.iconArea.setBackgroundDrawable(ThemeUtils.getCurrentIconBackground());
						vh.backAreaBottom.setBackgroundDrawable(ThemeUtils.getCurrentBackAreaBackground());
					} else {
						vh.iconArea.setBackgroundDrawable(ThemeUtils.getCurrentIconBackground());
						vh.currentNumberView.setBackgroundDrawable(ThemeUtils.getCurrentNumberBackground());
						vh.currentNumberView.setTextColor(ThemeUtils.getCurrentNumberTextColor());
					}
				} else {
					if (thisStyle == 0) {
						vh.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
						view.setBackgroundColor(ThemeUtils.getListItemBackgroundColor());

						if (vh.horzExpanderView != null) {
							vh.horzExpanderView.setVisibility(View.VISIBLE);
							// In the list layout the expander of the last tapped row is shown as
							// selected.
							if (ArtistBrowserActivity.getPlayingPosition(activity) == cursor.getPosition())
								vh.horzExpanderView.setSelected(true);
							else
								vh.horzExpanderView.setSelected(false);
						}

						vh.currentNumberView.setBackgroundResource(R.drawable.shape_round_rect_track_curpos_normal);
						vh.currentNumberView.setTextColor(ThemeUtils.getNumberTextColor());
						// Genres hide the row number unless the row is current.
						if (browseMode == 1)
							vh.currentNumberView.setVisibility(View.INVISIBLE);
						else
							vh.currentNumberView.setVisibility(View.VISIBLE);
					} else if (thisStyle == 1) {
						vh.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
						vh.backAreaBottom.setBackgroundDrawable(ThemeUtils.getBackAreaBackground());
					} else {
						vh.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
						vh.currentNumberView.setBackgroundResource(R.drawable.shape_round_rect_track_curpos_normal);
						vh.currentNumberView.setTextColor(ThemeUtils.getNumberTextColor());
					}
				}
			} catch (Exception ex) {
			}

			try {
				if (vh.checkBox != null) {
					// The checkbox's click listener in newView reads this tag to find which
					// snapshot entry to update.
					vh.checkBox.setTag(cursor.getPosition());
					// In selection mode the list layout hides the duration, row number and
					// expander; grids disable the context menu button and show the back area
					// instead.
					if (selectionMode) {
						if (thisStyle == 0) {
							vh.durationView.setVisibility(View.INVISIBLE);
							vh.currentNumberView.setVisibility(View.INVISIBLE);
							vh.horzExpanderView.setVisibility(View.INVISIBLE);
							vh.checkBox.setForListView(ThemeUtils.isLightTheme());
						} else {
							// Disable the context menu button and show the back area.
							vh.contextMenuView.setEnabled(false);
							vh.checkBox.setForGridView();
							vh.backArea.setVisibility(View.VISIBLE);
						}
						vh.checkBox.setVisibility(View.VISIBLE);
						if (AppSettings.supportsAccentColors()) {
							int[] checkedColor = ColorUtils.getAccentColors(activity);
							if (checkedColor != null)
								vh.checkBox.setCheckedColor(checkedColor[0]);
						}

						// The snapshot can be missing or shorter than the cursor just after a
						// reload, so the stored check is applied only when the position exists in
						// it.
						if (items != null && items.length > cursor.getPosition()) {
							SelectableItem item = items[cursor.getPosition()];
							vh.checkBox.setChecked(item.checked);
						}
					} else {
						// Leaving selection mode restores the hidden views only once, while the
						// checkbox is still visible.
						if (vh.checkBox.getVisibility() != View.GONE) {
							vh.checkBox.setChecked(false);
							vh.checkBox.setVisibility(View.GONE);
							if (thisStyle == 0) {
								vh.durationView.setVisibility(View.VISIBLE);

								if (browseMode == 0 || browseMode == 2 || browseMode == 3)
									vh.currentNumberView.setVisibility(View.VISIBLE);
								else if (browseMode == 1 && currentItem)
									vh.currentNumberView.setVisibility(View.VISIBLE);
								vh.horzExpanderView.setVisibility(View.VISIBLE);
							} else {
								vh.contextMenuView.setEnabled(true);
								vh.backArea.setVisibility(View.GONE);
							}
						}
					}
				}
			} catch (Exception ex) {
			}

			try {
				// Artists, album artists and composers show their album and song counts; genre
				// subtitles are not set here.
				if (browseMode == 0 || browseMode == 2 || browseMode == 3) {
					String formattedHMS = TextHelper.formatAlbumsAndSongs(context, cursor.getInt(albumCountColumn),
							cursor.getInt(trackCountColumn));
					vh.line2View.setText(formattedHMS);
				}

				// Cancels the request left on a recycled view, so a late image for the old row
				// cannot land in this one.
				if (vh.artRequest != null) {
					vh.artRequest.cancel();
					vh.artRequest = null;
				}

				ArtworkRequest req = null;
				if (ArtistBrowserActivity.isShowAlbumArt(activity)) {
					if (thisStyle != 0)
						vh.iconView.setVisibility(View.VISIBLE);
					else
						vh.iconArea.setVisibility(View.VISIBLE);

					if (browseMode == 0) {
						// Each tab uses its own request type: 3 for artist, 2 for genre, 30 for
						// album artist, 31 for composer. ImageLoader.clearMemoryCache clears these same
						// numbers when the matching settings change.
						req = new ArtworkRequest(3, null, vh.iconView, -1L, -1L, id, null, "", null, "");
						// Only a real name goes on the request, so the placeholder text is never
						// used for an artist lookup.
						if (!TextUtils.equals(line1, unknownName)) {
							req.artistName = line1;
							Logger.log("CACHE: start request: " + req.artistName);
						}
					} else if (browseMode == 1) {
						// Genre requests are keyed by "genre_" plus the id, and also take the
						// subtitle and duration views and the id as text.
						String albumartIdKey = "genre_" + id;
						req = new ArtworkRequest(2, albumartIdKey, vh.iconView, -1L, -1L, -1L, vh.line2View,
								Long.toString(id), vh.durationView, null);
					} else if (browseMode == 2) {
						String artistkey = cursor.getString(artistKeyColumn);
						// Album-artist and composer art is keyed by the sanitized name under the
						// same prefixes downloadAlbumArt builds, so downloaded images match these
						// rows.
						String albumartIdKey = "albumartist_" + TextHelper.sanitizeFileName(currentAlbumName);
						req = new ArtworkRequest(30, albumartIdKey, vh.iconView, -1L, -1L, -1L, null, artistkey, null, "");
						if (!TextUtils.equals(line1, unknownName))
							req.artistName = line1;
					} else if (browseMode == 3) {
						String artistkey = cursor.getString(artistKeyColumn);
						String albumartIdKey = "composer_" + TextHelper.sanitizeFileName(currentAlbumName);
						req = new ArtworkRequest(31, albumartIdKey, vh.iconView, -1L, -1L, -1L, null, artistkey, null, "");
						if (!TextUtils.equals(line1, unknownName))
							req.artistName = line1;
					}
				} else {
					if (thisStyle != 0)
						vh.iconView.setVisibility(View.GONE);
					else
						vh.iconArea.setVisibility(View.GONE);

					// With artwork hidden, genres still send a request that carries only the text
					// views.
					if (browseMode == 1) {
						String albumartIdKey = "genre_" + id;
						req = new ArtworkRequest(2, albumartIdKey, vh.line2View, Long.toString(id), vh.durationView, null);
					}
				}

				// Every request paints its icon area background. Genres are fixed to search method
				// 3, while other modes follow the user's artist image search method.
				if (req != null) {
					req.backgroundView = vh.iconArea;
					if (browseMode == 1) {
						// Genres always use search method 3.
						req.mode = 3;
					} else
						req.mode = ArtistBrowserActivity.getArtistImageSearchMethod(activity);
					vh.artRequest = req;
					ArtistBrowserActivity.getAlbumArtHelper(activity).loadImageAsync(req);
				}
			} catch (Exception ex) {
			}
		}

		/**
		 * Builds the view holder once per inflated row. Grid-only views are looked up only for
		 * grid layouts, and the duration field is hidden for every mode except genres.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = super.newView(context, cursor, parent);
			try {
				ItemViewHolder vh = new ItemViewHolder();
				vh.itemView = v.findViewById(R.id.track_list_item);
				vh.line1View = (TextView) v.findViewById(R.id.line1);
				vh.line2View = (TextView) v.findViewById(R.id.line2);
				vh.durationView = (TextView) v.findViewById(R.id.duration);
				vh.currentNumberView = (TextView) v.findViewById(R.id.currentnumber);
				if (vh.durationView != null) {
					if (ArtistBrowserActivity.getBrowseMode(activity) == 0 || ArtistBrowserActivity.getBrowseMode(activity) == 2
							|| ArtistBrowserActivity.getBrowseMode(activity) == 3)
						vh.durationView.setVisibility(View.GONE);
				}

				if (MediaActions.getLayoutType(ArtistBrowserActivity.getLayoutStyle(activity)) == 0)
					vh.horzExpanderView = (ImageView) v.findViewById(R.id.horz_expander);
				else {
					// Grid layout
					vh.gridItemLayout = v.findViewById(R.id.grid_item_layout);
					vh.infoArea = v.findViewById(R.id.info_area);
					vh.infoAreaTag = v.findViewById(R.id.info_area_tag);
					vh.backArea = v.findViewById(R.id.back_area);
					vh.backAreaBottom = v.findViewById(R.id.back_area_bottom);
				}
				vh.iconView = (ImageView) v.findViewById(R.id.icon);
				vh.iconArea = v.findViewById(R.id.icon_area);

				if ((vh.checkBox = (JRoundCheckBox) v.findViewById(R.id.check)) != null) {
					// -1 until bindView stores the real row position.
					vh.checkBox.setTag(-1);
					vh.checkBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								JRoundCheckBox checkBox = (JRoundCheckBox) v;
								if (checkBox != null) {
									// The box is toggled first, and its new state is then copied
									// into the snapshot entry for its row, when that entry exists.
									checkBox.toggle();

									int position = (Integer) checkBox.getTag();
									SelectableItem[] items = ArtistCursorAdapter.this.items;
									if (items != null && position >= 0 && position < items.length)
										items[position].checked = checkBox.isChecked();
									ArtistCursorAdapter.getActivity(ArtistCursorAdapter.this)
											.updateSelectionCount(ArtistCursorAdapter.this.getCheckedCount(), ArtistCursorAdapter.this.getItemCount());
								}
							} catch (Exception ex) {
							}
						}
					});
				}

				if (vh.horzExpanderView != null) {
					vh.horzExpanderView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								ArtistCursorAdapter.getActivity(ArtistCursorAdapter.this).openContextMenu(view);
							} catch (Exception ex) {
							}
						}
					});
				}

				if ((vh.contextMenuView = (ImageView) v.findViewById(R.id.context_menu)) != null) {
					// Set padding for easy touch.
					int leftEdge = ArtistBrowserActivity.getAlbumArtHelper(activity).menuPaddingLeft;
					int rightEdge = ArtistBrowserActivity.getAlbumArtHelper(activity).menuPaddingRight;
					int halfSize = vh.contextMenuView.getPaddingTop();
					vh.contextMenuView.setPadding(leftEdge, halfSize, rightEdge, halfSize);
					vh.contextMenuView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								ArtistCursorAdapter.getActivity(ArtistCursorAdapter.this).openContextMenu(view);
							} catch (Exception ex) {
							}
						}
					});
				}
				// Selecting the text views lets a marquee ellipsize scroll, when the layout asks
				// for one.
				vh.line1View.setSelected(true);
				vh.line2View.setSelected(true);

				MediaActions.getLayoutType(ArtistBrowserActivity.getLayoutStyle(activity));
				// Applies the black-and-white artwork filter, when the activity has one enabled,
				// to the icon.
				activity.applyGrayscaleFilter(vh.iconView);

				// Swipe wiring happens last, after the holder's other views are in place.
				bindItemViews(v, vh);

				v.setTag(vh);
			} catch (Exception ex) {
			}
			return v;
		}

		/**
		 * Replaces CursorAdapter's default content-change handling, so the activity decides how
		 * and when to reload.
		 */
		@Override
		public void onContentChanged() {
			try {
				Browser_Base base = activity;
				if (base != null)
					base.handleContentChanged();
			} catch (Exception ex) {
			}
		}

		/**
		 * Views of one row, looked up once in newView and kept in the view's tag.
		 */
		public static class ItemViewHolder {
			public View itemView;
			public TextView line1View;
			public TextView line2View;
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
			/**
			 * Artwork request currently bound to this row; bindView cancels it before starting the
			 * next one.
			 */
			public ArtworkRequest artRequest;

			public ItemViewHolder() {
			}
		}

		/**
		 * One row's id, display name and multi-select check; the array index is the cursor
		 * position.
		 */
		public static class SelectableItem {
			public long itemId = -1;
			public String displayName = "";
			public boolean checked = false;

			public SelectableItem() {
			}
		}
	}

	/**
	 * Content-observer path: clears every cached image type (-1) before requerying, so changed
	 * artwork is not served from memory.
	 */
	@Override
	public void onContentRefresh() {
		super.onContentRefresh();
		try {
			if (adapter != null) {
				Logger.log("CONTENT: ArtistBrowser: onContentChanged by observer");
				ImageLoader.clearMemoryCache(-1);
				requeryCursor();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Builds the snapshot when asked, then lets onLayoutChanged scroll. A target of -1 makes it
	 * search for the now-playing row.
	 */
	public final void refreshSelectionState(boolean refreshItems, boolean updateMenu, int argetPosition) {
		ArtistCursorAdapter adapter = this.adapter;
		if (adapter == null) {
			return;
		}

		if (refreshItems) {
			adapter.ensureItems();
		}

		onLayoutChanged(updateMenu, argetPosition);
	}

	/**
	 * Runs a swipe command: selectItem first loads the selected fields from the row so the command
	 * acts on it.
	 */
	public boolean onContextActionAt(int item, int position) {
		selectItem(position);
		return onContextItemSelected2(item);
	}

	/**
	 * Collects the tracks of every checked row and hands them to callback on the UI thread. With
	 * nothing checked the callback is never called. Tracks of all rows go into one list, and the
	 * map records each row's start index; two artists with 3 and 5 tracks give a list of 8 and a
	 * map of 0 and 3.
	 */
	public final void loadPlayableTracks(final boolean shuffle, final ItemsCallback callback) {
		try {
			final long[] selectedIds = adapter.getCheckedIds();
			if (selectedIds != null && selectedIds.length > 0) {
				final ArtistBrowserActivity ba = this;
				// Names for modes 2 and 3 are read here on the UI thread, because row binding
				// moves the same cursor.
				final int[] checkedPositions = adapter.getCheckedPositions();
				final String[] checkedNames = new String[selectedIds.length];
				// In modes 2 and 3 tracks are looked up by name, so the names of the checked rows
				// are read up front with the cursor's position saved and restored.
				if ((browseMode == 2 || browseMode == 3) && cursor != null && checkedPositions != null) {
					int oldpos = cursor.getPosition();
					try {
						int nameIndex = cursor.getColumnIndex("artist");
						// Bounded by both arrays, so the loop stays in range even if the two lists
						// differ in length.
						for (int i = 0; i < checkedPositions.length && i < checkedNames.length; ++i) {
							cursor.moveToPosition(checkedPositions[i]);
							checkedNames[i] = cursor.getString(nameIndex);
						}
					} catch (Exception ex) {
					}
					cursor.moveToPosition(oldpos);
				}
				BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback() {
					public ArrayList<MediaItem> audioList = new ArrayList<MediaItem>();
					public HashMap<Long, Integer> playAllIndexMap = new HashMap<>();

					@Override
					public boolean doInBackground() {
						try {
							// Names for modes 2 and 3 were read on the UI thread before this task,
							// because row binding reads the same cursor.
							if (getBrowseMode(ArtistBrowserActivity.this) == 0) {
								// Artists load in one query with an IN clause on ARTIST_ID, and
								// each entry's tracks are appended in load order.
								WhereClause whereClause = new WhereClause();
								whereClause.addCondition(MediaActions.buildInClause(MediaStore.Audio.Media.ARTIST_ID, selectedIds));
								ArrayList<MediaListLoader.ArtistEntry> artists = MediaListLoader.loadArtists(
										ba, 0, null, whereClause);
								for (MediaListLoader.ArtistEntry artist : artists) {
									playAllIndexMap.put(artist.entityId, audioList.size());
									audioList.addAll(artist.getTrackInfos());
								}
							} else if (getBrowseMode(ArtistBrowserActivity.this) == 1) {
								// Genre support loads the checked genres in one query of kind 10.
								// Otherwise each genre is fetched separately, with the shuffle
								// argument passed as getTracksFor's includeAll flag.
								if (FeatureFlags.supportsGenre()) {
									WhereClause whereClause = new WhereClause();
									whereClause.addCondition(MediaActions.buildInClause("genre_id", selectedIds));
									ArrayList<MediaListLoader.ArtistEntry> genres = MediaListLoader.loadArtists(
											ba, 10, null, whereClause);
									for (MediaListLoader.ArtistEntry genre : genres) {
										playAllIndexMap.put(genre.entityId, audioList.size());
										audioList.addAll(genre.getTrackInfos());
									}
								} else {
									for (long id : selectedIds) {
										playAllIndexMap.put(id, audioList.size());
										audioList.addAll(forwardGetTracks(
												ArtistBrowserActivity.this, -1, id, null, shuffle));
									}
								}
							} else if (getBrowseMode(ArtistBrowserActivity.this) == 2
									|| getBrowseMode(ArtistBrowserActivity.this) == 3) {
								// Album artist & Composer browser.
								int[] positions = checkedPositions;
								// Map keys here are the loop index rather than a row id, and
								// positions[i] and checkedNames[i] pair with the i-th checked row.
								for (int i = 0; i < selectedIds.length; ++i) {
									playAllIndexMap.put((long) i, audioList.size());
									String artistName = checkedNames[i];
									audioList.addAll(forwardGetTracks(ArtistBrowserActivity.this, positions[i], -1L, artistName, shuffle));
								}
							}
						} catch (Exception ex) {
						}
						// Always reports success; an exception mid-loop leaves whatever was
						// collected so far in the list.
						return true;
					}

					@Override
					public void onPostExecute(boolean canceled) {
						if (callback != null)
							callback.onItemsReady(audioList, playAllIndexMap);
					}
				});
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Top status bar first, then the multi-select toolbar.
	 */
	public final void refreshMenuState() {
		initTopStatusBar();

		initMultiSelectToolbar();
	}

	/**
	 * Entry point for every loaded cursor. Once onDestroy has cleared the adapter, the cursor is
	 * closed here so it is not leaked.
	 */
	public void onCursorLoaded(Cursor cursor) {
		ArtistCursorAdapter adapter = this.adapter;
		if (adapter == null) {
			if (cursor != null)
				cursor.close();
			return;
		}

		adapter.updateCursor(cursor);
		// Still having no cursor after the update, such as when the query failed or the activity
		// is finishing, closes any open context menu and retries in one second.
		if (this.cursor == null) {
			closeContextMenu();
			gridView.postDelayed(reloadTask, 1000L);
			return;
		}
		updateTitle();
	}

	/**
	 * The list layout uses one column and grids auto-fit. Text filtering is on, so typing drives
	 * runQueryOnBackgroundThread.
	 */
	public final void setupGridView() {
		gridView = (GridView) findViewById(R.id.list);
		if (MediaActions.getLayoutType(layoutStyle4) == 0)
			gridView.setNumColumns(1);
		else
			gridView.setNumColumns(GridView.AUTO_FIT);
		gridView.setTextFilterEnabled(true);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// A tap that clears an active filter does nothing else.
					if (ArtistBrowserActivity.this.clearListFilter())
						return;

					// In selection mode a click toggles the item's check.
					if (getAdapter(ArtistBrowserActivity.this) != null && getAdapter(ArtistBrowserActivity.this).isSelectionMode()) {
						getAdapter(ArtistBrowserActivity.this).toggleItemChecked(position);
						return;
					}

					// A double tap is ignored here.
					if (ArtistBrowserActivity.this.isDoubleTap(position))
						return;

					// A normal tap records the row for the expander highlight and opens its browse
					// options.
					setPlayingPosition(ArtistBrowserActivity.this, position);
					forwardShowItemOptions(ArtistBrowserActivity.this, position, id);
				} catch (Exception ex) {
				}
			}
		});
		super.setListView(gridView, true);
	}

	/**
	 * Sizes the grid from its current width and height, so it has to run after the view has been
	 * measured; it returns false while there is no adapter.
	 */
	@Override
	public boolean applyBottomInset() {
		super.applyBottomInset();
		if (adapter == null)
			return false;

		if (MediaActions.getLayoutType(layoutStyle4) != 0) {
			// roundCheckboxRightMargin holds the grid margin, switched to the wider one by the
			// layout_style_grid_margin preference. roundCheckboxLeftMargin holds the column width
			// computed from the width left after both side margins.
			int roundCheckboxRightMargin = albumArtHelper.gridMargin;
			if (prefs.getBoolean("layout_style_grid_margin", false))
				roundCheckboxRightMargin = albumArtHelper.wideGridMargin;

			int albumArtWidth = gridView.getWidth() - roundCheckboxRightMargin * 2;
			int roundCheckboxLeftMargin = albumArtHelper.calculateColumnWidth(albumArtWidth, roundCheckboxRightMargin);
			adapter.setItemSize(roundCheckboxLeftMargin, false);
			gridView.setColumnWidth(roundCheckboxLeftMargin);
			gridView.setPadding(roundCheckboxRightMargin, getContentTopOffset() + roundCheckboxRightMargin, roundCheckboxRightMargin,
					getContentBottomOffset() + roundCheckboxRightMargin);
			gridView.setHorizontalSpacing(roundCheckboxRightMargin);
			// Vertical spacing adds one and a half label heights to the margin to leave room for
			// the captions.
			gridView.setVerticalSpacing(roundCheckboxRightMargin + albumArtHelper.labelHeight * 3 / 2);

			// The parallelism is about the number of cells on screen. Example: 1080x1800 px with
			// 300 px columns gives 3 columns times 6 rows, so 18 requests.
			int items = gridView.getWidth() / roundCheckboxLeftMargin * (gridView.getHeight() / roundCheckboxLeftMargin);
			albumArtHelper.setRequestParallelism(items);
		} else {
			// The list layout uses an item height derived from the layout style and text size
			// option; a multi-line layout forces the adapter to resize rows again.
			int columnWidth = MediaActions.getItemHeight(this, layoutStyle4, textSizeOption);
			boolean forceReload = MediaActions.isMultiLineLayout(this, layoutStyle4);

			adapter.setItemSize(columnWidth, forceReload);
			adapter.setLayoutAndTextSize(layoutStyle4, textSizeOption);
			gridView.setPadding(0, getContentTopOffset() + 0, 0, getContentBottomOffset() + 0);
			gridView.setHorizontalSpacing(0);
			gridView.setVerticalSpacing(0);
			// For example an 1800 px tall list with 150 px rows allows 12 concurrent artwork
			// requests.
			int items = gridView.getHeight() / columnWidth;
			albumArtHelper.setRequestParallelism(items);
		}

		return true;
	}

	/**
	 * Builds the same cache key bindView uses for this row: the artist id for modes 0 and 1,
	 * "albumartist_" or "composer_" plus the sanitized name otherwise. The mode is 0 from command
	 * 50 and 1 from command 51, and a toast reports when no source produced a result.
	 */
	public final void downloadAlbumArt(int mode) {
		String uniqueCoverId = AlbumArtLoader.buildCacheKey(-1L, -1L, selectedId, "");
		if (browseMode == 2)
			uniqueCoverId = "albumartist_" + TextHelper.sanitizeFileName(selectedName);
		else if (browseMode == 3)
			uniqueCoverId = "composer_" + TextHelper.sanitizeFileName(selectedName);

		boolean ret = downloadAlbumArtFromSource(selectedName, null, null, uniqueCoverId, mode, null);
		if (!ret) {
			Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
		}
	}

	public final void launchAlbumArtistAlbums(String artistName, int numAlbums, int numTracks) {
		launchAlbumBrowser("albumartist_id", R.id.albumartisttab, artistName, numAlbums, numTracks);
	}

	/**
	 * Opens the album list for an artist id. The position and count arguments are accepted but not
	 * put in the intent.
	 */
	public final void launchArtistAlbums(int position, long artistId, String artistName, int numAlbums, int numTracks) {
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setClass(this, AlbumBrowserActivity.class);
		i.putExtra("artist_id", String.valueOf(artistId));
		i.putExtra("artist_name", artistName);
		i.putExtra("tabname", R.id.artisttab);
		i.putExtra("parent_type", 1);
		startSubBrowser(i);
	}

	public final void launchComposerAlbums(String artistName, int numAlbums, int numTracks) {
		launchAlbumBrowser("composer_id", R.id.composertab, artistName, numAlbums, numTracks);
	}

	/**
	 * Album artists and composers pass their name as the value of id_key, since these rows are
	 * matched by name.
	 */
	public final void launchAlbumBrowser(String id_key, int tabName, String artistName, int numAlbums, int numTracks) {
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setClass(this, AlbumBrowserActivity.class);
		i.putExtra(id_key, artistName);
		i.putExtra("artist_name", artistName);
		i.putExtra("tabname", tabName);
		i.putExtra("parent_type", 1);
		startSubBrowser(i);
	}

	/**
	 * Scrolls only after a service connection, when forced, or when a target is given, and only
	 * when a now-playing value exists and the snapshot has rows. Without a target it searches for
	 * the now-playing row by id in modes 0 and 1 or by name in modes 2 and 3.
	 */
	@Override
	public void onLayoutChanged(boolean forceShow, int targetPosition) {
		if (isConnected || forceShow || targetPosition >= 0) {
			String id = getNowPlayingValue();
			if (id != null) {
				ArtistCursorAdapter adapter = this.adapter;
				if (adapter != null && adapter.getItemCount() > 0) {
					if (targetPosition < 0) {
						targetPosition = -1;
						try {
							if (!TextUtils.isEmpty(id)) {
								if (browseMode == 0 || browseMode == 1) {
									targetPosition = this.adapter.indexOfId(Long.valueOf(id));
								} else if (browseMode == 2 || browseMode == 3) {
									targetPosition = this.adapter.indexOfName(id);
								}
							}
						} catch (Exception ex) {
						}
					}
					scrollToPosition(this.adapter, targetPosition);
				}
			}
		}
		// Reset on every call, so the automatic scroll after a connection happens once.
		isConnected = false;
	}

	public final void launchGenreAlbums(int position, long genreId, String genreName) {
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setClass(this, AlbumBrowserActivity.class);
		i.putExtra("genre_id", String.valueOf(genreId));
		i.putExtra("artist_name", genreName);
		i.putExtra("tabname", R.id.genretab);
		i.putExtra("parent_type", 1);
		startSubBrowser(i);
	}

	/**
	 * Decides what a tap opens. Values are read from the shared cursor up front and captured as
	 * finals, because the choice listeners run later, after the cursor's position has been
	 * restored.
	 */
	public final void showItemOptions(final int position, final long id) {
		Cursor cursor = this.cursor;
		if (cursor == null) {
			return;
		}
		int oldPosition = cursor.getPosition();
		try {
			this.cursor.moveToPosition(position);
			if (browseMode == 0) {
				final int numAlbums = this.cursor.getInt(this.cursor.getColumnIndexOrThrow("number_of_albums"));
				final int numTracks = this.cursor.getInt(this.cursor.getColumnIndexOrThrow("number_of_tracks"));
				final String name = this.cursor.getString(this.cursor.getColumnIndexOrThrow("artist"));
				// Artists with more than one album get a choice stored under
				// show_when_selected_artist_v2: 1 opens albums, 2 album tracks, 3 all tracks. A
				// single-album artist goes straight to album tracks.
				if (numAlbums > 1) {
					showSelectionChoice("show_when_selected_artist_v2", 0, new Activity_Base.ShowModeListener() {
						@Override
						public void onShowModeSelected(int choice) {
							if (choice == 1) {
								forwardArtistAlbums(ArtistBrowserActivity.this, position, id, name, numAlbums, numTracks);
							} else if (choice == 2) {
								forwardArtistAlbumTracks(ArtistBrowserActivity.this, position, id, name, numAlbums, numTracks);
							} else if (choice == 3) {
								forwardArtistTracks(ArtistBrowserActivity.this, position, id, name, numAlbums, numTracks);
							}
						}
					});
				} else {
					launchArtistAlbumTracks(position, id, name, numAlbums, numTracks);
				}
			} else if (browseMode == 1) {
				final String name = this.cursor.getString(this.cursor.getColumnIndexOrThrow("name"));
				// With genre support the user picks albums (1) or tracks (any other choice);
				// without it genres open their tracks directly.
				if (FeatureFlags.supportsGenre()) {
					showSelectionChoice("show_when_selected_genre_v2", 1, new Activity_Base.ShowModeListener() {
						@Override
						public void onShowModeSelected(int choice) {
							if (choice == 1) {
								forwardGenreAlbums(ArtistBrowserActivity.this, position, id, name);
							} else {
								forwardGenreTracks(ArtistBrowserActivity.this, position, id, name);
							}
						}
					});
				} else {
					launchGenreTracks(position, id, name);
				}
			} else if (browseMode == 2 || browseMode == 3) {
				final int numAlbums = this.cursor.getInt(this.cursor.getColumnIndexOrThrow("number_of_albums"));
				final int numTracks = this.cursor.getInt(this.cursor.getColumnIndexOrThrow("number_of_tracks"));
				final String name = this.cursor.getString(this.cursor.getColumnIndexOrThrow("artist"));
				if (browseMode == 2) {
					if (numAlbums > 1) {
						showSelectionChoice("show_when_selected_artist_v2", 2, new Activity_Base.ShowModeListener() {
							@Override
							public void onShowModeSelected(int choice) {
								if (choice == 1) {
									forwardAlbumArtistAlbums(ArtistBrowserActivity.this, name, numAlbums, numTracks);
								} else if (choice == 2) {
									forwardAlbumArtistAlbumTracks(ArtistBrowserActivity.this, name, numAlbums, numTracks);
								} else if (choice == 3) {
									forwardAlbumArtistTracks(ArtistBrowserActivity.this, name, numAlbums, numTracks);
								}
							}
						});
					} else {
						launchAlbumArtistAlbumTracks(name, numAlbums, numTracks);
					}
				} else if (browseMode == 3) {
					if (numAlbums > 1) {
						showSelectionChoice("show_when_selected_artist_v2", 3, new Activity_Base.ShowModeListener() {
							@Override
							public void onShowModeSelected(int choice) {
								if (choice == 1) {
									forwardComposerAlbums(ArtistBrowserActivity.this, name, numAlbums, numTracks);
								} else if (choice == 2) {
									forwardComposerAlbumTracks(ArtistBrowserActivity.this, name, numAlbums, numTracks);
								} else if (choice == 3) {
									forwardComposerTracks(ArtistBrowserActivity.this, name, numAlbums, numTracks);
								}
							}
						});
					} else {
						launchComposerAlbumTracks(name, numAlbums, numTracks);
					}
				}
			}
		} catch (Exception ex) {
		}
		// Restores the shared cursor's position even after a failure above.
		this.cursor.moveToPosition(oldPosition);
	}

	@Override
	public void addMultiSelectMenuItems(Menu menu) {
		try {
			if (browseMode == 1) {
				// Group 3 of the multi-select menu holds its share entry.
				menu.removeGroup(3);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Sorting is offered on every browse mode's status bar.
	 */
	@Override
	public void initTopStatusBar() {
		super.initTopStatusBar();
		try {
			topStatusBar.findViewById(R.id.do_sort).setVisibility(View.VISIBLE);
		} catch (Exception ex) {
		}
	}

	@Override
	public void onBackgroundSettingChanged() {
		super.onBackgroundSettingChanged();
		updateListBackground();
	}

	@Override
	public int getDefaultLayoutStyle() {
		// This returns a default layout style number, not an orientation: 8 or 7 when
		// getOrientation() is 2, otherwise 7 for non-genre tabs and 1 for genres.
		if (getOrientation() == 2) {
			if (getResources().getBoolean(R.bool.needVeryBigAD)) {
				return 8;
			}
			return 7;
		}
		if (browseMode != 1) {
			return 7;
		}
		return 1;
	}

	@Override
	public String getLayoutStylePrefKey() {
		// These are preference keys. The "2" variants apply when getOrientation() is 2, and
		// LayoutStyleChange reads its extra under the same key.
		if (getOrientation() == 2) {
			if (browseMode == 1)
				return "layout_style_preferences_genre2";
			if (browseMode == 2)
				return "layout_style_preferences_albumartist2";
			if (browseMode == 3)
				return "layout_style_preferences_composer2";
			return "layout_style_preferences_artist2";
		}
		if (browseMode == 1)
			return "layout_style_preferences_genre";
		if (browseMode == 2)
			return "layout_style_preferences_albumartist";
		if (browseMode == 3)
			return "layout_style_preferences_composer";
		return "layout_style_preferences_artist";
	}

	/**
	 * Entering multi-select switches the adapter into selection mode; leaving is handled by
	 * exitMultiSelectMode.
	 */
	@Override
	public void toggleMultiSelectMode() {
		super.toggleMultiSelectMode();
		try {
			if (isMultiSelectMode()) {
				adapter.setSelectionMode(true);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Clears every check with a UI update before leaving selection mode, so a later return starts
	 * unchecked.
	 */
	@Override
	public void exitMultiSelectMode() {
		super.exitMultiSelectMode();
		try {
			ArtistCursorAdapter adapter = this.adapter;
			if (adapter != null) {
				adapter.setAllChecked(false, true);
				this.adapter.setSelectionMode(false);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void showWebServerStatus(Intent intent, int requestCode) {
		super.showWebServerStatus(intent, requestCode);
	}

	/**
	 * Runs for every new cursor through the adapter's changeCursor. updateResultCount drops the
	 * snapshot, so it is rebuilt here in selection mode, with all checks cleared.
	 */
	public final void applyCursorUpdate(Cursor cursor) {
		try {
			updateResultCount(cursor);
			if (adapter.isSelectionMode()) {
				adapter.loadItems(cursor);
			}

			// Any cursor change makes the cached play-all list stale.
			resetPlayAllInfo();

			if (isMultiSelectMode()) {
				updateSelectionCount(adapter.getCheckedCount(), adapter.getItemCount());
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes the row count as a bracketed subtitle, such as "[12 artists]" for 12 rows. The
	 * snapshot is cleared first, even when saved state makes the method return before counting.
	 */
	public final void updateResultCount(Cursor cursor) {
		try {
			ArtistCursorAdapter adapter = this.adapter;
			if (adapter != null) {
				adapter.clearItems();
			}
			if (hasSavedState()) {
				return;
			}
			int count;
			if (cursor != null && !cursor.isClosed()) {
				count = cursor.getCount();
			} else {
				count = 0;
			}
			String countText = "";
			if (browseMode == 0) {
				countText = TextHelper.formatArtistCount(this, count);
			} else if (browseMode == 1) {
				countText = TextHelper.formatGenreCount(this, count);
			} else if (browseMode == 2) {
				countText = TextHelper.formatArtistCount(this, count);
			} else if (browseMode == 3) {
				countText = TextHelper.formatComposerCount(this, count);
			}
			String subtitle = "[" + countText + "]";
			subtitleText.setText(subtitle);
			setActionBarSubtitle(subtitle);
			// Only the artist tab toggles the no-music message.
			if (browseMode == 0) {
				updateNoMusicMessage(count <= 0);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Fills the long-press menu for one row and returns the header title. Group 0 holds playback,
	 * 1 playlist, 2 go-to, 3 delete and tag edit, 4 web and artwork actions, and 5 browse choices.
	 */
	@Override
	public String[] createContextMenuItems(Menu menu, int adapterId, int position, long id) {
		try {
			selectItem(position);

			if (browseMode == 0 || browseMode == 1 || browseMode == 2 || browseMode == 3)
				menu.add(0, 61, 0, R.string.play_all_from_this);
			menu.add(0, 58, 0, R.string.insertToNowPlayingPlaylist_contextmenu);
			menu.add(0, 28, 0, R.string.addToNowPlayingPlaylist_contextmenu);
			menu.add(0, 5, 0, R.string.play_selection);
			menu.add(0, 60, 0, R.string.play_shuffle);
			menu.add(1, 1, 0, R.string.add_to_playlist);
			// Go to (7) is offered only while hasSavedState() is true.
			if (hasSavedState()) {
				menu.add(2, 7, 0, R.string.go_to);
			}
			menu.add(3, 10, 0, R.string.delete_item);
			menu.add(3, 52, 0, R.string.action_item_edit_tag);
			if (browseMode == 0) {
				menu.add(4, 51, 0, R.string.action_item_youtube_search);
				menu.add(4, 50, 0, R.string.action_item_download_artistimage).setIcon(R.drawable.ic_menu_albumart_mode);
				if (FeatureFlags.isShareEnabled()) {
					menu.add(4, 19, 0, R.string.share);
				}
				menu.add(4, 34, 0, R.string.search_title);
			} else if (browseMode == 2 || browseMode == 3) {
				menu.add(4, 51, 0, R.string.action_item_youtube_search);
				menu.add(4, 50, 0, R.string.action_item_download_artistimage).setIcon(R.drawable.ic_menu_albumart_mode);
				if (FeatureFlags.isShareEnabled()) {
					menu.add(4, 19, 0, R.string.share);
				}
			}

			if (browseMode == 0 || (browseMode == 1 && FeatureFlags.supportsGenre())
				|| browseMode == 2 || browseMode == 3) {
				try {
					// In the show_when_selected_entries array, entry 1 labels the albums choice
					// and entry 0 the tracks choice. Genres use command 92 with the tracks label,
					// which onContextItemSelected2 maps to launchGenreTracks.
					String temp[] = getResources().getStringArray(R.array.show_when_selected_entries);
					menu.add(5, 93, 0, temp[1]).setIcon(R.drawable.ic_menu_show_album);
					if (browseMode != 1) {
						menu.add(5, 92, 0, getString(R.string.show_albums_tracks)).setIcon(R.drawable.ic_menu_show_albumtrack);
						if (FeatureFlags.isShowTracksEnabled())
							menu.add(5, 107, 0, temp[0]).setIcon(R.drawable.ic_menu_show_track);
					} else
						menu.add(5, 92, 0, temp[0]).setIcon(R.drawable.ic_menu_show_track);
				} catch (Exception ex) {
				}
			}

			// Only the first slot is filled; onCreateContextMenu uses it as the header and sets a
			// title only when an array comes back.
			String[] result = new String[2];
			result[0] = TextHelper.repairEncodingOrDefaultTrimmed(selectedName, unknownName, characterSet);
			return result;

		} catch (Exception ex) {
			return null;
		}
	}

	public final void launchComposerAlbumTracks(String artistName, int numAlbums, int numTracks) {
		launchAlbumTracks("composer_id", R.id.composertab, artistName, numAlbums, numTracks);
	}

	/**
	 * Handles commands from the context menu and swipe buttons after the base class declines them.
	 * Every case acts on the selected fields that selectItem filled.
	 */
	@Override
	public boolean onContextItemSelected2(int command) {
		if (super.onContextItemSelected2(command))
			return true;

		switch (command) {
			case 61: {
				try {
					if (FeatureFlags.askBeforePlay()) {
						// A missing id falls back to the row position as the key passed to
						// playWithPrompt and playTracks.
						if (selectedId >= 0)
							playWithPrompt(selectedId, false, false);
						else
							playWithPrompt(selectedPosition, false, false);
					} else {
						if (selectedId >= 0)
							playTracks(selectedId, false, false, true);
						else
							playTracks(selectedPosition, false, false, true);
					}
					return true;
				} catch (Exception ex) {
				}
				return false;
			}
			case 1: {
				try {
					ArrayList<MediaItem> trackList = getTracksFor(selectedPosition, selectedId, selectedName, true);
					if (!ListUtils.isEmpty(trackList)) {
						new AddToPlaylistDialog(this, trackList, null, null, false).show();
					}
					return true;
				} catch (Exception ex) {
				}
				return false;
			}
			case 5: {
				try {
					playItemWithPrompt(selectedPosition, selectedId, selectedName, false);
					return true;
				} catch (Exception ex) {
				}
				return false;
			}

			case 60: {
				try {
					playItemWithPrompt(selectedPosition, selectedId, selectedName, true);
					return true;
				} catch (Exception ex) {
				}
				return false;
			}
			case 58: {
				try {
					// Mode 2 queues after the current track and mode 3 appends to now playing, the
					// same modes the multi-select play-next and add-to-now-playing actions use.
					MediaActions.enqueueTracks(this, getTracksFor(selectedPosition, selectedId, selectedName, true), 2);
					return true;
				} catch (Exception ex) {
				}
				return false;
			}
			case 28: {
				try {
					MediaActions.enqueueTracks(this, getTracksFor(selectedPosition, selectedId, selectedName, true), 3);
					return true;
				} catch (Exception ex) {
				}
				return false;
			}
			// 93 opens albums for the selected entry, 92 album tracks (tracks for genres) and 107
			// tracks. 107 has no genre branch since it is never added for genres.
			case 93: {
				try {
					if (browseMode == 0) {
						launchArtistAlbums(selectedPosition, selectedId, selectedName, selectedAlbumCount, selectedTrackCount);
					} else if (browseMode == 1) {
						launchGenreAlbums(selectedPosition, selectedId, selectedName);
					} else if (browseMode == 2) {
						launchAlbumArtistAlbums(selectedName, selectedAlbumCount, selectedTrackCount);
					} else if (browseMode == 3) {
						launchComposerAlbums(selectedName, selectedAlbumCount, selectedTrackCount);
					}
					return true;
				} catch (Exception ex) {
				}
				return false;
			}
			case 92: {
				try {
					if (browseMode == 0) {
						launchArtistAlbumTracks(selectedPosition, selectedId, selectedName, selectedAlbumCount, selectedTrackCount);
					} else if (browseMode == 1) {
						launchGenreTracks(selectedPosition, selectedId, selectedName);
					} else if (browseMode == 2) {
						launchAlbumArtistAlbumTracks(selectedName, selectedAlbumCount, selectedTrackCount);
					} else if (browseMode == 3) {
						launchComposerAlbumTracks(selectedName, selectedAlbumCount, selectedTrackCount);
					}
					return true;
				} catch (Exception ex) {
				}
				return false;
			}
			case 107: {
				try {
					if (browseMode == 0) {
						launchArtistTracks(selectedPosition, selectedId, selectedName, selectedAlbumCount, selectedTrackCount);
					} else if (browseMode == 2) {
						launchAlbumArtistTracks(selectedName, selectedAlbumCount, selectedTrackCount);
					} else if (browseMode == 3) {
						launchComposerTracks(selectedName, selectedAlbumCount, selectedTrackCount);
					}
					return true;
				} catch (Exception ex) {
				}
				return false;
			}
			// Artists and genres delete by id; album artists and composers delete through the
			// track ids their ArtistListCursor row holds.
			case 10: {
				try {
					if (browseMode == 0) {
						confirmDeleteArtist(selectedId, selectedName);
					} else if (browseMode == 1) {
						confirmDeleteGenre(selectedId, selectedName);
					} else if (browseMode == 2 || browseMode == 3) {
						confirmDeleteArtistAt(selectedPosition, selectedName);
					}
					return true;
				} catch (Exception ex) {
				}
				return false;
			}
			case 19: {
				try {
					String[] result = MediaActions.decodeNames(this, selectedName, null, characterSet);
					ArrayList<MediaItem> trackList = getTracksFor(selectedPosition, selectedId, selectedName, true);
					MediaActions.shareTracks(this, result[0], trackList);
					return true;
				} catch (Exception ex) {
				}
				return false;
			}
			case 34: {
				try {
					if (!searchMediaArtist(selectedName)) {
						Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
					}
					return true;
				} catch (Exception ex) {
				}
				return false;
			}
			case 52: {
				try {
					editTagsForSongs(getTrackIds(selectedPosition, selectedId, selectedName, true));
					return true;
				} catch (Exception ex) {
				}
				return false;
			}
			case 50: {
				try {
					if (FeatureFlags.isAlbumArtDownloadAllowed(this))
						downloadAlbumArt(0);
					else
						MediaActions.showFeatureUnavailable(this, getString(R.string.action_item_download_albumart));
					return true;
				} catch (Exception ex) {
				}
				return false;
			}
			case 51: {
				try {
					downloadAlbumArt(1);
					return true;
				} catch (Exception ex) {
				}
				return false;
			}
			// Stores the row key in the same format updateCursor looks it up in, then collapses
			// the search view; updateCursor consumes the key on the next cursor load.
			case 7: {
				try {
					if (browseMode == 0 || browseMode == 1) {
						highlightKey = String.valueOf(selectedId);
					} else if (browseMode == 2 || browseMode == 3) {
						highlightKey = selectedName;
					}
					collapseSearchView();
					return true;
				} catch (Exception ex) {
				}
				return false;
			}
			// Highlights and scrolls to the now-playing entry: a target of -1 makes
			// onLayoutChanged search for it.
			case 37: {
				try {
					if (playbackService != null && adapter != null) {
						ArtistCursorAdapter.setPendingHighlight(adapter, getNowPlayingValue());
					}

					refreshSelectionState(true, true, -1);
				} catch (Exception ex) {
				}
				return true;
			}
			default:
				return false;
		}
	}

	/**
	 * Modes 2 and 3 read ids from the row of the ArtistListCursor and return null when the cursor
	 * is of another type.
	 */
	public final long[] getTrackIds(int position, long id, String name, boolean includeAll) {
		long[] result;
		if (browseMode == 0)
			result = MediaActions.getArtistTrackIds(this, id);
		else if (browseMode == 1)
			result = MediaActions.getGenreTrackIds(this, id, includeAll);
		else
			result = cursor instanceof ArtistListCursor ? ((ArtistListCursor) cursor).getTrackIds(position) : null;

		return result;
	}

	/**
	 * The plain title is a fallback kept if formatting the localized confirmation fails. A
	 * finished deletion posts a content refresh.
	 */
	public final void confirmDeleteArtistAt(int position, String name2) {
		if (!(cursor instanceof ArtistListCursor))
			return;

		long[] listToDelete = ((ArtistListCursor) cursor).getTrackIds(position);
		String name = TextHelper.repairEncodingOrDefaultTrimmed(name2, unknownName, characterSet);
		String title = getString(R.string.delete_item) + " \"" + name + "\"?";
		try {
			title = String.format(getString(R.string.delete_confirm_artist), name);
		} catch (Exception ex) {
		}
		MediaActions.deleteTracks(this, listToDelete, title, new MediaActions.ActionCallback() {
			@Override
			public void onComplete(boolean success) {
				ArtistBrowserActivity.this.postContentChangedRunnable(0);
			}

			@Override
			public void onCancel() {
			}
		});

	}

	public final void launchComposerTracks(String composerName, int numAlbums, int numTracks) {
		launchTrackBrowser("composer_id", R.id.composertab, composerName, numAlbums, numTracks);
	}

	public final void launchAlbumArtistAlbumTracks(String artistName, int numAlbums, int numTracks) {
		launchAlbumTracks("albumartist_id", R.id.albumartisttab, artistName, numAlbums, numTracks);
	}

	/**
	 * Opens the album-tracks browser, passing the album and track counts along with the name under
	 * id_key.
	 */
	public final void launchAlbumTracks(String id_key, int tabName, String artistName, int numAlbums, int numTracks) {
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setClass(this, AlbumTracksBrowserActivity.class);
		i.putExtra(id_key, artistName);
		i.putExtra("artist_name", artistName);
		i.putExtra("tabname", tabName);
		i.putExtra("parent_type", 1);
		i.putExtra("num_albums", numAlbums);
		i.putExtra("num_tracks", numTracks);
		startSubBrowser(i);
	}

	public final void launchTrackBrowser(String id_key, int tabName, String artistName, int numAlbums, int numTracks) {
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setClass(this, TrackBrowserActivity.class);
		i.putExtra(id_key, artistName);
		i.putExtra("artist_name", artistName);
		i.putExtra("tabname", tabName);
		i.putExtra("parent_type", 1);
		i.putExtra("num_albums", numAlbums);
		i.putExtra("num_tracks", numTracks);
		startSubBrowser(i);
	}

	/**
	 * With an empty queue playback starts at once. Otherwise the dialog choice 1 calls playTracks
	 * with playNow false, so tracks are queued, and choice 2 with playNow true.
	 */
	public final void playWithPrompt(final long id, final boolean shuffleMode, final boolean go) {
		try {
			if (!playbackService.hasQueue()) {
				playTracks(id, shuffleMode, go, true);
			} else {
				MediaActions.showPlayChoiceDialog(this, go, new MediaActions.ChoiceListener() {
					@Override
					public void onChoice(int result) {
						if (result == 1) {
							forwardPlayTracks(ArtistBrowserActivity.this, id, shuffleMode, go, false);
						} else if (result == 2) {
							forwardPlayTracks(ArtistBrowserActivity.this, id, shuffleMode, go, true);
						}
					}
				});
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Re-checks rows whose id is in ids, without refreshing the UI. The work is rows times ids.
	 */
	private void restoreCheckedIds(long[] ids) {
		if (ids == null || adapter == null || adapter.items == null)
			return;
		for (ArtistCursorAdapter.SelectableItem item : adapter.items) {
			for (long id : ids) {
				if (item.itemId == id)
					item.checked = true;
			}
		}
	}

	/**
	 * Example: a map of 7 to 0 and 9 to 4 with id 9 starts at index 4; an id not in the map plays
	 * the whole list from the start, shuffled when go is true.
	 */
	public final void playTracks(final long id, final boolean shuffleMode, final boolean go, final boolean playNow) {
		// The play-all list is rebuilt when hasSavedState() is true or when there is no cached
		// list and map. Rebuilding checks every row silently, loads the tracks, then puts the
		// user's checks back without refreshing the UI.
		boolean roundCheckboxVisible = !hasSavedState();
		try {
			// Use the cached play-all list if available
			if (!roundCheckboxVisible || playAllIndexMap == null || playAllList == null) {
				adapter.ensureItems();
				final long[] userChecked = adapter.getCheckedIds();
				adapter.setAllChecked(true, false);
				loadPlayableTracks(true, new ItemsCallback() {
					@Override
					public void onItemsReady(ArrayList<MediaItem> audioList, HashMap<Long, Integer> playAllIndexMap) {
						// Unchecks everything the silent check-all set, then restores the user's
						// own checks.
						getAdapter(ArtistBrowserActivity.this).setAllChecked(false, false);
						restoreCheckedIds(userChecked);
						try {
							// If pressed item is in the list, play from it
							Integer index = null;
							if (!ListUtils.isEmpty(audioList))
								index = playAllIndexMap.get(id);
							if (index != null) {
								if (playNow)
									MediaActions.playTracks(ArtistBrowserActivity.this, audioList, index,
											shuffleMode);
								else
									MediaActions.enqueueTracksAt(ArtistBrowserActivity.this, audioList,
											1, index, false);
							} else {
								if (go) {
									ArrayList<MediaItem> list = new ArrayList<>(audioList);
									Collections.shuffle(list);
									audioList = list;
								}
								if (playNow)
									MediaActions.playTracks(ArtistBrowserActivity.this, audioList, -1,
											shuffleMode);
								else
									MediaActions.enqueueTracks(ArtistBrowserActivity.this, audioList, 1);
							}
						} catch (Exception ex) {
						}
					}
				});
			} else {
				// If pressed item is in the list, play from it
				Integer index = null;
				if (!ListUtils.isEmpty(playAllList))
					index = playAllIndexMap.get(id);
				if (index != null) {
					if (playNow)
						MediaActions.playTracks(this, playAllList, index, shuffleMode);
					else
						MediaActions.enqueueTracksAt(this, playAllList, 1, index, false);
					return;
				}
				// The cached list is copied before shuffling so its stored order stays intact for
				// later plays.
				ArrayList<MediaItem> list = playAllList;
				if (go) {
					list = new ArrayList<>(playAllList);
					Collections.shuffle(list);
				}
				if (playNow)
					MediaActions.playTracks(this, list, -1, shuffleMode);
				else
					MediaActions.enqueueTracks(this, list, 1);
			}
		} catch (Exception ex) {
		}
	}

	public final void launchGenreTracks(int position, long genreId, String genreName) {
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setClass(this, TrackBrowserActivity.class);
		i.putExtra("genre_id", String.valueOf(genreId));
		i.putExtra("artist_name", genreName);
		i.putExtra("tabname", R.id.genretab);
		i.putExtra("parent_type", 1);
		startSubBrowser(i);
	}

	/**
	 * Reacts to preference changes broadcast by the settings screen, after the base class has
	 * handled them.
	 */
	@Override
	public void handlePreferenceChange(String action, Intent intent) {
		super.handlePreferenceChange(action, intent);
		try {
			if (action.equalsIgnoreCase("CharacterSetChange")) {
				// A character set change redraws rows so names are repaired with the new set.
				ImageLoader.clearMemoryCache();
				adapter.notifyDataSetChanged();
			} else if (action.equalsIgnoreCase("root_music_folder")) {
				// The genre view waits two seconds after the last root folder change, since
				// removeCallbacks cancels any pending run, then clears the genre image cache (type
				// 2) and redraws.
				if (browseMode == 1) {
					if (refreshRunnable == null) {
						refreshRunnable = new Runnable() {
							@Override
							public void run() {
								ImageLoader.clearMemoryCache(2);
								getAdapter(ArtistBrowserActivity.this).notifyDataSetChanged();
							}
						};
					}
					if (gridView != null) {
						gridView.removeCallbacks(refreshRunnable);
						gridView.postDelayed(refreshRunnable, 2000L);
					}
				}
			} else if (action.equalsIgnoreCase("LayoutStyleChange")) {
				// The new style arrives under this activity's own layout preference key, so a
				// change for another tab is ignored here.
				int temp = intent.getIntExtra(getLayoutStylePrefKey(), -1);
				if (temp >= 0) {
					layoutStyle4 = temp;

					albumArtHelper.setLayoutStyle(this, this, temp);

					applyBottomInset();
					if (MediaActions.getLayoutType(layoutStyle4) == 0) {
						gridView.setNumColumns(1);
					} else
						gridView.setNumColumns(GridView.AUTO_FIT);
					adapter.setViewResource(MediaActions.getLayoutResource(layoutStyle4));
					resetAdapter(gridView, adapter, false);
				}
				// A text size change can arrive in the same broadcast, and is applied after any
				// style change.
				temp = intent.getIntExtra("layout_textsize", -1);
				if (temp >= 0) {
					textSizeOption = temp;
					applyBottomInset();
					resetAdapter(gridView, adapter, true);
				}
			} else if (action.equalsIgnoreCase("ShowAlbumart")) {
				if (intent.hasExtra(getShowAlbumArtKey())) {
					showAlbumArt = intent.getBooleanExtra(getShowAlbumArtKey(), true);
					ImageLoader.clearMemoryCache();
					resetAdapter(gridView, adapter, true);
				}
			} else if (action.equalsIgnoreCase("browser_albumart_bw")) {
				ImageLoader.clearMemoryCache();
				resetAdapter(gridView, adapter, true);
			} else if (action.equalsIgnoreCase("TagChanged")) {
				adapter.notifyDataSetChanged();
			} else if (action.equalsIgnoreCase("browser_use_swipe_buttons")) {
				adapter.readSwipePreference();
				resetAdapter(gridView, adapter, true);
			} else if (action.equalsIgnoreCase("artist_image_search_method")) {
				// After a search method change, cached images of types 3, 30 and 31, the non-genre
				// types set in bindView, are dropped and the rows redrawn.
				artistImageSearchMethod = prefs.getInt("artist_image_search_method", 0);
				ImageLoader.clearMemoryCache(3);
				ImageLoader.clearMemoryCache(30);
				ImageLoader.clearMemoryCache(31);
				adapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Used by the multi-select play and shuffle actions: with an empty queue it plays at once,
	 * otherwise it asks whether to play or queue.
	 */
	public final void shuffleAllWithPrompt(final boolean shuffleMode, final boolean shuffle) {
		try {
			if (!playbackService.hasQueue()) {
				shuffleAndPlayAll(shuffleMode, shuffle, true);
			} else {
				MediaActions.showPlayChoiceDialog(this, shuffle, new MediaActions.ChoiceListener() {
					@Override
					public void onChoice(int result) {
						if (result == 1) {
							forwardShufflePlay(ArtistBrowserActivity.this, shuffleMode, shuffle, false);
						} else if (result == 2) {
							forwardShufflePlay(ArtistBrowserActivity.this, shuffleMode, shuffle, true);
						}
					}
				});
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Plays or appends the tracks of the checked rows, shuffled in place when shuffle is true.
	 */
	public final void shuffleAndPlayAll(final boolean shuffleMode, final boolean shuffle, final boolean playNow) {
		loadPlayableTracks(true, new ItemsCallback() {
			@Override
			public void onItemsReady(ArrayList<MediaItem> audioList, HashMap<Long, Integer> playAllIndexMap) {
				try {
					if (shuffle)
						Collections.shuffle(audioList);
					if (playNow)
						MediaActions.playTracks(ArtistBrowserActivity.this, audioList, -1, shuffleMode);
					else
						MediaActions.enqueueTracks(ArtistBrowserActivity.this, audioList, 1);
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Artists and genres query by id; album artists and composers read the track list held by the
	 * ArtistListCursor row and get null with another cursor type.
	 */
	public final ArrayList<MediaItem> getTracksFor(int position, long id, String name, boolean includeAll) {
		ArrayList<MediaItem> list;
		if (browseMode == 0)
			list = MediaActions.getArtistTracks(this, id);
		else if (browseMode == 1)
			list = MediaActions.getGenreTracks(this, id, includeAll);
		else
			list = cursor instanceof ArtistListCursor ? ((ArtistListCursor) cursor).getTracks(position) : null;

		return list;
	}

	/**
	 * Preference key for the show-artwork switch of the current tab; also the extra name read by
	 * the ShowAlbumart change.
	 */
	public String getShowAlbumArtKey() {
		String key = "ShowAlbumartOnArtistTab";
		if (browseMode == 1)
			key = "ShowAlbumartOnGenreTab";
		else if (browseMode == 2)
			key = "ShowAlbumartOnAlbumArtistTab";
		else if (browseMode == 3)
			key = "ShowAlbumartOnComposerTab";
		return key;
	}

	/**
	 * Same prompt flow as playWithPrompt, but for a single row's tracks.
	 */
	public final void playItemWithPrompt(final int position, final long id, final String name, final boolean shuffleMode) {
		try {
			if (!playbackService.hasQueue()) {
				playItems(position, id, name, shuffleMode, true);
			} else {
				MediaActions.showPlayChoiceDialog(this, shuffleMode, new MediaActions.ChoiceListener() {
					@Override
					public void onChoice(int result) {
						if (result == 1) {
							forwardPlayItems(ArtistBrowserActivity.this, position, id, name, shuffleMode, false);
						} else if (result == 2) {
							forwardPlayItems(ArtistBrowserActivity.this, position, id, name, shuffleMode, true);
						}
					}
				});
			}
		} catch (Exception ex) {
		}
	}

	public final void playItems(int position, long id, String name, boolean shuffleMode, boolean go) {
		ArrayList<MediaItem> list = getTracksFor(position, id, name, true);
		// The list is shuffled in place. When go is true playback starts from the beginning; when
		// it is false the list goes to MediaActions.enqueueTracks.
		if (shuffleMode) {
			Collections.shuffle(list);
		}

		if (go) {
			MediaActions.playTracks(this, list, -1, false);
		} else {
			MediaActions.enqueueTracks(this, list, 1);
		}
	}

	/**
	 * Loads the selected fields from a row of the shared cursor. Any failure resets them to -1,
	 * empty, 0 and 0, so actions that check selectedId >= 0 are skipped.
	 */
	public final void selectItem(int position) {
		try {
			selectedPosition = position;
			cursor.moveToPosition(position);
			// Modes 0, 2 and 3 read artist-style columns; genre names are passed through
			// getGenreName.
			if (browseMode == 0 || browseMode == 2 || browseMode == 3) {
				selectedId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID));
				selectedName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
				selectedAlbumCount = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));
				selectedTrackCount = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));
			} else if (browseMode == 1) {
				selectedId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID));
				selectedName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));
				selectedName = MediaActions.getGenreName(this, selectedName);
			}
		} catch (Exception ex) {
			selectedId = -1;
			selectedName = "";
			selectedAlbumCount = 0;
			selectedTrackCount = 0;
		}

	}

	public final void launchArtistTracks(int position, long artistId, String artistName, int numAlbums, int numTracks) {
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setClass(this, TrackBrowserActivity.class);
		i.putExtra("artist_id", String.valueOf(artistId));
		i.putExtra("artist_name", artistName);
		i.putExtra("tabname", R.id.artisttab);
		i.putExtra("parent_type", 1);
		i.putExtra("num_albums", numAlbums);
		i.putExtra("num_tracks", numTracks);
		startSubBrowser(i);
	}

	public final void launchArtistAlbumTracks(int position, long artistId, String artistName, int numAlbums, int numTracks) {
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setClass(this, AlbumTracksBrowserActivity.class);
		i.putExtra("artist_id", String.valueOf(artistId));
		i.putExtra("artist_name", artistName);
		i.putExtra("tabname", R.id.artisttab);
		i.putExtra("parent_type", 1);
		i.putExtra("num_albums", numAlbums);
		i.putExtra("num_tracks", numTracks);
		startSubBrowser(i);
	}

	public final void launchAlbumArtistTracks(String artistName, int numAlbums, int numTracks) {
		launchTrackBrowser("albumartist_id", R.id.albumartisttab, artistName, numAlbums, numTracks);
	}

	/**
	 * Synchronous query usable without an activity. Modes 0 and 1 skip rows with empty names,
	 * modes 2 and 3 wrap MediaListLoader results in an ArtistListCursor, and any failure returns
	 * null.
	 */
	public static Cursor queryBrowseCursor(Context context, int browseMode, String sortClause, String filter) {
		Cursor result = null;
		try {
			WhereClause whereClause = new WhereClause();
			addFilterClause(browseMode, filter, whereClause);

			if (browseMode == 0) {
				Uri mainuri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;

				whereClause.addCondition("artist != ''");
				result = MediaActions.query(context, mainuri, artistColumns,
						whereClause.getClause(), whereClause.getArgs(), sortClause);
			} else if (browseMode == 1) {
				Uri mainuri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;

				whereClause.addCondition("name != ''");
				result = MediaActions.query(context, mainuri, genreColumns,
						whereClause.getClause(), whereClause.getArgs(), sortClause);
			} else if (browseMode == 2) {
				// Album artist browsing.
				ArrayList<MediaListLoader.ArtistEntry> artists = MediaListLoader.loadArtists(
						context, 2, null, whereClause);
				if (artists != null)
					result = new ArtistListCursor(context, artists, 2);
			} else if (browseMode == 3) {
				// Composer browsing.
				ArrayList<MediaListLoader.ArtistEntry> artists = MediaListLoader.loadArtists(
						context, 3, null, whereClause);
				if (artists != null)
					result = new ArtistListCursor(context, artists, 3);
			}
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Without a stored sort, artists order by artist_key and genres by name; modes 2 and 3 take no
	 * sort clause.
	 */
	public static Cursor queryBrowseCursorSorted(Context context, int browseMode, boolean sorted) {
		String sortClause = null;
		if (sorted)
			sortClause = loadSortClause(context, browseMode);

		if (browseMode == 0)
			return queryBrowseCursor(context, browseMode, sortClause != null ? sortClause : "artist_key", null);
		else if (browseMode == 1)
			return queryBrowseCursor(context, browseMode, sortClause != null ? sortClause : "name", null);
		else if (browseMode == 2 || browseMode == 3)
			return queryBrowseCursor(context, browseMode, null, null);
		return null;
	}

	/**
	 * Position of a column name in artistColumns, or -1.
	 */
	public static int indexOfArtistColumn(String column) {
		for (int i = 0; i < artistColumns.length; i++) {
			if (artistColumns[i].equals(column))
				return i;
		}
		return -1;
	}

	/**
	 * A negative id selects every artist. The cursor is moved to its first row before returning,
	 * and null is returned on failure.
	 */
	public static Cursor queryArtistCursorById(Context context, long artistId, String sortOrder) {
		try {
			Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
			String selection = artistId >= 0L ? "_id=" + artistId : null;
			Cursor cursor = MediaActions.query(context, uri, artistColumns, selection, null, sortOrder);
			cursor.moveToFirst();
			return cursor;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Wraps the LIKE and word conditions for the mode's name column in parentheses, so they act as
	 * a single condition beside the empty-name check added afterwards. An empty filter adds
	 * nothing.
	 */
	public static void addFilterClause(int browseMode, String filter, WhereClause whereClause) {
		if (!TextUtils.isEmpty(filter)) {
			try {
				whereClause.appendClause("(");
				if (browseMode == 0) {
					MediaActions.appendLikeClause("artist", filter, whereClause);
					MediaActions.appendWordsClause(new String[]{"artist"}, filter, whereClause);
				} else if (browseMode == 2) {
					MediaActions.appendLikeClause("album_artist", filter, whereClause);
					MediaActions.appendWordsClause(new String[]{"album_artist"}, filter, whereClause);
				} else if (browseMode == 3) {
					MediaActions.appendLikeClause("composer", filter, whereClause);
					MediaActions.appendWordsClause(new String[]{"composer"}, filter, whereClause);
				} else if (browseMode == 1) {
					MediaActions.appendLikeClause("name", filter, whereClause);
					MediaActions.appendWordsClause(new String[]{"name"}, filter, whereClause);
				}
				whereClause.appendClause(")");
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Example: mode 0, sortMode 1, sortOrder 1 gives "number_of_albums COLLATE UNICODE DESC,
	 * number_of_tracks COLLATE UNICODE DESC, artist COLLATE UNICODE ASC". Genres always sort by
	 * name, and other modes or sort modes give null.
	 */
	public static String buildSortClause(int browseMode, int sortMode, int sortOrder) {
		String orderClause = sortOrder == 0 ? " COLLATE UNICODE ASC" : " COLLATE UNICODE DESC";
		String sortClause = null;
		if (browseMode == 0) {
			switch (sortMode) {
				case 0:
					sortClause = "artist" + orderClause;
					break;

				case 1:
					sortClause = "number_of_albums" + orderClause + ", "
							+ "number_of_tracks" + orderClause + ", "
							+ "artist COLLATE UNICODE ASC";
					break;

				case 2:
					sortClause = "number_of_tracks" + orderClause + ", "
							+ "number_of_albums" + orderClause + ", "
							+ "artist COLLATE UNICODE ASC";
					break;

				default:
					break;
			}
		} else if (browseMode == 1) {
			sortClause = "name";
		}
		return sortClause;
	}

	/**
	 * Reads the stored sort mode and order for the browse mode from the app's private preferences;
	 * both default to 0, an ascending sort by name.
	 */
	public static String loadSortClause(Context context, int browseMode) {
		SharedPreferences prefs = context.getSharedPreferences(MediaActions.getPrefsName(context), MODE_PRIVATE);
		int sortModeKey = prefs.getInt(sortModePrefName(browseMode), 0);
		int sortOrder = prefs.getInt(sortOrderPrefName(browseMode), 0);
		return buildSortClause(browseMode, sortModeKey, sortOrder);
	}

	public final void updateTitle() {
		if (browseMode == 0) {
			setTitleFromResource(R.string.artists_title);
		} else if (browseMode == 1) {
			setTitleFromResource(R.string.genre_title);
		} else if (browseMode == 2) {
			setTitleFromResource(R.string.albumartist_menu);
		} else if (browseMode == 3) {
			setTitleFromResource(R.string.composer_menu);
		}
	}

	public final void loadSortPrefNames() {
		sortModeKey = sortModePrefName(browseMode);
		sortOrderKey = sortOrderPrefName(browseMode);
	}

	/**
	 * Each browse mode stores its sort mode under its own key; unknown modes share the artist key.
	 */
	public static String sortModePrefName(int browseMode) {
		if (browseMode == 0) {
			return "artist_sort_mode";
		} else if (browseMode == 1) {
			return "artist_sort_mode_for_genre";
		} else if (browseMode == 2) {
			return "artist_sort_mode_for_albumartist";
		} else if (browseMode == 3) {
			return "artist_sort_mode_for_composer";
		}
		return "artist_sort_mode";
	}

	public static String sortOrderPrefName(int browseMode) {
		if (browseMode == 0) {
			return "artist_sort_order";
		} else if (browseMode == 1) {
			return "artist_sort_order_for_genre";
		} else if (browseMode == 2) {
			return "artist_sort_order_for_albumartist";
		} else if (browseMode == 3) {
			return "artist_sort_order_for_composer";
		}
		return "artist_sort_order";
	}

	public final void updateSortClause() {
		sortClause = loadSortClause(this, browseMode);
	}

	/**
	 * When enableAd is true, the cursor is reloaded one second later through reloadTask.
	 */
	@Override
	public void onSettingsChanged2(boolean enableAd) {
		super.onSettingsChanged2(enableAd);
		Logger.log("ArtistBrowser: permission granted: " + enableAd);
		if (enableAd) {
			gridView.postDelayed(reloadTask, 1000L);
			requestAdConsent(true);
		}
	}

	/**
	 * Returns null until the playback service is bound. Modes 0 and 1 return an id as a string,
	 * and modes 2 and 3 return a name, the formats onLayoutChanged and bindView compare rows with.
	 */
	public final String getNowPlayingValue() {
		MediaPlaybackService service = MediaActions.service;
		String id = null;
		if (service == null)
			return null;

		if (browseMode == 0)
			id = String.valueOf(MediaActions.getCurrentArtistId());
		else if (browseMode == 1)
			id = String.valueOf(MediaActions.getCurrentGenreId());
		else if (browseMode == 2)
			id = MediaActions.getCurrentAlbumArtist();
		else if (browseMode == 3)
			id = MediaActions.getCurrentComposer();
		return id;
	}

	public final void resetPlayAllInfo() {
		Logger.log("PL: reset play all info");
		playAllList = null;
		playAllIndexMap = null;
	}

	/**
	 * The radio selection goes into pendingSearchMethod; only OK stores it, writes the preference
	 * and clears the image types 3, 30 and 31 so rows reload with the new method.
	 */
	public final void showImageSearchDialog() {
		AlertDialog.Builder altBld = new AlertDialog.Builder(this);
		String[] actionList = getResources().getStringArray(R.array.artist_image_search_methods);
		String dialogTitle = getResources().getStringArray(R.array.albumart_downloader_search_mode)[1];
		pendingSearchMethod = artistImageSearchMethod;
		altBld.setTitle(dialogTitle).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				ArtistBrowserActivity activity = ArtistBrowserActivity.this;
				setArtistImageSearchMethod(activity, getPendingSearchMethod(activity));
				ArtistBrowserActivity.this.prefs.edit()
						.putInt("artist_image_search_method", getArtistImageSearchMethod(ArtistBrowserActivity.this)).commit();

				ImageLoader.clearMemoryCache(3);
				ImageLoader.clearMemoryCache(30);
				ImageLoader.clearMemoryCache(31);

				getAdapter(ArtistBrowserActivity.this).notifyDataSetChanged();

				dialog.dismiss();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).setSingleChoiceItems(actionList, artistImageSearchMethod, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				setPendingSearchMethod(ArtistBrowserActivity.this, item);
			}
		});

		altBld.create().show();
	}

	@Override
	public boolean saveListState(boolean saveInstanceState) {
		boolean result = super.saveListState(saveInstanceState);
		updateAlbumHeader(gridView, 1, saveInstanceState);
		return result;
	}

	/**
	 * Defers the background update to the grid view's message queue instead of running it inside
	 * onCreate.
	 */
	public final void scheduleBackgroundUpdate() {
		gridView.post(new Runnable() {
			@Override
			public void run() {
				forwardUpdateBackground(ArtistBrowserActivity.this);
			}
		});
	}

	/**
	 * Deletes every track of the artist after confirmation and posts a content refresh when done.
	 */
	public final void confirmDeleteArtist(long listId, String name2) {
		long[] listToDelete = MediaActions.getArtistTrackIds(this, listId);
		String name = TextHelper.repairEncodingOrDefaultTrimmed(name2, unknownName, characterSet);
		String title = getString(R.string.delete_item) + " \"" + name + "\"?";
		try {
			title = String.format(getString(R.string.delete_confirm_artist), name);
		} catch (Exception ex) {
		}
		MediaActions.deleteTracks(this, listToDelete, title, new MediaActions.ActionCallback() {
			@Override
			public void onComplete(boolean success) {
				ArtistBrowserActivity.this.postContentChangedRunnable(0);
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * Multi-select delete: leaves multi-select mode and posts a refresh once deletion completes.
	 */
	public final void confirmDeleteIds(long[] itemIds) {
		if (itemIds != null && itemIds.length > 0) {
			MediaActions.deleteTracks(this, itemIds, null, new MediaActions.ActionCallback() {
				@Override
				public void onComplete(boolean success) {
					ArtistBrowserActivity.this.exitMultiSelectMode();
					ArtistBrowserActivity.this.postContentChangedRunnable(0);
				}

				@Override
				public void onCancel() {
				}
			});
		}
	}

	/**
	 * Genres delete their tracks first and the genre rows afterwards. pendingDeleteIds is kept so
	 * onActivityResult can finish the second step; with no tracks the genres are deleted directly.
	 */
	public final void confirmDeleteChecked(final long[] genreIds, long[] trackIds) {
		if (trackIds != null && trackIds.length > 0) {
			pendingDeleteIds = genreIds;
			MediaActions.deleteTracks(this, trackIds, null, new MediaActions.ActionCallback() {
				@Override
				public void onComplete(boolean success) {
					forwardDeleteGenres(ArtistBrowserActivity.this, genreIds);
				}

				@Override
				public void onCancel() {
				}
			});
		} else {
			deleteGenres(genreIds);
		}
	}

	/**
	 * Play-all (61) and shuffle-all (60) from the options menu pass -1 as the id, which playTracks
	 * looks up in the play-all map; with no match it plays the whole list, shuffled for 60.
	 */
	@Override
	public boolean onExtraMenuItem(int command) {
		switch (command) {
			case 61: {
				if (FeatureFlags.askBeforePlay()) {
					playWithPrompt(-1L, false, false);
				} else
					playTracks(-1L, false, false, true);

				return true;
			}

			case 60: {
				if (FeatureFlags.askBeforePlay()) {
					playWithPrompt(-1L, false, true);
				} else
					playTracks(-1L, false, true, true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the next row whose name contains the text, ignoring case and accents, scanning a
	 * snapshot taken on the UI thread.
	 */
	public final void showFindDialog() {
		new SearchDialog(this, new SearchDialog.OnSearchListener() {
			@Override
			public void onSearch(final String text) {
				ArtistCursorAdapter searchAdapter = getAdapter(ArtistBrowserActivity.this);
				if (searchAdapter != null)
					searchAdapter.ensureItems();
				final ArtistCursorAdapter.SelectableItem[] searchItems = searchAdapter != null ? searchAdapter.items : null;
				final int firstVisible = getListView(ArtistBrowserActivity.this).getFirstVisiblePosition();
				final int lastVisible = getListView(ArtistBrowserActivity.this).getLastVisiblePosition();
				BackgroundTask.execute(ArtistBrowserActivity.this, true, new BackgroundTask.TaskCallback() {
					public int position = -1;
					public String cachedText = "";

					@Override
					public boolean doInBackground() {
						// The cursor is shared with the UI, so the scan reads the item snapshot
						// taken on the UI thread.

						int startScanFrom = Math.min(
								Math.max(getSearchStartPosition(ArtistBrowserActivity.this) + 1, 0),
								getCursor(ArtistBrowserActivity.this).getCount() - 1);
						if (startScanFrom < firstVisible || startScanFrom > lastVisible)
							startScanFrom = firstVisible;
						try {
							for (int i = startScanFrom; i < searchItems.length; i++) {
								String name = searchItems[i].displayName;
								if (TextHelper.containsAccentFreeIgnoreCase(name, text)) {
									position = i;
									if (getBrowseMode(ArtistBrowserActivity.this) != 0 && getBrowseMode(ArtistBrowserActivity.this) != 1) {
										// The match is stored as the highlight key format bindView
										// compares: a name in modes 2 and 3, an id string
										// otherwise.
										cachedText = name;
										break;
									}
									cachedText = String.valueOf(searchItems[i].itemId);
									break;
								}
							}
						} catch (Exception ex) {
						}
						return false;
					}

					@Override
					public void onPostExecute(boolean canceled) {
						try {
							// A failed search stores -1, so the next search starts again from the
							// first visible row.
							setSearchStartPosition(ArtistBrowserActivity.this, position);

							if (position >= 0) {
								ArtistCursorAdapter.setPendingHighlight(getAdapter(ArtistBrowserActivity.this), cachedText);
								getListView(ArtistBrowserActivity.this).invalidateViews();
								forwardRefreshSelection(ArtistBrowserActivity.this, true, true, position);
							}
						} catch (Exception ex) {
						}
					}
				});
			}
		}).show();
	}

	@Override
	public boolean performAction(int action) {
		boolean handled = true;
		switch (action) {
			case R.id.idMultiSelect2_addToNowPlaying:
			case R.id.idMultiSelect2_addToPlaylist:
			case R.id.idMultiSelect2_playNext:
				performMultiSelectAction(action, false);
				break;

			case R.id.idMultiSelect2_delete:
			case R.id.idMultiSelect2_editTag:
				// Artists, album artists and composers act on the checked rows' tracks; genres
				// also delete the genre rows themselves.
				if (browseMode == 0 || browseMode == 2 || browseMode == 3) {
					performMultiSelectDelete(action);
				} else if (browseMode == 1) {
					performMultiSelectGenreDelete(action);
				}
				break;

			case R.id.idMultiSelect2_play:
				shuffleAllWithPrompt(false, false);
				break;

			case R.id.idMultiSelect2_selectAll:
				// Checks every row when isAllSelected() is true, and clears every check otherwise.
				if (isAllSelected()) {
					adapter.setAllChecked(true, true);
				} else {
					adapter.setAllChecked(false, true);
				}
				break;

			case R.id.idMultiSelect2_share:
				loadPlayableTracks(true, new ItemsCallback() {
					@Override
					public void onItemsReady(ArrayList<MediaItem> audioList, HashMap<Long, Integer> playAllIndexMap) {
						try {
							MediaActions.shareTracks(ArtistBrowserActivity.this, null, audioList);
						} catch (Exception ex) {
						}
					}
				});
				break;

			case R.id.idMultiSelect2_shuffle:
				shuffleAllWithPrompt(false, true);
				break;

			default:
				handled = super.performAction(action);
				break;
		}
		return handled;
	}

	/**
	 * Loads the checked rows' tracks and either deletes them or opens the tag editor; an empty
	 * list does neither.
	 */
	public final void performMultiSelectDelete(final int action) {
		loadPlayableTracks(false, new ItemsCallback() {
			@Override
			public void onItemsReady(ArrayList<MediaItem> audioList, HashMap<Long, Integer> playAllIndexMap) {
				try {
					if (!ListUtils.isEmpty(audioList)) {
						long[] listToDelete = MediaItem.toIdArray(audioList);

						if (action == R.id.idMultiSelect2_delete) {
							forwardConfirmDelete(ArtistBrowserActivity.this, listToDelete);
						} else if (action == R.id.idMultiSelect2_editTag) {
							ArtistBrowserActivity.this.editTagsForSongs(listToDelete);
						}
					}
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Deletion here passes both the checked genre ids and their track ids, so the genre rows go
	 * once the tracks are deleted.
	 */
	public final void performMultiSelectGenreDelete(final int action) {
		loadPlayableTracks(false, new ItemsCallback() {
			@Override
			public void onItemsReady(ArrayList<MediaItem> audioList, HashMap<Long, Integer> playAllIndexMap) {
				try {
					long[] listToDelete = getAdapter(ArtistBrowserActivity.this).getCheckedIds();
					long[] listToDelete2 = MediaItem.toIdArray(audioList);
					if (action == R.id.idMultiSelect2_delete) {
						forwardDeleteCheckedIds(ArtistBrowserActivity.this, listToDelete, listToDelete2);
					} else if (action == R.id.idMultiSelect2_editTag) {
						ArtistBrowserActivity.this.editTagsForSongs(listToDelete2);
					}
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Genre tracks are fetched with includeAll false. With no tracks the genre row is deleted
	 * directly without a confirmation.
	 */
	public final void confirmDeleteGenre(final long listId, String name2) {
		long[] listToDelete = MediaActions.getGenreTrackIds(this, listId, false);
		String name = TextHelper.repairEncodingOrDefaultTrimmed(name2, unknownName, characterSet);
		String title = getString(R.string.delete_item) + " \"" + name + "\"?";
		try {
			title = String.format(getString(R.string.delete_confirm_general), name);
		} catch (Exception ex) {
		}
		if (listToDelete != null && listToDelete.length > 0) {
			pendingDeleteIds = new long[]{listId};
			MediaActions.deleteTracks(this, listToDelete, title, new MediaActions.ActionCallback() {
				@Override
				public void onComplete(boolean success) {
					long[] genreIds = new long[]{listId};
					forwardDeleteGenres(ArtistBrowserActivity.this, genreIds);
				}

				@Override
				public void onCancel() {
				}
			});
		} else {
			deleteGenres(new long[]{listId});
		}
	}

	/**
	 * Removes the genre rows with an IN clause on _id, then leaves multi-select mode and posts a
	 * refresh.
	 */
	public final void deleteGenres(long[] itemIds) {
		try {
			if (itemIds != null && itemIds.length > 0) {
				ContentResolver resolver = getContentResolver();
				String whereClause = MediaActions.buildInClause("_id", itemIds);
				resolver.delete(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, whereClause, null);
				exitMultiSelectMode();

				postContentChangedRunnable(0);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Queue modes match the context menu: 3 appends to now playing and 2 plays next.
	 */
	public final void performMultiSelectAction(final int action, final boolean go) {
		loadPlayableTracks(true, new ItemsCallback() {
			@Override
			public void onItemsReady(ArrayList<MediaItem> audioList, HashMap<Long, Integer> playAllIndexMap) {
				try {
					if (action == R.id.idMultiSelect2_addToNowPlaying) {
						MediaActions.enqueueTracks(ArtistBrowserActivity.this, audioList, 3);
					} else if (action == R.id.idMultiSelect2_addToPlaylist) {
						if (!ListUtils.isEmpty(audioList)) {
							new AddToPlaylistDialog(ArtistBrowserActivity.this, audioList,
									null, null, go).show();
						}
					} else if (action == R.id.idMultiSelect2_playNext) {
						MediaActions.enqueueTracks(ArtistBrowserActivity.this, audioList, 2);
					}
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Starts a reload with the current filter. Through the adapter's handler the cursor arrives
	 * later via onCursorLoaded, so the returned value is null in that case.
	 */
	public final Cursor requeryCursor() {
		if (adapter != null) {
			Logger.log("ArtistBrowser: getCursor: constraint: " + filterText4);
			return queryArtistCursor(adapter.getQueryHandler(), filterText4);
		} else
			return null;
	}

	/**
	 * With a handler, modes 0 and 1 start an asynchronous MediaStore query and modes 2 and 3 load
	 * in the background and call onCursorLoaded themselves; both then return null. Without a
	 * handler the cursor is built here and returned.
	 */
	public final Cursor queryArtistCursor(AsyncQueryHandler queryHandler, String constraint) {
		Uri mainuri;
		Cursor ret = null;
		WhereClause whereClause = new WhereClause();
		addFilterClause(browseMode, constraint, whereClause);

		if (browseMode == 0) {
			mainuri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
			whereClause.addCondition("artist != ''");
			if (queryHandler != null)
				queryHandler.startQuery(0, null, mainuri, artistColumns,
						whereClause.getClause(), whereClause.getArgs(), sortClause);
			else
				ret = MediaActions.query(this, mainuri, artistColumns,
						whereClause.getClause(), whereClause.getArgs(), sortClause);
		} else if (browseMode == 1) {
			mainuri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
			whereClause.addCondition("name != ''");
			if (queryHandler != null)
				queryHandler.startQuery(0, null, mainuri, genreColumns,
						whereClause.getClause(), whereClause.getArgs(), sortClause);
			else
				ret = MediaActions.query(this, mainuri, genreColumns,
						whereClause.getClause(), whereClause.getArgs(), sortClause);
		} else if (browseMode == 2 || browseMode == 3) {
			// Album artist & Composer browsing.
			final int mode = browseMode == 2 ? 2 : 3;
			if (queryHandler != null) {
				MediaListLoader.loadArtistsAsync(this, mode, null, whereClause, new MediaListLoader.ResultCallback() {
					@Override
					public void onLoaded(ArrayList<MediaListLoader.ArtistEntry> artists) {
						try {
							ArtistListCursor cursor = new ArtistListCursor(ArtistBrowserActivity.this, artists, mode);
							ArtistBrowserActivity.this.onCursorLoaded(cursor);
						} catch (Exception ex) {
						}
					}
				});
			} else {
				ArrayList<MediaListLoader.ArtistEntry> artists = MediaListLoader.loadArtists(this,
						mode,
						null, whereClause);
				ret = new ArtistListCursor(this, artists, mode);
			}
		}

		return ret;
	}

	/**
	 * Returns false in every case, whatever the base class did with the text.
	 */
	@Override
	public boolean onFilterTextChanged(String newText) {
		super.onFilterTextChanged(newText);

		Logger.log("Query: Filter: " + newText);
		try {
			// Requery only when the filter text changed.
			if (!TextHelper.equalsNullSafe(newText, filterText4)) {
				filterText4 = newText;
				requeryCursor();
				if (hasSavedState())
					scrollToTop(adapter);
			}
		} catch (Exception ex) {
		}
		return false;
	}

	@Override
	public void onPause() {
		Logger.log("ArtistBrowser : onPause");
		super.onPause();
	}

	/**
	 * Redraws the blurred background if a track change arrived while the activity was not in
	 * lifecycle state 3.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (isPaused2) {
			applyBlurBackground(gridView, layoutStyle4, null);
		}
		isPaused2 = false;
	}

	/**
	 * Request 4 returns from CreatePlaylistDialog, and the selected row's tracks are added to the
	 * new playlist whose id is the URI's last path segment. Request 1030 adds the song_ids extra
	 * instead.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		long[] listToPlay = null;
		switch (requestCode) {
			case 4:
				if (resultCode == RESULT_OK) {
					try {
						Uri playlistUri = data.getData();
						if (playlistUri != null) {
							if (selectedId >= 0) {
								ArrayList<MediaItem> trackList = getTracksFor(selectedPosition, selectedId, selectedName, true);
								MediaActions.addToPlaylist(this,
										Long.valueOf(playlistUri.getLastPathSegment()), trackList, false);
							}
						}
					} catch (Exception ex) {
					}
				}
				break;

			case 1030:
				if (resultCode == RESULT_OK) {
					try {
						Uri playlistUri = data.getData();
						if (playlistUri != null) {
							listToPlay = data.getLongArrayExtra("song_ids");
							if (listToPlay != null && listToPlay.length > 0) {
								MediaActions.addToPlaylist(this, Long.valueOf(playlistUri.getLastPathSegment()), listToPlay, false);
							}
						}
					} catch (Exception ex) {
					}
				}
				break;

			// After a confirmed deletion, artists, album artists and composers refresh, while
			// genres then delete the stored genre rows.
			case 10:
				MediaActions.onDeleteResult(this, resultCode, true);
				if (resultCode == RESULT_OK) {
					if (browseMode == 0 || browseMode == 2 || browseMode == 3) {
						postContentChangedRunnable(0);
					} else if (browseMode == 1) {
						deleteGenres(pendingDeleteIds);
					}
				}
				break;

			// A cancelled request 12 closes the browser; any other result reloads the list.
			case 12: {
				if (resultCode == RESULT_CANCELED)
					finish();
				else
					requeryCursor();
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Releasing album art takes the back press when it returns true.
		if (releaseAlbumArt())
			return;
		super.onBackPressed();
	}

	/**
	 * Command 3 adds the selected row's tracks to the playlist named in the item's intent; command
	 * 4 creates a playlist and resumes through onActivityResult with request code 4.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (super.onContextItemSelected(item))
			return true;

		boolean result = true;

		switch (item.getItemId()) {
			case 3:
				if (selectedId >= 0) {
					ArrayList<MediaItem> trackList = getTracksFor(selectedPosition, selectedId, selectedName, true);
					MediaActions.addToPlaylist(this,
							item.getIntent().getLongExtra("playlist", 0L), trackList, false);
				}
				break;

			case 4:
				Intent CreateIntent = new Intent();
				CreateIntent.setClass(this, CreatePlaylistDialog.class);
				startActivityForResult(CreateIntent, 4);
				break;

			default:
				result = false;
				break;
		}
		return result;
	}

	/**
	 * The browse mode is read first because the placeholder name, the sort preference names and
	 * the layout key all depend on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent mIntent = getIntent();
		playingPosition = -1;
		selectedPosition = -1;
		playbackController = MediaActions.bindToService(this, this);
		selectedId = -1;
		selectedName = null;
		browseMode = mIntent.getIntExtra("browse_mode", 0);
		if (browseMode == 1)
			unknownName = getString(R.string.unknown_genre_name);
		else
			unknownName = getString(R.string.unknown_artist_name);
		loadSortPrefNames();
		// The layout style is stored as a string preference, with the browse mode's default layout
		// style as its fallback.
		int currentLayoutStyle = Integer.valueOf(prefs.getString(getLayoutStylePrefKey(), String.valueOf(getDefaultLayoutStyle())));
		this.layoutStyle4 = currentLayoutStyle;
		showAlbumArt = prefs.getBoolean(getShowAlbumArtKey(), true);
		textSizeOption = Integer.valueOf(prefs.getString("layout_textsize", "0"));
		artistImageSearchMethod = prefs.getInt("artist_image_search_method", 0);

		this.themeStyle = Integer.valueOf(prefs.getString("layout_theme_preferences", "0"));
		applyDisplayMode(themeStyle, currentLayoutStyle);

		albumArtHelper = new AlbumArtCache(this, this, currentLayoutStyle);

		IntentFilter f = new IntentFilter();
		f.addAction("com.selneria.jetaudioplut.metachanged");
		f.addAction("com.selneria.jetaudioplut.queuechanged");
		f.addAction("com.selneria.jetaudioplut.playstatechanged");
		f.addAction("com.selneria.jetaudioplut.tracksortchanged");
		// The receiver is registered before any content is shown so no track change is missed.
		Logger.registerReceiver(this, trackChangeReceiver, f);
		setContentView(R.layout.media_picker_activity_grid);

		ThemeUtils.applyTheme(this);

		if (browseMode == 0)
			setupTabBar(R.id.artisttab);
		else if (browseMode == 1)
			setupTabBar(R.id.genretab);
		else if (browseMode == 2)
			setupTabBar(R.id.albumartisttab);
		else if (browseMode == 3)
			setupTabBar(R.id.composertab);

		setupGridView();

		refreshMenuState();

		scheduleBackgroundUpdate();

		setupLayout(false, 0);

		updateTitle();
		setActionBarSubtitle(" ");
		ArtistCursorAdapter currentAdapter = adapter;
		// A fresh adapter loads data only with storage permission, and the list layout is sized at
		// once. An existing adapter is re-pointed at this activity and reuses its cursor,
		// requerying only when it has none.
		if (currentAdapter == null) {
			adapter = new ArtistCursorAdapter(this, MediaActions.getLayoutResource(layoutStyle4), cursor);

			if (MediaActions.getLayoutType(layoutStyle4) == 0)
				this.applyBottomInset();

			gridView.setAdapter(adapter);
			updateSortClause();
			if (PermissionUtils.hasStoragePermission(this)) {
				requeryCursor();
			}
		} else {
			currentAdapter.setActivity(this);
			gridView.setAdapter(adapter);
			cursor = adapter.getCursor();
			if (cursor != null) {
				onCursorLoaded(cursor);
			} else {
				updateSortClause();
				requeryCursor();
			}
		}
		reloadAfterMediaScan();
		registerDownloadReceiver();
	}

	/**
	 * With content observing on, artists and genres watch their own tables, while album artists
	 * and composers watch the media table with a two-second delay.
	 */
	public final void reloadAfterMediaScan() {
		if (FeatureFlags.useContentObserver()) {
			if (browseMode == 0) {
				observeContentUri(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI);
			} else if (browseMode == 1) {
				observeContentUri(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI);
			} else if (browseMode == 2 || browseMode == 3) {
				observeContentUriWithDelay(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2000L);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// When contextActionsEnabled is set the base class's menu is used unchanged.
		if (contextActionsEnabled)
			return;
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			String[] titleLines = createContextMenuItems(menu, view.getId(), info.position, info.id);
			if (titleLines != null) {
				menu.setHeaderTitle(titleLines[0]);
				populateOptionsMenu(menu);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Items added between the two addMenuItems calls sit between the base class's leading and
	 * trailing items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		addMenuItems(menu, true);
		if (!isActionBarReady()) {
			menu.add(0, 32, 0, R.string.multi_select).setIcon(getTabDrawable(R.drawable.ic_menu_multi_select));
		}

		menu.add(0, 61, 0, R.string.play_all).setIcon(getTabDrawable(R.drawable.ic_menu_play));
		menu.add(0, 60, 0, R.string.shuffle_all).setIcon(getTabDrawable(R.drawable.ic_menu_shuffle));
		menu.add(0, 8, 0, R.string.party_shuffle).setIcon(R.drawable.ic_menu_empty);
		menu.add(1, 63, 0, getString(R.string.find) + "...").setIcon(getTabDrawable(R.drawable.ic_menu_search));

		// Sorting is offered for artists, album artists and composers.
		if (browseMode == 0 || browseMode == 2 || browseMode == 3)
			menu.add(1, 33, 0, R.string.SortMenuTitle).setIcon(getTabDrawable(R.drawable.ic_menu_sort));

		menu.add(1, 37, 0, R.string.goto_current_song);
		if (FeatureFlags.isArtistImageSearchEnabled()) {
			String dialogTitle = getResources().getStringArray(R.array.albumart_downloader_search_mode)[1] + "...";
			menu.add(1, 101, 0, dialogTitle)
				.setIcon(getTabDrawable(R.drawable.ic_menu_albumart_mode));
		}

		addMenuItems(menu, false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;

		boolean handled = true;
		switch (item.getItemId()) {

			case 33: {
				onSortClicked();
				break;
			}

			case 37: {
				try {
					if (playbackService != null && adapter != null) {
						ArtistCursorAdapter.setPendingHighlight(adapter, getNowPlayingValue());
					}

					refreshSelectionState(true, true, -1);
				} catch (Exception ex) {
				}
				break;
			}

			case 63: {
				showFindDialog();
				break;
			}

			case 101: {
				showImageSearchDialog();
				break;
			}

			default:
				handled = false;
				break;
		}
		if (handled)
			return true;

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stops delayed reloads first, then closes the cursor through changeCursor(null) and detaches
	 * the adapter before releasing the receiver and service.
	 */
	@Override
	public void onDestroy() {
		Logger.log("ArtistBrowser : onDestroy");

		if (gridView != null) {
			gridView.removeCallbacks(reloadTask);
			gridView.removeCallbacks(refreshRunnable);
		}

		if (adapter != null) {
			adapter.changeCursor(null);
		}

		if (gridView != null) {
			gridView.setAdapter(null);
		}
		adapter = null;

		Logger.unregisterReceiver(this, trackChangeReceiver);

		playbackService = null;

		// adapter is already null here, so only the base class part of exitMultiSelectMode has an
		// effect.
		exitMultiSelectMode();

		super.onDestroy();

		// Release all resources used by the album art helper.
		albumArtHelper.cancelLoading();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Leaving the screen always drops multi-select mode.
	 */
	@Override
	public void onStop() {
		Logger.log("ArtistBrowser : onStop");
		super.onStop();
		exitMultiSelectMode();
	}

	/**
	 * The sort clause is reloaded on every start, so preference changes made elsewhere take
	 * effect.
	 */
	@Override
	public void onStart() {
		super.onStart();
		updateSortClause();

		// Show the character set configuration dialog on first run.
		if (prefs.getBoolean("is_first_run", true)) {
			// On first run the flag is cleared and the system character set stored, then either
			// the library build dialog or the character set dialog appears.
			prefs.edit().putBoolean("is_first_run", false).commit();

			// Set character set to the system character set.
			characterSet = MediaActions.getSystemCharacterSet();
			prefs.edit().putString("CharacterSet_Flag", characterSet).commit();
			setNowPlayingTitle(characterSet);
			if (!AppSettings.isLibraryReady()) {
				showFirstRunDialog();
			} else {
				showCharsetDialog();
			}
		}
	}

	@Override
	public void onItemsSelected(ArrayList<String> itemNames) {
		super.onItemsSelected(itemNames);

		requestAdConsent(true);
	}

	/**
	 * List entries follow buildSortClause's sort modes: 0 name, 1 album count, 2 track count, plus
	 * date added (3) for album artists and composers. Descending writes order 1 and ascending 0;
	 * isPaused makes updateCursor scroll back to the top after the reload.
	 */
	@Override
	public void onSortClicked() {
		exitMultiSelectMode();

		sortOrderIndex = prefs.getInt(sortModeKey, 0);

		List<CharSequence> itemList = new ArrayList<CharSequence>();
		if (browseMode == 3) {
			itemList.add(getString(R.string.tag_composer));
		} else {
			itemList.add(getString(R.string.CursorArtistSortOrderContextMenu));
		}
		itemList.add(getString(R.string.sort_mode_number_of_albums));
		itemList.add(getString(R.string.AlbumBrowserSortOrderNumberOfSongsContextMenu));
		if (browseMode == 2 || browseMode == 3) {
			itemList.add(getResources().getString(R.string.CursorDateAddedSortOrderContextMenu));
		}

		final CharSequence[] compoundActionList = itemList.toArray(new CharSequence[0]);

		AlertDialog.Builder altBld = new AlertDialog.Builder(this);
		altBld.setTitle(R.string.SortSubMenuTitle)
			.setNegativeButton(R.string.descending, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					MediaActions.putIntPreference(
						ArtistBrowserActivity.this,
						getSortModeKey(ArtistBrowserActivity.this),
						getSortOrderIndex(ArtistBrowserActivity.this));
					MediaActions.putIntPreference(
						ArtistBrowserActivity.this,
						getSortOrderKey(ArtistBrowserActivity.this), 1);

					forwardReloadSortClause(ArtistBrowserActivity.this);
					ArtistBrowserActivity.this.isPaused = true;
					forwardRequery(ArtistBrowserActivity.this);
					forwardResetPlayAll(ArtistBrowserActivity.this);
				}

			})
			.setPositiveButton(R.string.ascending, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					MediaActions.putIntPreference(
						ArtistBrowserActivity.this,
						getSortModeKey(ArtistBrowserActivity.this),
						getSortOrderIndex(ArtistBrowserActivity.this));
					MediaActions.putIntPreference(
						ArtistBrowserActivity.this,
						getSortOrderKey(ArtistBrowserActivity.this), 0);

					forwardReloadSortClause(ArtistBrowserActivity.this);
					ArtistBrowserActivity.this.isPaused = true;
					forwardRequery(ArtistBrowserActivity.this);
					forwardResetPlayAll(ArtistBrowserActivity.this);
				}
			})
			.setSingleChoiceItems(compoundActionList, sortOrderIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {

					setSortOrderIndex(ArtistBrowserActivity.this, item);
				}
			});

		AlertDialog ad = altBld.create();

		ad.show();
		// The button for the currently stored order is shown bold italic.
		if (prefs.getInt(sortOrderKey, 0) == 0)
			ad.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
		else
			ad.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
	}

	/**
	 * Both answers clear the first-run flag and then show the character set dialog. Only the
	 * positive one starts a library rebuild, and the library-building state is cleared when that
	 * finishes or is cancelled.
	 */
	public final void showFirstRunDialog() {
		final SharedPreferences.Editor editor = prefs.edit();
		MediaActions.setLibraryBuilding(this, true);
		new AlertDialog.Builder(this).setTitle(R.string.build_library_for_jetaudio_title)
				.setMessage(getString(R.string.build_library_for_jetaudio_title_message))
				.setPositiveButton(getString(R.string.delete_confirm_button_text), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editor.putBoolean("is_first_run", false);
						editor.putBoolean("RebuildMediaLibrary", true);
						editor.commit();
						new LibraryRebuildTask(ArtistBrowserActivity.this, true, new MediaActions.ActionCallback() {
							@Override
							public void onComplete(boolean success) {
								MediaActions.setLibraryBuilding(ArtistBrowserActivity.this, false);
							}

							@Override
							public void onCancel() {
								MediaActions.setLibraryBuilding(ArtistBrowserActivity.this, false);
							}
						}).execute(new String[0]);
						forwardShowCharsetDialog(ArtistBrowserActivity.this);
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editor.putBoolean("is_first_run", false);
						editor.putBoolean("RebuildMediaLibrary", false);
						editor.commit();
						MediaActions.setLibraryBuilding(ArtistBrowserActivity.this, false);
						forwardShowCharsetDialog(ArtistBrowserActivity.this);
					}
				}).show();
	}

	/**
	 * Static accessors and forwarders through which listeners and the adapter reach this
	 * activity's fields and methods.
	 */
	public static void forwardGenreAlbums(ArtistBrowserActivity activity, int position, long id, String name) {
		activity.launchGenreAlbums(position, id, name);
	}

	public static AlbumArtCache getAlbumArtHelper(ArtistBrowserActivity activity) {
		return activity.albumArtHelper;
	}

	public static boolean isShowAlbumArt(ArtistBrowserActivity activity) {
		return activity.showAlbumArt;
	}

	public static String getNowPlayingKey(ArtistBrowserActivity activity) {
		return activity.getNowPlayingValue();
	}

	public static int getArtistImageSearchMethod(ArtistBrowserActivity activity) {
		return activity.artistImageSearchMethod;
	}

	public static int setArtistImageSearchMethod(ArtistBrowserActivity activity, int artistImageSearchMethod) {
		activity.artistImageSearchMethod = artistImageSearchMethod;
		return artistImageSearchMethod;
	}

	public static String getHighlightKey(ArtistBrowserActivity activity) {
		return activity.highlightKey;
	}

	public static String setHighlightKey(ArtistBrowserActivity activity, String highlightKey) {
		activity.highlightKey = highlightKey;
		return highlightKey;
	}

	public static void forwardRefreshSelection(ArtistBrowserActivity activity, boolean refreshItems, boolean updateMenu,
		int argetPosition) {
		activity.refreshSelectionState(refreshItems, updateMenu, argetPosition);
	}

	public static Cursor getCursor(ArtistBrowserActivity activity) {
		return activity.cursor;
	}

	public static Cursor setCursor(ArtistBrowserActivity activity, Cursor cursor) {
		activity.cursor = cursor;
		return cursor;
	}

	public static void forwardGenreTracks(ArtistBrowserActivity activity, int position, long id, String name) {
		activity.launchGenreTracks(position, id, name);
	}

	public static void forwardCursorLoaded(ArtistBrowserActivity activity, Cursor cursor) {
		activity.applyCursorUpdate(cursor);
	}

	public static Cursor forwardQueryCursor(ArtistBrowserActivity activity, AsyncQueryHandler handler, String filter) {
		return activity.queryArtistCursor(handler, filter);
	}

	public static int getSearchStartPosition(ArtistBrowserActivity activity) {
		return activity.searchStartPosition;
	}

	public static int setSearchStartPosition(ArtistBrowserActivity activity, int searchStartPosition) {
		activity.searchStartPosition = searchStartPosition;
		return searchStartPosition;
	}

	public static void forwardPlayTracks(ArtistBrowserActivity activity, long id, boolean shuffleMode, boolean go, boolean playNow) {
		activity.playTracks(id, shuffleMode, go, playNow);
	}

	public static ArrayList forwardGetTracks(ArtistBrowserActivity activity, int position, long id, String filter,
		boolean includeAll) {
		return activity.getTracksFor(position, id, filter, includeAll);
	}

	public static void forwardShufflePlay(ArtistBrowserActivity activity, boolean shuffleMode, boolean shuffle, boolean playNow) {
		activity.shuffleAndPlayAll(shuffleMode, shuffle, playNow);
	}

	public static void forwardConfirmDelete(ArtistBrowserActivity activity, long[] deleteIds) {
		activity.confirmDeleteIds(deleteIds);
	}

	public static void forwardDeleteGenres(ArtistBrowserActivity activity, long[] deleteIds) {
		activity.deleteGenres(deleteIds);
	}

	public static void forwardDeleteCheckedIds(ArtistBrowserActivity activity, long[] listToDelete, long[] deleteIds) {
		activity.confirmDeleteChecked(listToDelete, deleteIds);
	}

	public static void forwardPlayItems(ArtistBrowserActivity activity, int position, long id, String filter, boolean shuffleMode,
		boolean go) {
		activity.playItems(position, id, filter, shuffleMode, go);
	}

	public static void forwardAlbumArtistAlbums(ArtistBrowserActivity activity, String caption, int numAlbums, int subLabelDuration) {
		activity.launchAlbumArtistAlbums(caption, numAlbums, subLabelDuration);
	}

	public static int getPendingSearchMethod(ArtistBrowserActivity activity) {
		return activity.pendingSearchMethod;
	}

	public static int setPendingSearchMethod(ArtistBrowserActivity activity, int pendingSearchMethod) {
		activity.pendingSearchMethod = pendingSearchMethod;
		return pendingSearchMethod;
	}

	public static void forwardAlbumArtistAlbumTracks(ArtistBrowserActivity activity, String caption, int numAlbums, int subLabelDuration) {
		activity.launchAlbumArtistAlbumTracks(caption, numAlbums, subLabelDuration);
	}

	public static void forwardAlbumArtistTracks(ArtistBrowserActivity activity, String caption, int numAlbums, int subLabelDuration) {
		activity.launchAlbumArtistTracks(caption, numAlbums, subLabelDuration);
	}

	public static void forwardComposerAlbums(ArtistBrowserActivity activity, String caption, int numAlbums, int subLabelDuration) {
		activity.launchComposerAlbums(caption, numAlbums, subLabelDuration);
	}

	public static void forwardComposerAlbumTracks(ArtistBrowserActivity activity, String caption, int numAlbums, int subLabelDuration) {
		activity.launchComposerAlbumTracks(caption, numAlbums, subLabelDuration);
	}

	public static void forwardArtistAlbums(ArtistBrowserActivity activity, int position, long id, String filter, int numAlbums,
		int subLabelDuration) {
		activity.launchArtistAlbums(position, id, filter, numAlbums, subLabelDuration);
	}

	public static void forwardArtistAlbumTracks(ArtistBrowserActivity activity, int position, long id, String filter, int numAlbums,
		int subLabelDuration) {
		activity.launchArtistAlbumTracks(position, id, filter, numAlbums, subLabelDuration);
	}

	public static void forwardComposerTracks(ArtistBrowserActivity activity, String caption, int numAlbums, int subLabelDuration) {
		activity.launchComposerTracks(caption, numAlbums, subLabelDuration);
	}

	public static ArtistCursorAdapter getAdapter(ArtistBrowserActivity activity) {
		return activity.adapter;
	}

	public static int getPlayingPosition(ArtistBrowserActivity activity) {
		return activity.playingPosition;
	}

	public static int setPlayingPosition(ArtistBrowserActivity activity, int playingPosition) {
		activity.playingPosition = playingPosition;
		return playingPosition;
	}

	public static void forwardShowItemOptions(ArtistBrowserActivity activity, int position, long id) {
		activity.showItemOptions(position, id);
	}

	public static int getCharsetIndex(ArtistBrowserActivity activity) {
		return activity.charsetIndex;
	}

	public static int setCharsetIndex(ArtistBrowserActivity activity, int charsetIndex) {
		activity.charsetIndex = charsetIndex;
		return charsetIndex;
	}

	public static void forwardShowCharsetDialog(ArtistBrowserActivity activity) {
		activity.showCharsetDialog();
	}

	public static GridView getListView(ArtistBrowserActivity activity) {
		return activity.gridView;
	}

	public static void forwardResetPlayAll(ArtistBrowserActivity activity) {
		activity.resetPlayAllInfo();
	}

	public static int getLayoutStyle(ArtistBrowserActivity activity) {
		return activity.layoutStyle4;
	}

	public static void forwardUpdateBackground(ArtistBrowserActivity activity) {
		activity.updateListBackground();
	}

	public static void forwardArtistTracks(ArtistBrowserActivity activity, int position, long id, String filter, int numAlbums,
		int subLabelDuration) {
		activity.launchArtistTracks(position, id, filter, numAlbums, subLabelDuration);
	}

	public static Cursor forwardRequery(ArtistBrowserActivity activity) {
		return activity.requeryCursor();
	}

	public static int getSortOrderIndex(ArtistBrowserActivity activity) {
		return activity.sortOrderIndex;
	}

	public static int setSortOrderIndex(ArtistBrowserActivity activity, int sortOrderIndex) {
		activity.sortOrderIndex = sortOrderIndex;
		return sortOrderIndex;
	}

	public static String getSortModeKey(ArtistBrowserActivity activity) {
		return activity.sortModeKey;
	}

	public static String getSortOrderKey(ArtistBrowserActivity activity) {
		return activity.sortOrderKey;
	}

	public static void forwardReloadSortClause(ArtistBrowserActivity activity) {
		activity.updateSortClause();
	}

	public static int getBrowseMode(ArtistBrowserActivity activity) {
		return activity.browseMode;
	}

	/**
	 * Falls back to the theme's plain background color when no blurred background was applied.
	 */
	public final void updateListBackground() {
		if (!applyBlurBackground(gridView, layoutStyle4, null)) {
			gridView.setBackgroundColor(ThemeUtils.getBackgroundColor());
		}
	}

	/**
	 * Preselects the current character set in the list. Only OK applies the choice to characterSet
	 * and its preference, and both buttons then check permissions.
	 */
	public final void showCharsetDialog() {
		AlertDialog.Builder altBld = new AlertDialog.Builder(this);
		final String[] compoundActionList = getResources().getStringArray(R.array.characterset_options_entries_value2);
		charsetIndex = ListUtils.indexOf(compoundActionList, characterSet);
		altBld.setTitle(R.string.characterset_option_summary).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				ArtistBrowserActivity activity = ArtistBrowserActivity.this;
				activity.characterSet = compoundActionList[getCharsetIndex(activity)];

				ArtistBrowserActivity.this.prefs.edit().putString("CharacterSet_Flag", ArtistBrowserActivity.this.characterSet).commit();
				Activity_Base base = ArtistBrowserActivity.this;
				base.setNowPlayingTitle(base.characterSet);
				dialog.dismiss();

				ArtistBrowserActivity.this.checkPermissions(true);

			}

		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();

				ArtistBrowserActivity.this.checkPermissions(true);
			}
		}).setSingleChoiceItems(R.array.characterset_options_entries2, charsetIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {

				setCharsetIndex(ArtistBrowserActivity.this, item);

			}
		});

		altBld.create().show();
	}
}
