/*
 * Searches the media library for the query text and shows the matching artists, albums, album
 * artists, composers and tracks as one list, each section under a header row whose id lies below
 * -1000000. queryAll merges the section cursors with MatrixCursor header rows and queues each
 * section's row count under the merged cursor. TrackListAdapter.changeCursor then makes that
 * cursor queryCursor, and applyCursor moves its counts into sectionCounts, which bindView uses for
 * header labels and row numbers. Query edits (from the SearchView or the in-layout field) run
 * through the adapter filter, and tab changes run through requeryAsync; both end in queryAll. Row
 * actions from taps, the context menu, swipe buttons and the multi-select toolbar first record or
 * classify the row with setPositionAndName and detectLayoutType, then collect its tracks by row
 * type, and the adapter and first query are only created once the playback service connects.
 */
package com.selneria.jetaudio;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.tabs.TabLayout;
import com.selneria.jetaudio.dialog.CreatePlaylistDialog;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudio.ui_component.JRoundCheckBox;
import com.selneria.jetaudio.ui_component.SwipeLayout.SwipeLayout;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import unnamed.AddToPlaylistDialog;
import unnamed.AlbumArtCache;
import unnamed.ImageLoader;
import unnamed.AppSettings;
import unnamed.ArtistListCursor;
import unnamed.ArtworkRequest;
import unnamed.BackgroundTask;
import unnamed.BaseCursorAdapter;
import unnamed.ColorUtils2;
import unnamed.ColorUtils;
import unnamed.FeatureFlags;
import unnamed.FileUtils;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.MediaListLoader;
import unnamed.MergedCursor;
import unnamed.PermissionUtils;
import unnamed.PlaylistIds;
import unnamed.PlaylistTask;
import unnamed.TextHelper;
import unnamed.ThemeUtils;
import unnamed.WhereClause;

public class QueryBrowserActivity extends Browser_Base implements View.OnCreateContextMenuListener {

    /**
     * Projection of the track query in queryAll; indexOfSearchColumn turns its order into the
     * column indices the adapter reads for track rows, so reordering it changes which values those
     * rows show.
     */
    public static final String[] SEARCH_COLUMNS = new String[] {
    	"_id", "title", "artist", "album"
    };

    /**
     * Row chosen by the last setPositionAndName call; context-menu, swipe and dialog actions read
     * these instead of taking the row as an argument, so they must be set before the action runs.
     */
    public int selectedPosition;
    public long selectedId;
    /**
     * Text of the chosen row, reset to "" and then read from the cursor by setPositionAndName;
     * used for confirmation messages, menu headers and sharing.
     */
    public String artistName;
    public String albumName;
    public String trackTitle;
    public ListView resultsList;
    /**
     * Row layout style and text-size index, read as strings from preferences in onCreate and
     * updated by handlePreferenceChange; applyBottomInset turns them into adapter row sizes.
     */
    public int layoutStyle;
    public int layoutTextSize;
    /**
     * Cursor currently shown; only TrackListAdapter.changeCursor assigns it. Several methods move
     * its position to look up a row, so code that reads a column must position it first.
     */
    public MergedCursor queryCursor;
    public AlbumArtCache artworkLoader;
    /**
     * The search tabs come from one of two widget kinds; whichever is absent from the layout stays
     * null, and each use checks for that.
     */
    public TabWidget mSearchTabWidgetTab;
    public TabLayout mSearchTabWidget;
    public TrackListAdapter adapter;
    public AutoCompleteTextView mQueryEditText;
    public InputMethodManager mInputMethodManager;
    /**
     * Current filter text; shown in the title, copied into whichever query input is visible, and
     * saved in the instance state.
     */
    public String mQueryString = "";
    // item counts of the artist, album, album artist, composer and track sections
    public int[] sectionCounts = new int[5];
    // counts computed by queryAll, kept per result cursor until that cursor is applied
    private final Map<Cursor, int[]> pendingSectionCounts = new WeakHashMap<>();
    /**
     * 0 shows every section; 1 to 5 show only the artist, album, album artist, composer or track
     * section, in that order, as queryAll tests it.
     */
    public int searchTab = 0;

    /**
     * Filters the results as the in-layout query field changes; onServiceConnected attaches this
     * listener only after it has filled the field.
     */
    public TextWatcher mQueryTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        	// Filtering goes through the adapter's filter, which calls runQueryOnBackgroundThread.
        	// If adapter is still null the call throws before mQueryString changes, and the
        	// exception is swallowed, so the old query stays.
        	try {
	        	adapter.getFilter().filter(s);
	        	mQueryString = s.toString();
	        	titleText.setText(String.format(getString(R.string.status_search_result), mQueryString));
        	} catch (Exception ex) {
        	}
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        	// Drops any text filter held by the ListView (setupListView enables text filtering on
        	// it); the adapter filter started in afterTextChanged is what selects the rows.
        	resultsList.clearTextFilter();
		}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

    /**
     * Redraws rows when playback broadcasts arrive, so the now-playing number highlight set in
     * bindView follows the player. The flag chooses whether all three registered actions redraw
     * the list or only metachanged does; updateNowPlaying gets true as its first argument only for
     * metachanged.
     */
    public BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (!FeatureFlags.invalidateOnMetaChangeOnly()) {
        		resultsList.invalidateViews();
        	}
            String action = intent.getAction();
            Logger.log("QueryBrowser: TrackListListener: " + action);

            if (action.equals("com.selneria.jetaudioplut.metachanged")) {
            	if (FeatureFlags.invalidateOnMetaChangeOnly()) {
            		resultsList.invalidateViews();
            	}
                updateNowPlaying(true, true);
            }
            else {
                updateNowPlaying(false, true);
            }
        }
    };

    /**
     * Posted by swapCursor one second after a swap leaves queryCursor null. It queries again on
     * the main thread; if that also yields null, swapCursor posts it again, so retries repeat each
     * second until a cursor arrives or onDestroy removes the callback.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // retry loading the list
            if (adapter != null) {
            	swapCursor(getCursor());
            }
        }
    };

    /**
     * After a delete finishes, multi-select is left and the results are queried again so removed
     * tracks drop out of the list.
     */
    public MediaActions.ActionCallback deleteListener = new MediaActions.ActionCallback() {
		@Override
		public void onComplete(boolean withList) {
			exitMultiSelectMode();
    		refreshCursor();
		}

		@Override
		public void onCancel() {
		}
    };

    // 0: artist, 1: album, 2: album artist, 3: composer, 4: track, -1: none
    public static int detectLayoutType(Cursor c, int position, long id) {
    	// Order matters: artist, album-artist and composer cursors all carry number_of_albums, so
    	// the more specific album_artist and composer checks run first. A row with
    	// number_of_albums and composer gives 3; one with number_of_albums alone gives 0. Callers
    	// position the cursor on the row before asking.
    	if (c.getColumnIndex("number_of_albums") >= 0 && c.getColumnIndex("album_artist") >= 0) {
    		return 2;
    	}
    	if (c.getColumnIndex("number_of_albums") >= 0 && c.getColumnIndex("composer") >= 0) {
    		return 3;
    	}
    	if (c.getColumnIndex("number_of_albums") >= 0) {
    		return 0;
    	}
    	if (c.getColumnIndex("minyear") >= 0) {
    		return 1;
    	}
    	// With none of those columns, the row is a track only when position and id are
    	// non-negative; a section header has an id below -1000000 and falls through to -1 unless
    	// its columns match an earlier test.
    	if (position >= 0 && id >= 0L) {
    		return 4;
    	}
    	return -1;
    }

    /**
     * Linear search of SEARCH_COLUMNS; "title" gives 1, an absent name gives -1.
     */
    public static int indexOfSearchColumn(String columnName) {
    	for (int i = 0; i < SEARCH_COLUMNS.length; i++) {
    		if (SEARCH_COLUMNS[i].equals(columnName)) return i;
    	}
    	return -1;
    }

    /**
     * Tints the search tabs to match the theme. When the base applied accent colors, the tab bars
     * take the accent background and the action bar text color: full strength when selected, alpha
     * 128 otherwise. When it did not, tab text takes the query field's color with alpha 128, or 96
     * on a dark theme. Errors are swallowed, and the base result is returned unchanged.
     */
    @Override
    public boolean applyThemeColors() {
    	boolean applied = super.applyThemeColors();
    	try {
    		// The top status bar is recolored only when getOrientation returns 1 and the bar is
    		// visible; its title uses alpha 192 of the text color.
    		if (applied && getOrientation() == 1) {
    			View view = topStatusBar;
    			if (view != null && view.getVisibility() == View.VISIBLE) {
    				int[] colors = ColorUtils.getAccentColors(this);
    				topStatusBar.setBackgroundColor(colors[0]);
    				int textColor = getActionBarTextColor();
    				// A text color of 0 leaves the title and tab text colors untouched.
    				if (textColor != 0) {
    					titleText.setTextColor(ColorUtils2.withAlpha(textColor, 192));
    				}
    			}
    		}
    		int alpha = 128;
    		if (applied) {
    			if (mSearchTabWidgetTab != null) {
    				int[] colors = ColorUtils.getAccentColors(this);
    				mSearchTabWidgetTab.setBackgroundColor(colors[0]);
    				int textColor = getActionBarTextColor();
    				if (textColor != 0) {
    					// A ColorStateList uses the first state set that matches, so selected tabs
    					// get the first color and the empty set catches every other state.
    					for (int i = 0; i < mSearchTabWidgetTab.getChildCount(); i++) {
    						((TextView) mSearchTabWidgetTab.getChildAt(i))
    								.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_selected },
    										new int[0] }, new int[] { textColor, ColorUtils2.withAlpha(textColor, 128) }));
    					}
    				}
    			}
    			if (mSearchTabWidget != null) {
    				int[] colors = ColorUtils.getAccentColors(this);
    				mSearchTabWidget.setBackgroundColor(colors[0]);
    				int textColor = getActionBarTextColor();
    				if (textColor != 0) {
    					mSearchTabWidget.setTabTextColors(ColorUtils2.withAlpha(textColor, 128), textColor);
    				}
    			}
    		} else {
    			if (ThemeUtils.isDarkTheme()) {
    				alpha = 96;
    			}
    			int currentTextColor = mQueryEditText.getCurrentTextColor();
    			if (mSearchTabWidgetTab != null) {
    				for (int i = 0; i < mSearchTabWidgetTab.getChildCount(); i++) {
    					((TextView) mSearchTabWidgetTab.getChildAt(i))
    							.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_selected },
    									new int[0] }, new int[] { currentTextColor, ColorUtils2.withAlpha(currentTextColor, alpha) }));
    				}
    			}
    			if (mSearchTabWidget != null) {
    				mSearchTabWidget.setTabTextColors(ColorUtils2.withAlpha(currentTextColor, alpha), currentTextColor);
    			}
    		}
    	} catch (Exception ex) {
    	}
    	return applied;
    }

    /**
     * Adds nothing; the multi-select actions are handled in performAction.
     */
    @Override
    public void addMultiSelectMenuItems(Menu menu) {
    }

    /**
     * The in-layout status bar appears only when no action bar is ready, the same case in which
     * setupViews keeps the in-layout query field.
     */
    @Override
    public void initTopStatusBar() {
    	super.initTopStatusBar();
    	try {
    		if (titleText != null) {
    			titleText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    		}
    		if (topStatusBar != null) {
    			if (!isActionBarReady()) {
    				topStatusBar.setVisibility(View.VISIBLE);
    			} else {
    				topStatusBar.setVisibility(View.GONE);
    			}
    		}
    	} catch (Exception ex) {
    	}
    }

    /**
     * Called when media content changes; once the adapter exists, it clears the image memory cache
     * and queries again synchronously on the calling thread.
     */
    @Override
    public void onContentRefresh() {
    	super.onContentRefresh();
    	try {
    		if (adapter != null) {
    			Logger.log("CONTENT: QueryBrowser: onContentChanged by observer");
    			// -1 is passed to ImageLoader.clearMemoryCache before the list is queried again.
    			ImageLoader.clearMemoryCache(-1);
    			swapCursor(getCursor());
    		}
    	} catch (Exception ex) {
    	}
    }

    /**
     * Enqueues the row's tracks: artist and album rows by id, album-artist and composer rows from
     * the merged cursor at that position, and a track row by itself. The context menu passes mode
     * 2 for play next and 3 for add to now playing. Negative positions and unclassified rows do
     * nothing.
     */
    public final void openItemMenu(int position, long id, int mode) {
    	if (position < 0) {
    		return;
    	}
    	int layoutType = detectSelectedLayoutType(position, id);
    	if (layoutType == 0) {
    		MediaActions.enqueueTracks(this, MediaActions.getArtistTracks(this, id), mode);
    	} else if (layoutType == 1) {
    		MediaActions.enqueueTracks(this, MediaActions.getAlbumTracks(this, id, null), mode);
    	} else if (layoutType == 2 || layoutType == 3) {
    		MediaActions.enqueueTracks(this, queryCursor.getTracksAt(position), mode);
    	} else if (layoutType == 4) {
    		ArrayList<MediaItem> items = new ArrayList<>();
    		items.add(new MediaItem(id));
    		MediaActions.enqueueTracks(this, items, mode);
    	}
    }

    /**
     * Adds the row's tracks to playlistId, collecting them the same way as openItemMenu; casted is
     * passed through unchanged.
     */
    public final void addItemsToPlaylist(int position, long id, long playlistId, boolean casted) {
    	if (position < 0) {
    		return;
    	}
    	int layoutType = detectSelectedLayoutType(position, id);
    	if (layoutType == 0) {
    		MediaActions.addToPlaylist(this, playlistId, MediaActions.getArtistTracks(this, id), casted);
    	} else if (layoutType == 1) {
    		MediaActions.addToPlaylist(this, playlistId, MediaActions.getAlbumTracks(this, id, null), casted);
    	} else if (layoutType == 2 || layoutType == 3) {
    		MediaActions.addToPlaylist(this, playlistId, queryCursor.getTracksAt(position), casted);
    	} else if (layoutType == 4) {
    		ArrayList<MediaItem> items = new ArrayList<>();
    		items.add(new MediaItem(id));
    		MediaActions.addToPlaylist(this, playlistId, items, casted);
    	}
    }

    /**
     * Called from TrackListAdapter.changeCursor for each newly shown cursor. It claims the section
     * counts queryAll stored for that cursor; when there are none, as for a null cursor,
     * sectionCounts keeps its previous values. In selection mode checkedItems is rebuilt for the
     * new rows, which clears the old checks, and the toolbar count is refreshed.
     */
    public final void applyCursor(Cursor cursor) {
    	try {
    		int[] counts;
    		// queryAll may run on a background thread while this runs on the UI thread, and
    		// WeakHashMap is not thread-safe, so both sides lock the map. Weak keys let the counts
    		// of a cursor that is never applied disappear with that cursor.
    		synchronized (pendingSectionCounts) {
    			counts = pendingSectionCounts.remove(cursor);
    		}
    		if (counts != null) {
    			sectionCounts = counts;
    		}
    		updateEmptyText(cursor);
    		if (adapter.isSelectionMode()) {
    			adapter.loadItems(cursor);
    		}
    		if (isMultiSelectMode()) {
    			updateSelectionCount(adapter.countCheckedItems(), adapter.getItemCount());
    		}
    	} catch (Exception ex) {
    	}
    }

    /**
     * Turns layoutStyle and layoutTextSize into row height, line count and text sizes, then pads
     * the list by the content offsets. Returns false until the adapter exists.
     */
    @Override
    public boolean applyBottomInset() {
    	super.applyBottomInset();
    	if (adapter == null) {
    		return false;
    	}
    	int rowHeight = MediaActions.getItemHeight(this, layoutStyle, layoutTextSize);
    	boolean multiLine = MediaActions.isMultiLineLayout(this, layoutStyle);
    	adapter.setItemSize(rowHeight, multiLine);
    	adapter.setLayoutAndTextSize(layoutStyle, layoutTextSize);
    	resultsList.setPadding(0, getContentTopOffset(), 0, getContentBottomOffset());
    	return true;
    }

    /**
     * Shows the play-choice dialog for a fixed id list: choice 1 calls MediaActions.playTracks
     * with false as the last argument, choice 2 with true, and any other choice does nothing.
     * playPosition is the index in ids to start from, or -1 when openItemMenuAt did not find the
     * tapped track.
     */
    public final void showPlaylistPicker(final long[] ids, final int playPosition) {
    	try {
    		MediaActions.showPlayChoiceDialog(this, false, new MediaActions.ChoiceListener() {
    			@Override
    			public void onChoice(int choice) {
    				if (choice == 1) {
    					MediaActions.playTracks(QueryBrowserActivity.this, ids, playPosition, false);
    				} else if (choice == 2) {
    					MediaActions.playTracks(QueryBrowserActivity.this, ids, playPosition, true);
    				}
    			}
    		});
    	} catch (Exception ex) {
    	}
    }

    /**
     * Plays the checked rows. With an empty queue they play at once; otherwise a dialog asks, and
     * choice 1 enqueues them (play false) while choice 2 replaces playback (play true). A null
     * playbackService throws inside the try, and nothing happens.
     */
    public final void playTracks(final boolean keepCurrent, final boolean shuffle) {
    	try {
    		if (!playbackService.hasQueue()) {
    			playSelectedItems(keepCurrent, shuffle, true);
    		} else {
    			MediaActions.showPlayChoiceDialog(this, shuffle, new MediaActions.ChoiceListener() {
    				@Override
    				public void onChoice(int choice) {
    					if (choice == 1) {
    						playSelectedItems(keepCurrent, shuffle, false);
    					} else if (choice == 2) {
    						playSelectedItems(keepCurrent, shuffle, true);
    					}
    				}
    			});
    		}
    	} catch (Exception ex) {
    	}
    }

    /**
     * Same choice flow as playTracks, but for one row through playSelection.
     */
    public final void playSelectionWithChoice(final int position, final long id, final boolean shuffle) {
    	try {
    		if (!playbackService.hasQueue()) {
    			playSelection(position, id, shuffle, true);
    		} else {
    			MediaActions.showPlayChoiceDialog(this, shuffle, new MediaActions.ChoiceListener() {
    				@Override
    				public void onChoice(int choice) {
    					if (choice == 1) {
    						playSelection(position, id, shuffle, false);
    					} else if (choice == 2) {
    						playSelection(position, id, shuffle, true);
    					}
    				}
    			});
    		}
    	} catch (Exception ex) {
    	}
    }

    /**
     * Asks to delete every track behind the row, using the names set by setPositionAndName, so
     * that call must come first. Artist and album rows look up their tracks by id, and
     * album-artist and composer rows take them from the merged cursor; a row with no tracks shows
     * no dialog. If a formatted message fails, the plain message built just before it is kept.
     */
    public final void deleteItem(int position, long id) {
    	if (position < 0) {
    		return;
    	}
    	int layoutType = detectSelectedLayoutType(position, id);
    	if (layoutType == 0) {
    		long[] ids = MediaActions.getArtistTrackIds(this, id);
    		if (!ListUtils.isEmpty(ids)) {
    			// A blank or unknown name is replaced by the localized unknown-artist text before
    			// it goes into the message.
    			String name = TextHelper.fixMojibakeTrimmed(artistName, characterSet);
    			if (TextHelper.isBlankOrUnknown(name)) {
    				name = getString(R.string.unknown_artist_name);
    			}
    			String message = getString(R.string.delete_item) + " \"" + name + "\"?";
    			try {
    				message = String.format(getString(R.string.delete_confirm_artist), name);
    			} catch (Exception ex) {
    			}
    			MediaActions.deleteTracks(this, ids, message, deleteListener);
    		}
    	} else if (layoutType == 1) {
    		long[] ids = MediaActions.getAlbumTrackIds(this, id, null);
    		if (!ListUtils.isEmpty(ids)) {
    			String name = TextHelper.fixMojibakeTrimmed(albumName, characterSet);
    			if (TextHelper.isBlankOrUnknown(name)) {
    				name = getString(R.string.unknown_album_name);
    			}
    			String message = getString(R.string.delete_item) + " \"" + name + "\"?";
    			try {
    				if (TextHelper.isBlankOrUnknown(artistName)) {
    					message = String.format(getString(R.string.delete_confirm_album), name);
    				} else {
    					// This template is filled by replacing %t with the album and %a with the
    					// artist, not by String.format.
    					message = getString(R.string.delete_confirm_album2);
    					message = message.replace("%t", name);
    					message = message.replace("%a", TextHelper.fixMojibakeTrimmed(artistName, characterSet));
    				}
    			} catch (Exception ex) {
    			}
    			MediaActions.deleteTracks(this, ids, message, deleteListener);
    		}
    	} else if (layoutType == 2 || layoutType == 3) {
    		long[] ids = queryCursor.getTrackIdsAt(position);
    		if (!ListUtils.isEmpty(ids)) {
    			String name = TextHelper.fixMojibakeTrimmed(artistName, characterSet);
    			if (TextHelper.isBlankOrUnknown(name)) {
    				name = getString(R.string.unknown_artist_name);
    			}
    			String message = getString(R.string.delete_item) + " \"" + name + "\"?";
    			try {
    				message = String.format(getString(R.string.delete_confirm_artist), name);
    			} catch (Exception ex) {
    			}
    			MediaActions.deleteTracks(this, ids, message, deleteListener);
    		}
    	} else if (layoutType == 4) {
    		long[] ids = { id };
    		if (!ListUtils.isEmpty(ids)) {
    			String message = getString(R.string.delete_item) + " \"" + TextHelper.fixMojibakeTrimmed(trackTitle, characterSet) + "\"?";
    			try {
    				if (TextHelper.isBlankOrUnknown(artistName)) {
    					message = String.format(getString(R.string.delete_confirm_song), TextHelper.fixMojibakeTrimmed(trackTitle, characterSet));
    				} else {
    					// Same %t/%a replacement as in the album case, with the track title as %t.
    					message = getString(R.string.delete_confirm_song2);
    					message = message.replace("%t", TextHelper.fixMojibakeTrimmed(trackTitle, characterSet));
    					message = message.replace("%a", TextHelper.fixMojibakeTrimmed(artistName, characterSet));
    				}
    			} catch (Exception ex) {
    			}
    			MediaActions.deleteTracks(this, ids, message, deleteListener);
    		}
    	}
    }

    /**
     * Loads the tracks of the checked rows and deletes them without a custom message; only the
     * idMultiSelect2_delete id leads to a delete.
     */
    public final void deleteSelectedItems(final int menuId) {
    	try {
    		forEachSelectedSong(new ResultCallback() {
    			@Override
    			public void onResult(ArrayList<MediaItem> items) {
    				try {
    					if (!ListUtils.isEmpty(items)) {
    						long[] ids = MediaItem.toIdArray(items);
    						if (menuId == R.id.idMultiSelect2_delete) {
    							MediaActions.deleteTracks(QueryBrowserActivity.this, ids, null, deleteListener);
    						}
    					}
    				} catch (Exception ex) {
    				}
    			}
    		});
    	} catch (Exception ex) {
    	}
    }

    /**
     * Shares the row recorded by setPositionAndName. A track row gets a four-item dialog; any
     * other row shares all its tracks directly, collected as in openItemMenu.
     */
    public final void shareItem() {
    	int layoutType = detectSelectedLayoutType(selectedPosition, selectedId);
    	if (layoutType == 4) {
    		List<CharSequence> list = new ArrayList<>();
    		list.add(MediaActions.makeMenuItem(this, R.string.audiofile_attachment, R.drawable.ic_menu_track));
    		list.add(MediaActions.makeMenuItem(this, R.string.albumart_audio_attachment, R.drawable.ic_menu_track));
    		list.add(MediaActions.makeMenuItem(this, R.string.albumart_attachment, R.drawable.ic_menu_background_mode));
    		list.add(MediaActions.makeMenuItem(this, R.string.nothing_attachment, R.drawable.ic_menu_empty));
    		final CharSequence[] items = list.toArray(new CharSequence[0]);
    		new AlertDialog.Builder(this).setTitle(R.string.share)
    				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    					}
    				}).setItems(items, new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						String[] texts = MediaActions.decodeNames(QueryBrowserActivity.this, trackTitle, artistName, characterSet);
    						// Choices are matched from the end of the list. With four items, which
    						// 0 equals items.length - 4 and shares the audio file, 1 shares album
    						// art with audio, 2 album art only, and 3 text only. PlaylistTask's
    						// second argument is what tells the two art choices apart.
    						if (which == items.length - 4) {
    							String path = MediaActions.getTrackPath(QueryBrowserActivity.this, selectedId);
    							MediaActions.shareAudioFile(QueryBrowserActivity.this, texts[0], texts[1], path, true);
    						} else if (which == items.length - 3) {
    							String path = MediaActions.getTrackPath(QueryBrowserActivity.this, selectedId);
    							new PlaylistTask(QueryBrowserActivity.this, true, texts[0], texts[1], selectedId, -1L, path).execute(new Void[0]);
    						} else if (which == items.length - 2) {
    							String path = MediaActions.getTrackPath(QueryBrowserActivity.this, selectedId);
    							new PlaylistTask(QueryBrowserActivity.this, false, texts[0], texts[1], selectedId, -1L, path).execute(new Void[0]);
    						} else if (which == items.length - 1) {
    							MediaActions.shareText(QueryBrowserActivity.this, texts[0], texts[1]);
    						}
    					}
    				}).create().show();
    	} else if (layoutType == 1) {
    		MediaActions.shareTracks(this, null, MediaActions.getAlbumTracks(this, selectedId, null));
    	} else if (layoutType == 0) {
    		MediaActions.shareTracks(this, null, MediaActions.getArtistTracks(this, selectedId));
    	} else if (layoutType == 2) {
    		MediaActions.shareTracks(this, null, queryCursor.getTracksAt(selectedPosition));
    	} else if (layoutType == 3) {
    		MediaActions.shareTracks(this, null, queryCursor.getTracksAt(selectedPosition));
    	}
    }

    /**
     * Moves queryCursor to position and classifies that row; the cursor is left there, which
     * setPositionAndName and the ringtone check in createContextMenuItems rely on. Positions
     * outside the cursor give -1.
     */
    public final int detectSelectedLayoutType(int position, long id) {
		queryCursor.moveToPosition(position);
		if (!queryCursor.isBeforeFirst() && !queryCursor.isAfterLast()) {
        	return detectLayoutType(queryCursor, position, id);
		}
		return -1;
    }

    /**
     * Entering multi-select switches the adapter to selection mode, which builds checkedItems if
     * they are not loaded yet.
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
     * When getOrientation returns 2, the layout style is stored under a separate key, so each
     * orientation keeps its own style.
     */
    public final String getLayoutStylePreferenceKey() {
		if (getOrientation() == 2) {
			return "layout_style_preferences_query2";
		}
		return "layout_style_preferences_query";
	}

	/**
	 * Runs queryAll synchronously on the calling thread with the current query; returns null
	 * before the adapter exists, which swapCursor treats as nothing loaded.
	 */
	public final Cursor getCursor() {
		if (adapter != null) {
			Logger.log("QueryBrowser: getCursor: constraint: " + mQueryString);
			return queryAll(null, mQueryString);
		}
		return null;
	}

    /**
     * For each section that searchTab allows, runs its query, records the row count, adds a header
     * row only when the count is positive, then adds the section cursor even when it is empty.
     * With searchTab 2 only albums are queried and the other four counts are 0. The counts go into
     * pendingSectionCounts under the merged cursor; on any exception null is returned and the
     * counts are dropped.
     */
    public final Cursor queryAll(AsyncQueryHandler async, String filter) {
    	MergedCursor mc = null;
    	// counts of this result only; they reach the field when the cursor is applied
    	int[] sectionCounts = new int[5];
    	try {
	        ArrayList<Cursor> cc = new ArrayList<>();

	        // header rows have ids below -1000000
	        if (searchTab != 0 && searchTab != 1) {
	        	sectionCounts[0] = 0;
	        } else {
				Cursor artist = ArtistBrowserActivity.queryBrowseCursor(this, 0, ArtistBrowserActivity.buildSortClause(0, 0, 0), filter);
				sectionCounts[0] = artist.getCount();
				if (artist.getCount() > 0) {
			        MatrixCursor headerArtist = new MatrixCursor(PlaylistBrowserActivity.PROJECTION);
			        // Header rows carry only an id and a name; ids -1000001 to -1000005 stand for
			        // sections 0 to 4, as bindView decodes them.
			        headerArtist.newRow().add(Integer.valueOf(-1000001)).add(getString(R.string.artists_title));
			        cc.add(headerArtist);
				}
				cc.add(artist);
	        }

	        if (searchTab != 0 && searchTab != 2) {
	        	sectionCounts[1] = 0;
	        } else {
		        Cursor album = AlbumBrowserActivity.queryAlbumsFiltered(this, -1L, AlbumBrowserActivity.buildSortOrder(0, 0), filter);
		        sectionCounts[1] = album.getCount();
		        if (album.getCount() > 0) {
			        MatrixCursor headerAlbum = new MatrixCursor(PlaylistBrowserActivity.PROJECTION);
			        headerAlbum.newRow().add(Integer.valueOf(-1000002)).add(getString(R.string.albums_title));
			        cc.add(headerAlbum);
		        }
		        cc.add(album);
	        }

	        if (searchTab != 0 && searchTab != 3) {
	        	sectionCounts[2] = 0;
	        } else {
				WhereClause whereClause = new WhereClause();
				ArtistBrowserActivity.addFilterClause(2, filter, whereClause);
				// When the feature flag is off, ArtistListCursor is built with null data.
				ArrayList data = FeatureFlags.supportsAlbumArtist() ? MediaListLoader.loadArtists(this, 2, null, whereClause) : null;
				Cursor albumArtist = new ArtistListCursor(this, data, 2);
				sectionCounts[2] = albumArtist.getCount();
				if (albumArtist.getCount() > 0) {
			        MatrixCursor headerAlbumArtist = new MatrixCursor(PlaylistBrowserActivity.PROJECTION);
			        headerAlbumArtist.newRow().add(Integer.valueOf(-1000003)).add(getString(R.string.albumartist_menu));
			        cc.add(headerAlbumArtist);
				}
		        cc.add(albumArtist);
	        }

	        if (searchTab != 0 && searchTab != 4) {
	        	sectionCounts[3] = 0;
	        } else {
				WhereClause whereClause = new WhereClause();
				ArtistBrowserActivity.addFilterClause(3, filter, whereClause);
				ArrayList data = FeatureFlags.supportsComposer() ? MediaListLoader.loadArtists(this, 3, null, whereClause) : null;
				Cursor composer = new ArtistListCursor(this, data, 3);
				sectionCounts[3] = composer.getCount();
				if (composer.getCount() > 0) {
			        MatrixCursor headerComposer = new MatrixCursor(PlaylistBrowserActivity.PROJECTION);
			        headerComposer.newRow().add(Integer.valueOf(-1000004)).add(getString(R.string.composer_menu));
			        cc.add(headerComposer);
				}
		        cc.add(composer);
	        }

	        if (searchTab != 0 && searchTab != 5) {
	        	sectionCounts[4] = 0;
	        } else {
	            String sortOrder = TrackBrowserActivity.buildSortClause(0, 0);
	            Cursor track = TrackBrowserActivity.queryTracksWithFilter(this, SEARCH_COLUMNS, -1L, -1L, sortOrder, false, filter);
	            sectionCounts[4] = track.getCount();
	            if (track.getCount() > 0) {
	            	MatrixCursor headerTrack = new MatrixCursor(PlaylistBrowserActivity.PROJECTION);
	            	headerTrack.newRow().add(Integer.valueOf(-1000005)).add(getString(R.string.tracks_title));
	            	cc.add(headerTrack);
	            }
	            cc.add(track);
	        }

	        // Sections merge in a fixed order (artist, album, album artist, composer, track), each
	        // header before its rows; bindView's row numbering and the sectionCounts indices
	        // depend on this order.
	        mc = new MergedCursor(cc.toArray(new Cursor[cc.size()]));
	        synchronized (pendingSectionCounts) {
	        	pendingSectionCounts.put(mc, sectionCounts);
	        }
    	} catch (Exception ex) {
    	}
        return mc;
    }

	/**
	 * Fills the row's context menu and returns its header names as [main, secondary], where
	 * secondary may be null. Item ids are the ones onContextItemSelected2 dispatches: 58 play
	 * next, 28 add to now playing, 5 play, 60 shuffle, 82 favorites, 1 add to playlist, 10 delete,
	 * 19 share, 2 ringtone. On any error it returns null, and onCreateContextMenu then skips the
	 * header and options.
	 */
	@Override
	public String[] createContextMenuItems(Menu menu, int view, int position, long id) {
		try {
			// Must run first: it records the row and its names and leaves queryCursor on this row.
			setPositionAndName(position, id);

			int layoutType = detectSelectedLayoutType(position, id);

			menu.add(0, 58, 0, R.string.insertToNowPlayingPlaylist_contextmenu);
			menu.add(0, 28, 0, R.string.addToNowPlayingPlaylist_contextmenu);
			menu.add(0, 5, 0, R.string.play_selection);
			if (layoutType == 0 || layoutType == 1 || layoutType == 2 || layoutType == 3) {
				// Shuffle is offered only for rows that stand for several tracks.
				menu.add(0, 60, 0, R.string.play_shuffle);
			}
			if (layoutType == 4) {
				if (JMediaContentProvider.isFavorite(this, new MediaItem(selectedId)))
					menu.add(1, 82, 0, R.string.remove_from_favorites);
				else
					menu.add(1, 82, 0, R.string.add_to_favorites);
			}
			menu.add(1, 1, 0, R.string.add_to_playlist);
			MenuItem deleteMenuItem = menu.add(2, 10, 0, R.string.delete_item);
			if (layoutType == 4) {
				// For a track row, delete is disabled when FileUtils.isDeletable rejects the file
				// path.
				deleteMenuItem.setEnabled(FileUtils.isDeletable(MediaActions.getTrackPath(this, id), false));
			}

			if (FeatureFlags.isShareEnabled()) {
				menu.add(3, 19, 0, R.string.share);
			}

			if (layoutType == 4) {
			    try {
                    // queryCursor still sits on this row, so this reads the row's own _id.
                    long currentId = queryCursor.getLong(queryCursor.getColumnIndexOrThrow("_id"));
	                if (!MediaActions.isRingtoneBlocked(this, currentId)) {
		        		if (MediaActions.isRingtone(this, id)) {
		        			menu.add(4, 2, 0, R.string.ringtone_unset_menu);
		        		} else {
		        			menu.add(4, 2, 0, R.string.ringtone_menu_short);
		        		}
	                }
			    } catch (Exception ex) {
			    }
	    	}

			// Artist-like rows show only the name; album rows add the artist, and track rows add
			// the artist only when it is known.
			String[] names = new String[2];
			if (layoutType == 0 || layoutType == 2 || layoutType == 3) {
				names[0] = TextHelper.repairEncodingOrDefaultTrimmed(artistName, getString(R.string.unknown_artist_name), characterSet);
			} else if (layoutType == 1) {
				names[0] = TextHelper.repairEncodingOrDefaultTrimmed(albumName, getString(R.string.unknown_album_name), characterSet);
				names[1] = TextHelper.repairEncodingOrDefaultTrimmed(artistName, getString(R.string.unknown_artist_name), characterSet);
			} else if (layoutType == 4) {
				names[0] = TextHelper.fixMojibakeTrimmed(trackTitle, characterSet);
				if (!TextHelper.isBlankOrUnknown(artistName)) {
					names[1] = TextHelper.fixMojibakeTrimmed(artistName, characterSet);
				}
			}
			return names;
		} catch (Exception ex) {
			return null;
		}
	}

    /**
     * Handles the menu ids shared by the context menu and the swipe buttons, for the row recorded
     * by setPositionAndName. The base class gets the first chance. Each case returns true unless
     * its action throws; then it breaks out and false is returned.
     */
    @Override
    public boolean onContextItemSelected2(int menuId) {
    	if (super.onContextItemSelected2(menuId)) {
    		return true;
    	}

        switch (menuId) {
            case 1: // add to playlist
            	try {
	                new AddToPlaylistDialog(this, false, new AddToPlaylistDialog.Listener() {
	                	@Override
	                	public void onSelected(PlaylistIds result, boolean casted) {
	                		// The playlist picked in the dialog receives the tracks of the row
	                		// recorded when the menu was opened.
	                		addItemsToPlaylist(selectedPosition, selectedId, result.getId(), casted);
	                	}
	                }, false).show();
	                return true;
            	} catch (Exception ex) {
            	}
            	break;

            case 2: // ringtone
            	try {
            		// Only track rows change the ringtone, but the item counts as handled for any
            		// row.
            		if (detectSelectedLayoutType(selectedPosition, selectedId) == 4) {
            			MediaActions.toggleRingtone(this, selectedId);
            		}
            		return true;
            	} catch (Exception ex) {
            	}
            	break;

            case 5: // play
            	try {
            		playSelectionWithChoice(selectedPosition, selectedId, false);
            		return true;
            	} catch (Exception ex) {
            	}
            	break;

            case 10: // delete
            	try {
            		deleteItem(selectedPosition, selectedId);
            		return true;
            	} catch (Exception ex) {
            	}
            	break;

            case 19: // share
            	try {
            		shareItem();
            		return true;
            	} catch (Exception ex) {
            	}
            	break;

            case 28: // add to now playing
            	try {
            		openItemMenu(selectedPosition, selectedId, 3);
            		return true;
            	} catch (Exception ex) {
            	}
            	break;

            case 58: // play next
            	try {
            		openItemMenu(selectedPosition, selectedId, 2);
            		return true;
            	} catch (Exception ex) {
            	}
            	break;

            case 60: // shuffle
            	try {
            		playSelectionWithChoice(selectedPosition, selectedId, true);
            		return true;
            	} catch (Exception ex) {
            	}
            	break;

            case 82: // favorites
        		try {
        			// Negative ids are skipped, so no favorite is toggled for them.
        			if (selectedId >= 0L) {
                    	toggleFavorite(new MediaItem(selectedId), trackTitle);
        			}
        			return true;
        		} catch (Exception ex) {
        		}
        		break;

            default:
            	break;
        }
        return false;
    }

    /**
     * Entry point for swipe buttons: records the row, then runs the same dispatch as the context
     * menu.
     */
    public boolean onItemSelected(int menuId, int position, long id) {
        setPositionAndName(position, id);
    	return onContextItemSelected2(menuId);
    }

    /**
     * Does nothing when no row is checked; otherwise starts LoadQueryTask with the callback and
     * the count from countCheckedNonHeaders.
     */
    public final void forEachSelectedSong(ResultCallback callback) {
    	try {
    		if (adapter.countCheckedItems() <= 0) {
    			return;
    		}
    		int count = adapter.countCheckedNonHeaders();
    		new LoadQueryTask(this, this, count, callback).execute(new String[0]);
    	} catch (Exception ex) {
    	}
    }

    /**
     * When the action bar is ready, its SearchView takes the input, so the in-layout query field
     * and menu button are hidden. The close button, if the layout has one, finishes the activity.
     */
    public final void setupViews() {
        initTopStatusBar();

        if (titleText != null) {
        	titleText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }

        if (isActionBarReady()) {
	        // hide the query EditText
	        findViewById(R.id.search_layout).setVisibility(View.GONE);
	        findViewById(R.id.show_menu).setVisibility(View.GONE);
        }

        ImageButton closeButton = (ImageButton) findViewById(R.id.close);
        if (closeButton != null) {
	        closeButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                finish();
	            }
	        });
        }

        initMultiSelectToolbar();
    }

    /**
     * Hands the cursor to the adapter, whose changeCursor updates queryCursor. If queryCursor is
     * still null afterwards, any open context menu is closed and refreshRunnable is posted for one
     * second later.
     */
    public void swapCursor(Cursor cursor) {
        if (adapter == null) return;

        adapter.setCursorSafely(cursor);
        if (queryCursor == null) {
            // nothing loaded yet, try again later
            closeContextMenu();
            resultsList.postDelayed(refreshRunnable, 1000L);
        }
    }

    /**
     * Layout-style changes read the extra under the orientation-specific key; -1 means the extra
     * is absent and that part is skipped. Each applied change redoes the row sizing and resets the
     * adapter. The black-and-white album art key clears the image cache first, and the swipe key
     * reloads the swipe preference before the rows are rebound.
     */
    @Override
    public void handlePreferenceChange(String key, Intent intent) {
    	super.handlePreferenceChange(key, intent);
    	if (key.equalsIgnoreCase("TagChanged")) {
    		adapter.notifyDataSetChanged();
    	} else if (key.equalsIgnoreCase("LayoutStyleChange")) {
    		int style = intent.getIntExtra(getLayoutStylePreferenceKey(), -1);
    		if (style >= 0) {
    			layoutStyle = style;
    			artworkLoader.setLayoutStyle(this, this, style);
    			applyBottomInset();
    			resetAdapter(resultsList, adapter, false);
    		}
    		int textSize = intent.getIntExtra("layout_textsize", -1);
    		if (textSize >= 0) {
    			layoutTextSize = textSize;
    			applyBottomInset();
    			resetAdapter(resultsList, adapter, true);
    		}
    	} else if (key.equalsIgnoreCase("browser_albumart_bw")) {
    		ImageLoader.clearMemoryCache();
    		resetAdapter(resultsList, adapter, true);
    	} else if (key.equalsIgnoreCase("browser_use_swipe_buttons")) {
    		adapter.loadSwipePreference();
    		resetAdapter(resultsList, adapter, true);
    	}
    }

    /**
     * Runs getCursor on a background thread and passes the result to swapCursor in onPostExecute
     * whatever the cancelled flag says. Each call gets its own callback object, so overlapping
     * requeries keep separate cursors.
     */
    public final void requeryAsync() {
    	BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback() {

            public Cursor c = null;

            @Override
            public boolean doInBackground() {
            	c = getCursor();
                return true;
            }

            @Override
            public void onPostExecute(boolean cancelled) {
            	swapCursor(c);
            }
        });
    }

    /**
     * Tap order: a pending list filter is cleared first and consumes the tap; in selection mode
     * the tap toggles the row's check; a repeat tap caught by isDoubleTap is dropped; otherwise
     * the row opens. The adapter disables header rows, so the list does not report taps on them.
     */
    public final void setupListView() {
    	resultsList = (ListView) findViewById(R.id.list);
    	resultsList.setTextFilterEnabled(true);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	if (clearListFilter()) return;

                    if (adapter != null && adapter.isSelectionMode()) {
                    	// multi-select mode
                    	adapter.toggleItem(position);
                    	return;
                    }

                    // double-tap detection
                    if (isDoubleTap(position)) return;

                    openItemMenuAt(position, id);
                }
        });

        super.setListView(resultsList, true);
    }

    /**
     * A tab's index becomes searchTab, so the tab order in the layout must be all, artists,
     * albums, album artists, composers, tracks. A click on the TabWidget requeries only when it
     * changes searchTab; then the list scrolls to the top while requeryAsync runs in the
     * background.
     */
    public final void setupSearchTabs() {
    	try {
	    	searchTab = 0;
	    	mSearchTabWidgetTab = (TabWidget) findViewById(R.id.search_tab_widget);
	        if (mSearchTabWidgetTab != null) {
	        	mSearchTabWidgetTab.setMeasureWithLargestChildEnabled(false);
	        	mSearchTabWidgetTab.setCurrentTab(searchTab);
		        for (int i = 0; i < mSearchTabWidgetTab.getChildCount(); i++) {
		        	View v = mSearchTabWidgetTab.getChildAt(i);
	        		v.setTag(Integer.valueOf(i));
	        		v.setOnClickListener(new View.OnClickListener() {
	        			@Override
	        			public void onClick(View v) {
	        	    		if (searchTab != (Integer) v.getTag()) {
	        	    			searchTab = (Integer) v.getTag();
	        	    	        mSearchTabWidgetTab.setCurrentTab(searchTab);
	        	    	        requeryAsync();
	        	    	        scrollToPosition(adapter, 0);
	        	    		}
	        			}
	        		});
		        }
	        }

	        mSearchTabWidget = (TabLayout) findViewById(R.id.search_tab_layout);
	        if (mSearchTabWidget != null) {
	            for (int i = 0; i < mSearchTabWidget.getTabCount(); i++) {
	                mSearchTabWidget.getTabAt(i).setTag(i);
	            }

    			mSearchTabWidget.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
    				@Override
    				public void onTabUnselected(TabLayout.Tab tab) {
    	    		}

    				@Override
    	    		public void onTabSelected(TabLayout.Tab tab) {
    	    			searchTab = (Integer) tab.getTag();
    	    			mSearchTabWidget.selectTab(mSearchTabWidget.getTabAt(searchTab));
    	    	        requeryAsync();
    	    	        scrollToPosition(adapter, 0);
    	    		}

    				@Override
    	    		public void onTabReselected(TabLayout.Tab tab) {
    	    		}
    			});
	        }
    	} catch (Exception ex) {
    	}
    }

    /**
     * An album artist with exactly one album opens its track screen directly; otherwise its albums
     * list opens.
     */
    public final void openAlbumArtistAlbums(String name, int numAlbums, int numTracks) {
    	if (numAlbums == 1) {
    		openAlbumTracksActivity("albumartist_id", R.id.albumartisttab, name, numAlbums, numTracks);
    	} else {
    		openAlbumsFor("albumartist_id", R.id.albumartisttab, name, numAlbums, numTracks);
    	}
    }

    /**
     * Same as openAlbumArtistAlbums, for composers.
     */
    public final void openComposerAlbums(String name, int numAlbums, int numTracks) {
    	if (numAlbums == 1) {
    		openAlbumTracksActivity("composer_id", R.id.composertab, name, numAlbums, numTracks);
    	} else {
    		openAlbumsFor("composer_id", R.id.composertab, name, numAlbums, numTracks);
    	}
    }

    /**
     * After the base class, unchecks all rows (redrawing and updating the count only if one was
     * checked), then leaves selection mode.
     */
    @Override
    public void exitMultiSelectMode() {
    	super.exitMultiSelectMode();
    	try {
    		if (adapter != null) {
    			adapter.selectAll(false, true);
    			adapter.setSelectionMode(false);
    		}
    	} catch (Exception ex) {
    	}
    }

    /**
     * Opens the albums screen filtered by key, whose extra holds the name rather than a numeric
     * id; a single album goes straight to its track screen.
     */
    public final void openAlbumsFor(String key, int tab, String name, int numAlbums, int numTracks) {
    	if (numAlbums == 1) {
    		openAlbumTracksActivity(key, tab, name, numAlbums, numTracks);
    	} else {
    		Intent intent = new Intent(Intent.ACTION_PICK);
    		intent.setClass(this, AlbumBrowserActivity.class);
    		intent.putExtra(key, name);
    		intent.putExtra("artist_name", name);
    		intent.putExtra("tabname", tab);
    		intent.putExtra("parent_type", 3);
    		startActivity(intent);
    		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    	}
    }

    /**
     * Opens the tapped row. queryCursor's position is saved first and restored at the end, even
     * after a swallowed exception, because detectSelectedLayoutType moves it and the column reads
     * below need it on the tapped row.
     */
    public final void openItemMenuAt(final int position, final long id) {
    	int savedPosition = queryCursor.getPosition();
    	try {
            int layoutType = detectSelectedLayoutType(position, id);

            if (layoutType == 0) {
                final int nCurrentNumAlbums = queryCursor.getInt(queryCursor.getColumnIndexOrThrow("number_of_albums"));
                final int nCurrentNumTracks = queryCursor.getInt(queryCursor.getColumnIndexOrThrow("number_of_tracks"));
                final String artist = queryCursor.getString(queryCursor.getColumnIndexOrThrow("artist"));
                // With more than one album, showSelectionChoice asks which screen to open (or uses
                // the choice stored under the preference key): 1 albums, 2 tracks grouped by
                // album, 3 one track list. An artist with one album goes straight to the grouped
                // tracks.
                if (nCurrentNumAlbums > 1) {
                    showSelectionChoice("show_when_selected_artist_v2", 0, new Activity_Base.ShowModeListener() {
						@Override
						public void onShowModeSelected(int result) {
							if (result == 1) {
	                            openArtistAlbumsByKey(id, artist, nCurrentNumAlbums, nCurrentNumTracks);
	                        } else if (result == 2) {
	                            openArtistAlbums(id, artist, nCurrentNumAlbums, nCurrentNumTracks);
	                        } else if (result == 3) {
	                            openArtistTracks(id, artist, nCurrentNumAlbums, nCurrentNumTracks);
	                        }
						}
					});
                } else {
                	openArtistAlbums(id, artist, nCurrentNumAlbums, nCurrentNumTracks);
                }
            } else if (layoutType == 1) {
                int nCurrentNumTracks = queryCursor.getInt(queryCursor.getColumnIndexOrThrow("numsongs"));
                String artist = queryCursor.getString(queryCursor.getColumnIndexOrThrow("artist"));
                String album = queryCursor.getString(queryCursor.getColumnIndexOrThrow("album"));
                openAlbumTracks(id, artist, album, nCurrentNumTracks);
            } else if (layoutType == 2 || layoutType == 3) {
                final int nCurrentNumAlbums = queryCursor.getInt(queryCursor.getColumnIndexOrThrow("number_of_albums"));
                final int nCurrentNumTracks = queryCursor.getInt(queryCursor.getColumnIndexOrThrow("number_of_tracks"));
                final String artist = queryCursor.getString(queryCursor.getColumnIndexOrThrow("artist"));

                if (layoutType == 2) {
	                if (nCurrentNumAlbums > 1) {
	                    showSelectionChoice("show_when_selected_artist_v2", 2, new Activity_Base.ShowModeListener() {
							@Override
							public void onShowModeSelected(int result) {
								if (result == 1) {
		                            openAlbumArtistAlbums(artist, nCurrentNumAlbums, nCurrentNumTracks);
		                        } else if (result == 2) {
		                            openAlbumArtistAlbumTracks(artist, nCurrentNumAlbums, nCurrentNumTracks);
		                        } else if (result == 3) {
		                            openAlbumArtistTrackList(artist, nCurrentNumAlbums, nCurrentNumTracks);
		                        }
							}
	                    });
	                } else {
	                	openAlbumArtistAlbumTracks(artist, nCurrentNumAlbums, nCurrentNumTracks);
	                }
                } else if (nCurrentNumAlbums > 1) {
                    showSelectionChoice("show_when_selected_artist_v2", 3, new Activity_Base.ShowModeListener() {
						@Override
						public void onShowModeSelected(int result) {
							if (result == 1) {
	                            openComposerAlbums(artist, nCurrentNumAlbums, nCurrentNumTracks);
	                        } else if (result == 2) {
	                            openComposerTracks(artist, nCurrentNumAlbums, nCurrentNumTracks);
	                        } else if (result == 3) {
	                            openComposerTrackList(artist, nCurrentNumAlbums, nCurrentNumTracks);
	                        }
						}
                    });
                } else {
                	openComposerTracks(artist, nCurrentNumAlbums, nCurrentNumTracks);
                }
            } else if (layoutType == 4) {
            	// Rebuilds checkedItems from the shown cursor to list every row; this resets any
            	// check marks.
            	adapter.loadItems(adapter.getCursor());
            	TrackListAdapter.ItemState[] items = adapter.checkedItems;
                ArrayList<Long> selectedIds = new ArrayList<>();
            	int playSelectedPos = -1;
            	int ridx = 0;
            	// Collects the ids of all track rows in list order and the tapped track's index
            	// among them. Example: rows [track header, id 7, id 9] and a tap on id 9 give ids
            	// [7, 9] and playSelectedPos 1; if the id is not found the position stays -1.
            	for (int i = 0; i < items.length; i++) {
            		TrackListAdapter.ItemState item = items[i];
            		if (item.layoutType == 4) {
                        selectedIds.add(Long.valueOf(item.id));
                		if (item.id == id) {
                			playSelectedPos = ridx;
                		}
                        ridx++;
            		}
            	}
            	showPlaylistPicker(ListUtils.toLongArray(selectedIds), playSelectedPos);
            }
    	} catch (Exception ex) {
    	}
    	queryCursor.moveToPosition(savedPosition);
    }

    /**
     * Album-artist tracks grouped by album; the name travels in the albumartist_id extra.
     */
    public final void openAlbumArtistAlbumTracks(String name, int numAlbums, int numTracks) {
    	openAlbumTracksActivity("albumartist_id", R.id.albumartisttab, name, numAlbums, numTracks);
    }

    /**
     * Album-artist tracks as one list, with the same extras.
     */
    public final void openAlbumArtistTrackList(String name, int numAlbums, int numTracks) {
    	openTrackListActivity("albumartist_id", R.id.albumartisttab, name, numAlbums, numTracks);
    }

    /**
     * Handles results of screens started from here. Request 4 comes from CreatePlaylistDialog: the
     * new playlist id is the last URI path segment, and the recorded row is added to it. 10
     * reports deletes, 12 finishes on cancel and otherwise queries again, and 1030 adds the
     * song_ids extra to the returned playlist. A non-numeric path segment makes Long.valueOf
     * throw, and that is swallowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	switch (requestCode) {
    	case 4: // new playlist created
    		if (resultCode == RESULT_OK) {
    			try {
    	            Uri uri = intent.getData();
    	            if (uri != null) {
    	                addItemsToPlaylist(selectedPosition, selectedId, Long.valueOf(uri.getLastPathSegment()), false);
    	            }
    			} catch (Exception ex) {
    			}
    		}
    		break;
        case 10: // delete
        	MediaActions.onDeleteResult(this, resultCode, true);
        	if (resultCode == RESULT_OK) {
		    	exitMultiSelectMode();
        		refreshCursor();
        	}
        	break;
        case 12:
			if (resultCode == RESULT_CANCELED) {
				finish();
			} else {
            	swapCursor(getCursor());
        	}
			break;
        case 1030:
        	if (resultCode == RESULT_OK) {
        		try {
        			Uri uri = intent.getData();
        			if (uri != null) {
        				long[] songIds = intent.getLongArrayExtra("song_ids");
        				if (songIds != null && songIds.length > 0) {
        					MediaActions.addToPlaylist(this, Long.valueOf(uri.getLastPathSegment()), songIds, false);
        				}
        			}
        		} catch (Exception ex) {
        		}
        	}
        	break;
        default:
        	break;
    	}
    }

    @Override
    public void onBackPressed() {
		// When releaseAlbumArt returns true, it has consumed the back press.
		if (releaseAlbumArt()) return;

        super.onBackPressed();
    }

    /**
     * Hides the keyboard and switches the query input. Landscape hides the action bar and shows
     * the in-layout field filled with mQueryString, which also fires mQueryTextWatcher once it is
     * attached. Portrait shows the action bar and copies the query into the SearchView without
     * submitting it.
     */
    @Override
    @TargetApi(14)
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);

    	try {
	        // hide the keyboard
	        mInputMethodManager.hideSoftInputFromWindow(mQueryEditText.getWindowToken(), 0);

	        ActionBar bar = actionBar;
	        if (bar != null) {
	            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        		bar.hide();
					findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
		        	mQueryEditText.setText(mQueryString);
	            } else {
	        		bar.show();
	            	findViewById(R.id.search_layout).setVisibility(View.GONE);
	            	findViewById(R.id.show_menu).setVisibility(View.GONE);
	                if (searchView != null) {
	                	searchView.setQuery(mQueryString, false);
	                }
	            }
	        }
    	} catch (Exception ex) {
    	}
    }

    /**
     * Handles items added for playlists and sharing. 3 adds the recorded row to the playlist id in
     * the item's intent (0 if absent); 4 opens CreatePlaylistDialog, whose result arrives in
     * onActivityResult case 4. 20 to 23 share the recorded track as text, album art, audio file,
     * or art with audio. Unknown ids return false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	if (super.onContextItemSelected(item)) {
    		return true;
    	}

        switch (item.getItemId()) {
            case 3: // existing playlist chosen
            	addItemsToPlaylist(selectedPosition, selectedId, item.getIntent().getLongExtra("playlist", 0L), false);
                break;

            case 4: // new playlist
            	Intent intent = new Intent();
            	intent.setClass(this, CreatePlaylistDialog.class);
            	startActivityForResult(intent, 4);
            	break;

            case 20: {
        		String[] texts = MediaActions.decodeNames(this, trackTitle, artistName, characterSet);
        		MediaActions.shareText(this, texts[0], texts[1]);
                break;
            }

            case 21: {
        		String[] texts = MediaActions.decodeNames(this, trackTitle, artistName, characterSet);
        		String path = MediaActions.getTrackPath(this, selectedId);
        		new PlaylistTask(this, false, texts[0], texts[1], selectedId, -1L, path).execute(new Void[0]);
                break;
            }

            case 22: {
        		String[] texts = MediaActions.decodeNames(this, trackTitle, artistName, characterSet);
        		String path = MediaActions.getTrackPath(this, selectedId);
                MediaActions.shareAudioFile(this, texts[0], texts[1], path, true);
                break;
            }

            case 23: {
        		String[] texts = MediaActions.decodeNames(this, trackTitle, artistName, characterSet);
        		String path = MediaActions.getTrackPath(this, selectedId);
        		new PlaylistTask(this, true, texts[0], texts[1], selectedId, -1L, path).execute(new Void[0]);
                break;
            }

            default:
            	return false;
        }
        return true;
    }

    /**
     * Layout values are read before setContentView because applyDisplayMode and AlbumArtCache take
     * layoutStyle. The query field is found before the tabs and list are set up, but its listeners
     * and the adapter are only created in onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	playbackController = MediaActions.bindToService(this, this);
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		if (savedInstanceState != null) {
			// A restored query keeps onServiceConnected from replacing it with the launch intent's
			// query.
			mQueryString = savedInstanceState.getString("query");
		}
		// Preferences hold these numbers as strings; a non-numeric value makes Integer.valueOf
		// throw.
		this.layoutStyle = Integer.valueOf(prefs.getString(getLayoutStylePreferenceKey(), "1"));
		this.layoutTextSize = Integer.valueOf(prefs.getString("layout_textsize", "0"));
    	applyDisplayMode(Integer.valueOf(prefs.getString("layout_theme_preferences", "0")), layoutStyle);
		artworkLoader = new AlbumArtCache(this, this, layoutStyle);

    	IntentFilter f = new IntentFilter();
    	f.addAction("com.selneria.jetaudioplut.metachanged");
    	f.addAction("com.selneria.jetaudioplut.queuechanged");
    	f.addAction("com.selneria.jetaudioplut.playstatechanged");
    	Logger.registerReceiver(this, metaChangedReceiver, f);

    	setContentView(R.layout.query_activity);

    	mQueryEditText = (AutoCompleteTextView) findViewById(R.id.query);

    	setupSearchTabs();
    	setupListView();

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        setupLayout(true, 1);
        setupViews();
        setTitleFromResource(R.string.search_title);
        applyPreferences();

        registerDownloadReceiver();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);

    	// When contextActionsEnabled is set, this method adds nothing after the base class has
    	// run.
    	if (contextActionsEnabled) return;

        try {
        	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        	String[] names = createContextMenuItems(menu, view.getId(), info.position, info.id);
        	if (names != null) {
        		// The header joins the main and secondary names, for example an album and its
        		// artist.
        		menu.setHeaderTitle(TextHelper.joinWithSlash(names[0], names[1]));
		        populateOptionsMenu(menu);
        	}
        } catch (Exception ex) {
        }
    }

    /**
     * Adds the multi-select item (id 32) only when there is no action bar. The search item is
     * expanded and given the saved query before the listener is set, so restoring the text does
     * not filter again, and clearFocus keeps the keyboard down. Collapsing the search item
     * finishes the activity.
     */
    @Override
    @TargetApi(14)
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);

    	if (!isActionBarReady()) {
	    	menu.add(0, 32, 0, R.string.multi_select).setIcon(getTabDrawable(R.drawable.ic_menu_multi_select));
    	}

    	addMenuItems(menu, false);

		if (searchItem != null) {
			searchItem.expandActionView();
			if (searchView != null) {
	        	searchView.setQuery(mQueryString, false);
	        	searchView.clearFocus();

				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextChange(String queryString) {
						// Changes are acted on only while lifecycleState is 3; otherwise they are
						// reported as handled and the filter does not run.
						if (lifecycleState != 3) return true;
						adapter.getFilter().filter(queryString);
						mQueryString = queryString;
				        try {
				        	titleText.setText(String.format(getString(R.string.status_search_result), mQueryString));
				        } catch (Exception ex) {
				        }
						return false;
					}

					@Override
					public boolean onQueryTextSubmit(String query) {
						return false;
					}
				});
				searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionCollapse(MenuItem menuItem) {
						finish();
						return true;
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem menuItem) {
						return true;
					}
				});
			}
		}
        return true;
    }

    /**
     * Teardown order: the retry is cancelled and the receiver removed first, then the cursor is
     * detached, which sets queryCursor to null through changeCursor, before the list loses its
     * adapter. Artwork loading is cancelled after the base teardown.
     */
    @Override
    public void onDestroy() {
        if (resultsList != null) {
        	resultsList.removeCallbacks(refreshRunnable);
        }

        Logger.unregisterReceiver(this, metaChangedReceiver);

        if (adapter != null) adapter.changeCursor(null);
        if (resultsList != null && resultsList.getAdapter() != null) {
        	resultsList.setAdapter(null);
        }
        // The adapter is cleared before exitMultiSelectMode, so that call skips the adapter part.
        adapter = null;
        playbackService = null;
        exitMultiSelectMode();

        super.onDestroy();

        this.artworkLoader.cancelLoading();

        if (mQueryEditText != null) {
	        mQueryEditText.removeTextChangedListener(mQueryTextWatcher);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so the query survives recreation of the activity.
        outState.putString("query", mQueryString);
    }

    /**
     * Runs once the playback service is bound. A VIEW intent for a media track, album or artist
     * URI is handled directly, and the activity finishes. Otherwise, when no query was restored,
     * the query comes from the launch intent. The field is then filled and its listeners attached,
     * and the adapter is created and filled by a background query.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    	super.onServiceConnected(name, service);

        Intent intent = getIntent();
        String action = intent != null ? intent.getAction() : null;

        if (Intent.ACTION_VIEW.equals(action)) {
        	Uri data = intent.getData();
        	String strData = data.toString();
        	// The last path segment is the numeric id; a parse failure is swallowed and the
        	// activity still finishes.
        	if (strData.startsWith("content://media/external/audio/media/")) {
        		try {
		        	MediaActions.playTracks(this, new long[] { Long.valueOf(data.getLastPathSegment()) }, -1, false);
        		} catch (Exception e) { }
	            finish();
            	return;
        	}
        	if (strData.startsWith("content://media/external/audio/albums/")) {
        		try {
        			openAlbumTracks(Long.valueOf(data.getLastPathSegment()), null, null, 0);
        		} catch (Exception e) { }
        		finish();
        		return;
        	}
        	if (strData.startsWith("content://media/external/audio/artists/")) {
        		try {
        			openArtistAlbumsByKey(Long.valueOf(data.getLastPathSegment()), null, 0, 0);
        		} catch (Exception e) { }
        		finish();
        		return;
        	}
        }

    	// For a media search, focus narrows the query. An audio type with a title uses the title;
    	// a track entry uses "title / artist"; an album entry uses "album / artist", so album "A"
    	// with artist "B" gives "A / B"; an artist entry uses the artist. Missing extras keep the
    	// plain search query.
    	if (TextUtils.isEmpty(mQueryString)) {
	    	mQueryString = intent.getStringExtra(SearchManager.QUERY);
	        if (MediaStore.INTENT_ACTION_MEDIA_SEARCH.equals(action)) {
	            String focus = intent.getStringExtra(MediaStore.EXTRA_MEDIA_FOCUS);
	            String artist = intent.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST);
	            String album = intent.getStringExtra(MediaStore.EXTRA_MEDIA_ALBUM);
	            String title = intent.getStringExtra(MediaStore.EXTRA_MEDIA_TITLE);
	            if (focus != null) {
	                if (focus.startsWith("audio/") && title != null) {
	                	mQueryString = title;
	                }
	                else if (focus.equals(MediaStore.Audio.Media.ENTRY_CONTENT_TYPE)) {
	                    if (title != null) {
	                    	mQueryString = title;
	                        if (artist != null) {
	                        	mQueryString += " / " + artist;
	                        }
	                    }
	                }
	                else if (focus.equals(MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
	                    if (album != null) {
	                    	mQueryString = album;
	                        if (artist != null) {
	                        	mQueryString += " / " + artist;
	                        }
	                    }
	                }
	                else if (focus.equals(MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
	                    if (artist != null) {
	                    	mQueryString = artist;
	                    }
	                }
	            }
	        }
    	}

        try {
	        // populate search text field on launch
	    	titleText.setText(String.format(getString(R.string.status_search_result), mQueryString));
	        // The text is set before the watcher is attached, so filling the field does not start
	        // a filter run.
	        mQueryEditText.setText(mQueryString);

	        // move cursor to end of query string
	        mQueryEditText.setSelection(mQueryEditText.getText().length());

	        // listen for changes to the query text
	        mQueryEditText.addTextChangedListener(mQueryTextWatcher);
        } catch (Exception ex) {
        }

        mQueryEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Action 0 is KeyEvent.ACTION_DOWN. Enter with text only hides the keyboard, since
                // filtering already follows each edit, and Enter on an empty field shakes it; both
                // consume the key.
                if (keyCode == KeyEvent.KEYCODE_ENTER && mQueryEditText.getText().length() >= 1 && keyEvent.getAction() == 0) {
                    // hide the keyboard
                    mInputMethodManager.hideSoftInputFromWindow(mQueryEditText.getWindowToken(), 0);
                    return true;
                }
                else if (keyCode == KeyEvent.KEYCODE_ENTER && mQueryEditText.getText().length() == 0) {
                    // shake the empty query field
                    Animation animation = AnimationUtils.loadAnimation(QueryBrowserActivity.this, R.anim.shake);
                    findViewById(R.id.query).startAnimation(animation);
                    return true;
                }
                return false;
            }
        });

        // The adapter starts without a cursor; applyBottomInset only sizes rows once it exists,
        // and requeryAsync supplies the first result.
        adapter = new TrackListAdapter(QueryBrowserActivity.this, R.layout.track_list_item_grid, null);
        applyBottomInset();
        resultsList.setAdapter(adapter);
        requeryAsync();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
    	Logger.log("QueryBrowser : onStop");
        super.onStop();
        // Multi-select is left whenever the activity stops, so on return the list shows no checks.
        exitMultiSelectMode();
    }

    /**
     * Composer tracks grouped by album; the name travels in the composer_id extra.
     */
    public final void openComposerTracks(String name, int numAlbums, int numTracks) {
    	openAlbumTracksActivity("composer_id", R.id.composertab, name, numAlbums, numTracks);
    }

    /**
     * Composer tracks as one list, with the same extras.
     */
    public final void openComposerTrackList(String name, int numAlbums, int numTracks) {
    	openTrackListActivity("composer_id", R.id.composertab, name, numAlbums, numTracks);
    }

    /**
     * Opens an album-tracks screen where key carries the name of the album artist or composer,
     * also sent as artist_name; parent_type 3 is also sent to the other browser screens opened
     * here.
     */
    public final void openAlbumTracksActivity(String key, int tab, String name, int numAlbums, int numTracks) {
    	Intent intent = new Intent(Intent.ACTION_PICK);
    	intent.setClass(this, AlbumTracksBrowserActivity.class);
    	intent.putExtra(key, name);
    	intent.putExtra("artist_name", name);
    	intent.putExtra("tabname", tab);
    	intent.putExtra("num_albums", numAlbums);
    	intent.putExtra("num_tracks", numTracks);
    	intent.putExtra("parent_type", 3);
    	startActivity(intent);
    	overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    /** An artist's albums (choice 1 of the artist row). */
    public final void openArtistAlbumsByKey(long artistId, String artist, int numAlbums, int numTracks) {
    	openArtistScreen(AlbumBrowserActivity.class, artistId, artist, numAlbums, numTracks);
    }

    /** An artist's tracks grouped by album (choice 2, and the row of an artist with one album). */
    public final void openArtistAlbums(long artistId, String artist, int numAlbums, int numTracks) {
    	openArtistScreen(AlbumTracksBrowserActivity.class, artistId, artist, numAlbums, numTracks);
    }

    /** An artist's tracks as one list (choice 3). */
    public final void openArtistTracks(long artistId, String artist, int numAlbums, int numTracks) {
    	openArtistScreen(TrackBrowserActivity.class, artistId, artist, numAlbums, numTracks);
    }

    /** The screens read the artist id as a string, as openAlbumTracksActivity's extras otherwise. */
    public final void openArtistScreen(Class<?> screen, long artistId, String artist, int numAlbums, int numTracks) {
    	Intent intent = new Intent(Intent.ACTION_PICK);
    	intent.setClass(this, screen);
    	intent.putExtra("artist_id", String.valueOf(artistId));
    	intent.putExtra("artist_name", artist);
    	intent.putExtra("tabname", R.id.artisttab);
    	intent.putExtra("num_albums", numAlbums);
    	intent.putExtra("num_tracks", numTracks);
    	intent.putExtra("parent_type", 3);
    	startActivity(intent);
    	overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    /** An album's tracks; artist and album name may be null (opened from a media URI). */
    public final void openAlbumTracks(long albumId, String artist, String album, int numTracks) {
    	Intent intent = new Intent(Intent.ACTION_PICK);
    	intent.setClass(this, AlbumTracksBrowserActivity.class);
    	intent.putExtra("album_id", String.valueOf(albumId));
    	intent.putExtra("artist_name", artist);
    	intent.putExtra("album_name", album);
    	intent.putExtra("tabname", R.id.albumtab);
    	intent.putExtra("num_tracks", numTracks);
    	intent.putExtra("parent_type", 3);
    	startActivity(intent);
    	overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    /**
     * Same extras as openAlbumTracksActivity, opening a single track list instead.
     */
    public final void openTrackListActivity(String key, int tab, String name, int numAlbums, int numTracks) {
    	Intent intent = new Intent(Intent.ACTION_PICK);
    	intent.setClass(this, TrackBrowserActivity.class);
    	intent.putExtra(key, name);
    	intent.putExtra("artist_name", name);
    	intent.putExtra("tabname", tab);
    	intent.putExtra("num_albums", numAlbums);
    	intent.putExtra("num_tracks", numTracks);
    	intent.putExtra("parent_type", 3);
    	startActivity(intent);
    	overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    /**
     * Loaded tracks are shuffled in place when asked, then either played from the start of the
     * list (-1) with keepCurrent passed through, or enqueued with mode 1, the mode playSelection
     * uses when not playing.
     */
    public final void playSelectedItems(final boolean keepCurrent, final boolean shuffle, final boolean play) {
    	forEachSelectedSong(new ResultCallback() {
    		@Override
    		public void onResult(ArrayList<MediaItem> items) {
    			try {
    				if (shuffle) {
    					Collections.shuffle(items);
    				}
    				if (play) {
    					MediaActions.playTracks(QueryBrowserActivity.this, items, -1, keepCurrent);
    				} else {
    					MediaActions.enqueueTracks(QueryBrowserActivity.this, items, 1);
    				}
    			} catch (Exception ex) {
    			}
    		}
    	});
    }

    /**
     * Group rows play or enqueue all their tracks, shuffled on request; a track row plays by
     * itself from index 0, and shuffle does not affect it. Negative positions do nothing.
     */
    public final void playSelection(int position, long id, boolean shuffle, boolean play) {
    	if (position < 0) {
    		return;
    	}
    	int layoutType = detectSelectedLayoutType(position, id);
    	if (layoutType == 0 || layoutType == 1 || layoutType == 2 || layoutType == 3) {
    		ArrayList<MediaItem> items;
    		if (layoutType == 0) {
    			items = MediaActions.getArtistTracks(this, id);
    		} else if (layoutType == 1) {
    			items = MediaActions.getAlbumTracks(this, id, null);
    		} else {
    			items = queryCursor.getTracksAt(position);
    		}
    		if (shuffle) {
    			Collections.shuffle(items);
    		}
    		if (play) {
    			MediaActions.playTracks(this, items, -1, false);
    		} else {
    			MediaActions.enqueueTracks(this, items, 1);
    		}
    	} else if (layoutType == 4) {
    		ArrayList<MediaItem> items = new ArrayList<>();
    		items.add(new MediaItem(id));
    		if (play) {
    			MediaActions.playTracks(this, items, 0, false);
    		} else {
    			MediaActions.enqueueTracks(this, items, 1);
    		}
    	}
    }

    /**
     * Maps multi-select toolbar ids to actions and returns true for each of them; other ids go to
     * the base class.
     */
    @Override
    public boolean performAction(int id) {
    	boolean handled = true;
    	switch (id) {
    		case R.id.idMultiSelect2_addToNowPlaying:
    		case R.id.idMultiSelect2_addToPlaylist:
    		case R.id.idMultiSelect2_playNext:
    			addSelectedToQueue(id, false);
    			break;
    		case R.id.idMultiSelect2_delete:
    		case R.id.idMultiSelect2_editTag:
    			deleteSelectedItems(id);
    			break;
    		case R.id.idMultiSelect2_play:
    			playTracks(false, false);
            	break;
    		case R.id.idMultiSelect2_selectAll:
    			if (isAllSelected()) {
    				adapter.selectAll(true, true);
    			} else {
    				adapter.selectAll(false, true);
    			}
    			break;
    		case R.id.idMultiSelect2_share:
    			forEachSelectedSong(new ResultCallback() {
    				@Override
    				public void onResult(ArrayList<MediaItem> items) {
    					try {
    						MediaActions.shareTracks(QueryBrowserActivity.this, null, items);
    					} catch (Exception ex) {
    					}
    				}
    			});
    			break;
    		case R.id.idMultiSelect2_shuffle:
    			playTracks(false, true);
            	break;
    		default:
    			handled = super.performAction(id);
    			break;
    	}
    	return handled;
    }

    /**
     * Records the row and reads its names, leaving queryCursor on that row. All three names start
     * as "", and the reads stop at the first missing column, so a row without an "album" column
     * keeps albumName and trackTitle empty even if it has a title.
     */
    public final void setPositionAndName(int position, long id) {
    	selectedPosition = position;
    	selectedId = id;
    	queryCursor.moveToPosition(position);
    	artistName = "";
    	albumName = "";
    	trackTitle = "";
    	try {
    		artistName = queryCursor.getString(queryCursor.getColumnIndexOrThrow("artist"));
    		albumName = queryCursor.getString(queryCursor.getColumnIndexOrThrow("album"));
    		trackTitle = queryCursor.getString(queryCursor.getColumnIndexOrThrow("title"));
    	} catch (Exception ex) {
    	}
    }

    @Override
    public void showWebServerStatus(Intent intent, int requestCode) {
    	super.showWebServerStatus(intent, requestCode);
    }

    /**
     * Queries synchronously, then forces the rows to redraw.
     */
    public final void refreshCursor() {
    	swapCursor(getCursor());
    	adapter.notifyDataSetChanged();
    }

    /**
     * Only turns fast scroll on; when the flag is off, canFastScroll keeps its current value.
     */
    public final void applyPreferences() {
    	if (FeatureFlags.useFastScroll()) {
    		canFastScroll = true;
    	}
    }

    /**
     * Clears the subtitle when the result has no rows; a null cursor leaves it as it is.
     */
    public final void updateEmptyText(Cursor cursor) {
    	if (cursor != null) {
    		if (cursor.getCount() > 0) {
    			cursor.getCount();
    		} else {
    			subtitleText.setText("");
    		}
    	}
    }

    /**
     * Mode 3 adds to now playing and mode 2 plays next, the same modes the context menu passes to
     * openItemMenu; the playlist dialog opens only when tracks were loaded.
     */
    public final void addSelectedToQueue(final int menuId, final boolean casted) {
    	forEachSelectedSong(new ResultCallback() {
    		@Override
    		public void onResult(ArrayList<MediaItem> items) {
    			try {
    				switch (menuId) {
    					case R.id.idMultiSelect2_addToNowPlaying:
    						MediaActions.enqueueTracks(QueryBrowserActivity.this, items, 3);
    						break;
    					case R.id.idMultiSelect2_addToPlaylist:
    						if (!ListUtils.isEmpty(items)) {
    							new AddToPlaylistDialog(QueryBrowserActivity.this, items, null, null, casted).show();
    						}
    						break;
    					case R.id.idMultiSelect2_playNext:
    						MediaActions.enqueueTracks(QueryBrowserActivity.this, items, 2);
    						break;
    					default:
    						break;
    				}
    			} catch (Exception ex) {
    			}
    		}
    	});
    }

	/**
	 * Binds the merged search cursor to list rows. Header rows and item rows use separate view
	 * types, and checkedItems holds one entry per cursor row for multi-select. A swipe button
	 * records its menu id, and the action runs through QueryBrowserActivity.onItemSelected once
	 * the row has closed.
	 */
	public static class TrackListAdapter extends BaseCursorAdapter {

		/**
		 * Only idColumn comes from the cursor; the others are positions in the artist, album and
		 * track projections, and bindView reads them by position from whichever section the row
		 * comes from.
		 */
		public int idColumn;
		public int artistColumn;
		public int numberOfAlbumsColumn;
		public int numberOfTracksColumn;
		public int albumColumn;
		public int albumArtistColumn;
		public int numSongsColumn;
		public int yearColumn;
		public int titleColumn;
		public int trackArtistColumn;
		public int trackAlbumColumn;
		/**
		 * Last filter text that led to a query; a repeat returns the current cursor instead of
		 * querying again.
		 */
		public String mConstraint = null;
		public boolean selectionMode = false;
		public boolean swipeEnabled = true;
		/**
		 * One entry per cursor row, in cursor order; null until loaded or after a failed load.
		 */
		public ItemState[] checkedItems = null;
		// menu id of the swipe button pressed last
		public int pendingMenuId = -1;
		/**
		 * Row of the swipe button pressed last.
		 */
		public ItemTag currentTag = null;
		public final Context context;
		public QueryBrowserActivity activity;
		public AsyncQueryHandler queryHandler;
		public LayoutInflater inflater;
		public final String unknownAlbumName;
		public final String unknownArtistName;

		/**
		 * Created with a null cursor from onServiceConnected, so the column indices stay 0 until
		 * changeCursor caches them.
		 */
		public TrackListAdapter(QueryBrowserActivity currentactivity, int layout, Cursor cursor) {
			super(currentactivity, layout, cursor);
			context = currentactivity;
			activity = currentactivity;
			queryHandler = new QueryHandler(currentactivity.getContentResolver());
			inflater = LayoutInflater.from(currentactivity);
			unknownAlbumName = currentactivity.getString(R.string.unknown_album_name);
			unknownArtistName = currentactivity.getString(R.string.unknown_artist_name);
			cacheColumnIndices(cursor);
			loadSwipePreference();
		}

		public void setCursorSafely(Cursor cursor) {
			try {
				changeCursor(cursor);
			} catch (Exception ex) {
			}
		}

		/**
		 * Records the button's row and menu id; getTagOf closes the swipe layout, and the onClose
		 * listener set in bindSwipeButtons then runs the action.
		 */
		public final void rememberSelected(View view, ViewHolder holder, int menuId) {
			try {
				currentTag = getTagOf(holder);
				pendingMenuId = menuId;
			} catch (Exception ex) {
			}
		}

		/**
		 * bindView stores the row tag on the swipe layout under the R.id.swipe_play key.
		 */
		public final ItemTag getTagOf(ViewHolder holder) {
			ItemTag tag = (ItemTag) holder.swipeLayout.getTag(R.id.swipe_play);
			holder.swipeLayout.close();
			return tag;
		}

		/**
		 * Positions of the checked rows, in order; null when no items are loaded, an empty array
		 * when none is checked.
		 */
		public int[] getCheckedPositions() {
			try {
				if (checkedItems != null && checkedItems.length != 0) {
					List<Integer> checkedPos = new ArrayList<>();
					for (int i = 0; i < checkedItems.length; i++) {
						if (checkedItems[i].checked) {
							checkedPos.add(Integer.valueOf(i));
						}
					}
					int[] ret = new int[checkedPos.size()];
					for (int i = 0; i < checkedPos.size(); i++) {
						ret[i] = checkedPos.get(i);
					}
					return ret;
				}
			} catch (Exception ex) {
			}
			return null;
		}

		/**
		 * A null cursor keeps the previous indices.
		 */
		public final void cacheColumnIndices(Cursor cursor) {
			if (cursor != null) {
				idColumn = cursor.getColumnIndex("_id");
				artistColumn = ArtistBrowserActivity.indexOfArtistColumn("artist");
				numberOfAlbumsColumn = ArtistBrowserActivity.indexOfArtistColumn("number_of_albums");
				numberOfTracksColumn = ArtistBrowserActivity.indexOfArtistColumn("number_of_tracks");
				albumColumn = AlbumBrowserActivity.indexOfProjectionColumn("album");
				albumArtistColumn = AlbumBrowserActivity.indexOfProjectionColumn("artist");
				numSongsColumn = AlbumBrowserActivity.indexOfProjectionColumn("numsongs");
				yearColumn = AlbumBrowserActivity.indexOfProjectionColumn("minyear");
				titleColumn = QueryBrowserActivity.indexOfSearchColumn("title");
				trackArtistColumn = QueryBrowserActivity.indexOfSearchColumn("artist");
				trackAlbumColumn = QueryBrowserActivity.indexOfSearchColumn("album");
			}
		}

		public int countCheckedItems() {
			try {
				if (checkedItems != null && checkedItems.length != 0) {
					int count = 0;
					for (int i = 0; i < checkedItems.length; i++) {
						if (checkedItems[i].checked) {
							count++;
						}
					}
					return count;
				}
			} catch (Exception ex) {
			}
			return 0;
		}

		/**
		 * Counts checked rows whose layoutType is not 4, which means checked headers are counted
		 * too. The result is passed to LoadQueryTask as its count.
		 */
		public int countCheckedNonHeaders() {
			try {
				if (checkedItems != null && checkedItems.length != 0) {
					int count = 0;
					for (int i = 0; i < checkedItems.length; i++) {
						ItemState item = checkedItems[i];
						if (item.checked && item.layoutType != 4) {
							count++;
						}
					}
					return count;
				}
			} catch (Exception ex) {
			}
			return 0;
		}

		/**
		 * Counts every row, headers included, since checkedItems covers the whole cursor.
		 */
		public int getItemCount() {
			if (checkedItems != null) {
				return checkedItems.length;
			}
			return 0;
		}

		public boolean isSelectionMode() {
			return selectionMode;
		}

		/**
		 * Wires the swipe buttons once per new view. holder.swipeLayout is set even when it is
		 * null; with swipe off, the layout is disabled and the button fields stay null, which is
		 * why bindView checks swipeEnabled before using them. The rename button is hidden in this
		 * list.
		 */
		public final void bindSwipeButtons(View view, final ViewHolder holder) {
			try {
				SwipeLayout layout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
				holder.swipeLayout = layout;
				if (layout == null) {
					return;
				}
				if (!swipeEnabled) {
					layout.setSwipeEnabled(false);
					return;
				}
				View rightView = layout.findViewById(R.id.swipe_button_right_layout);
				holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, rightView);
				View leftView = holder.swipeLayout.findViewById(R.id.swipe_button_left_layout);
				holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, leftView);
				holder.playNextButton = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_play_next);
				holder.addToNowPlayingButton = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_add_to_now_playing);
				holder.playButton = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_play);
				holder.shuffleButton = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_shuffle);
				View swipe_rename = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_rename);
				if (swipe_rename != null) {
					swipe_rename.setVisibility(View.GONE);
				}
				holder.addToPlaylistButton = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_add_to_playlist);
				holder.favoritesButton = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_add_to_favorites);
				holder.deleteButton = (ImageButton) holder.swipeLayout.findViewById(R.id.swipe_delete);
				holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
					@Override
					public void onStartOpen(SwipeLayout swipeLayout) {
						// The favorites icon is set as the row starts opening, so it shows the
						// favorite state at that moment rather than at bind time.
						try {
							if (holder.favoritesButton.getVisibility() == View.VISIBLE) {
								ItemTag tag = (ItemTag) holder.swipeLayout.getTag(R.id.swipe_play);
								if (JMediaContentProvider.isFavorite(context, new MediaItem(tag.id))) {
									holder.favoritesButton.setImageResource(R.drawable.swipe_btn_remove_from_favorites);
								} else {
									holder.favoritesButton.setImageResource(R.drawable.swipe_btn_add_to_favorites);
								}
							}
						} catch (Exception ex) {
						}
					}

					@Override
					public void onHandRelease(SwipeLayout swipeLayout, float xvel, float yvel) {
					}

					@Override
					public void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset) {
					}

					@Override
					public void onStartClose(SwipeLayout swipeLayout) {
					}

					@Override
					public void onClose(SwipeLayout swipeLayout) {
						// The action is posted instead of run here, so it starts after this close
						// callback returns; the pending id and tag are cleared whether or not an
						// action was posted.
						try {
							// run the action of the pressed button once the item is closed
							if (pendingMenuId >= 0) {
								final ItemTag tag = currentTag;
								final int menuId = pendingMenuId;
								if (tag != null && tag.position >= 0) {
									activity.postToView(new Runnable() {
										@Override
										public void run() {
											try {
				                            	activity.onItemSelected(menuId, tag.position, tag.id);
											} catch (Exception ex) {
											}
										}
									});
								}
							}
							pendingMenuId = -1;
							currentTag = null;
						} catch (Exception ex) {
						}
					}

					@Override
					public void onOpen(SwipeLayout swipeLayout) {
					}
				});
				holder.playNextButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Menu ids match the context menu: 58 play next, 28 add to now playing, 5
						// play, 60 shuffle, 1 add to playlist, 82 favorites, 10 delete.
						rememberSelected(v, holder, 58);
					}
				});
				holder.addToNowPlayingButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rememberSelected(v, holder, 28);
					}
				});
				holder.playButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rememberSelected(v, holder, 5);
					}
				});
				holder.shuffleButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rememberSelected(v, holder, 60);
					}
				});
				holder.addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							rememberSelected(v, holder, 1);
						} catch (Exception ex) {
						}
					}
				});
				holder.favoritesButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rememberSelected(v, holder, 82);
					}
				});
				holder.deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rememberSelected(v, holder, 10);
					}
				});
			} catch (Exception ex) {
			}
		}

		public void clearItems() {
			checkedItems = null;
		}

		// selectAll 호출하면 전체 상태 확인하고 전부 상태가 안 맞으면 전부 바꿔줌
		public void selectAll(boolean check, boolean isSelectAll) {
			// With isSelectAll false, states change without a redraw or count update. Example: all
			// rows already unchecked and check false leave changed false, so nothing is notified.
			try {
				if (checkedItems != null) {
					boolean changed = false;
					for (int i = 0; i < checkedItems.length; i++) {
						ItemState item = checkedItems[i];
						if (item.checked != check) {
							changed = true;
						}
						item.checked = check;
					}
					if (changed && isSelectAll) {
						notifyDataSetChanged();
						activity.updateSelectionCount(countCheckedItems(), getItemCount());
					}
				}
			} catch (Exception ex) {
			}
		}

		/**
		 * Only a real change redraws; entering loads checkedItems if they are absent, and leaving
		 * keeps them.
		 */
		public void setSelectionMode(boolean selectionMode) {
			if (this.selectionMode != selectionMode) {
				this.selectionMode = selectionMode;
				if (selectionMode) {
					ensureItemsLoaded();
				}
				notifyDataSetChanged();
			}
		}

		/**
		 * position is the list position, which is also the cursor row index; an out-of-range index
		 * throws and is swallowed.
		 */
		public void toggleItem(int position) {
			try {
				if (checkedItems != null) {
					ItemState item = checkedItems[position];
					item.checked = !item.checked;
					notifyDataSetChanged();
					activity.updateSelectionCount(countCheckedItems(), getItemCount());
				}
			} catch (Exception ex) {
			}
		}

		public void ensureItemsLoaded() {
			if (checkedItems != null)
				return;
			loadItems(getCursor());
		}

		/**
		 * Walks the cursor to read each row's id and type, then restores its position. A null or
		 * empty cursor leaves checkedItems null, and any failure during the walk sets it back to
		 * null. Every entry starts unchecked.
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
			checkedItems = new ItemState[count];
			int idIndex = -1;
			try {
				try {
					idIndex = cursor.getColumnIndexOrThrow("_id");
				} catch (IllegalArgumentException ex) {
				}
				if (idIndex >= 0) {
					int position = cursor.getPosition();
					cursor.moveToFirst();
					for (int i = 0; i < count; i++) {
						checkedItems[i] = new ItemState();
						checkedItems[i].id = cursor.getLong(idIndex);
						ItemState item = checkedItems[i];
						item.layoutType = QueryBrowserActivity.detectLayoutType(cursor, i, item.id);
						cursor.moveToNext();
					}
					cursor.moveToPosition(position);
				}
			} catch (Exception ex) {
				checkedItems = null;
			}
		}

		public void loadSwipePreference() {
			try {
				// Swipe buttons are on by default. They are forced off when
				// PermissionUtils.hasStoragePermission rejects them, whatever the preference says.
				swipeEnabled = activity.prefs.getBoolean("browser_use_swipe_buttons", true);
				if (!PermissionUtils.hasStoragePermission(activity)) {
					swipeEnabled = false;
				}
			} catch (Exception ex) {
			}
		}

		/**
		 * Called with each new result. For a finishing activity the incoming cursor is closed and
		 * none is shown. queryCursor, the column indices and the section counts change only when
		 * the cursor differs from queryCursor, and applyCursor runs before super.changeCursor, so
		 * the header counts are in place when the rows are bound.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			try {
				// Make sure the activity is still there.
				if (activity.isFinishing() && cursor != null) {
					cursor.close();
					cursor = null;
				}

				if (cursor != activity.queryCursor) {
					activity.queryCursor = (MergedCursor) cursor;
					cacheColumnIndices(cursor);
					activity.applyCursor(cursor);
				}
				super.changeCursor(cursor);
			} catch (Exception ex) {
			}
		}

		@Override
		public int getSwipeLayoutResourceId(int position) {
			return R.id.swipe_layout;
		}

		@Override
		public int getItemViewType(int position) {
			// section header rows have ids below -1000000
			if (getItemId(position) < -1000000L) {
				return 0;
			}
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Header rows are disabled, so the list treats them as not clickable.
		 */
		@Override
		public boolean isEnabled(int position) {
			return getItemId(position) >= -1000000L;
		}

		/**
		 * Runs on the filter's worker thread. An empty constraint becomes "". If it equals the
		 * last filter, the current cursor is returned without querying; otherwise queryAll runs
		 * with the activity's current searchTab, and mConstraint is updated only after it returns.
		 * Errors give null.
		 */
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			try {
				String filter = "";
				if (!TextUtils.isEmpty(constraint)) {
					filter = constraint.toString();
				}
				if (TextHelper.equalsNullSafe(filter, mConstraint)) {
					return getCursor();
				}
				Cursor cursor = activity.queryAll(null, filter);
				mConstraint = filter;
				return cursor;
			} catch (Exception ex) {
				return null;
			}
		}

		/**
		 * Fills a row in stages, each in its own try: swipe tag, sizing, header text, row number,
		 * checkbox, then type-specific text and artwork. The row type comes from detectLayoutType
		 * on the cursor's current row.
		 */
		@Override
		public void bindView(View view, Context newcontext, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();

			long listItemId = cursor.getLong(idColumn);
			int layoutType = -1;
			try {
				layoutType = QueryBrowserActivity.detectLayoutType(cursor, cursor.getPosition(), listItemId);
			} catch (Exception ex) {
			}

			try {
				if (swipeEnabled && holder.swipeLayout != null) {
					int position = cursor.getPosition();
					// The tag captures the row's position and id at bind time; swipe actions use
					// it rather than the recorded selection.
					ItemTag tag = new ItemTag(position, listItemId);
					holder.swipeLayout.setTag(R.id.swipe_play, tag);
					holder.addToPlaylistButton.setTag(tag);
					if (layoutType == 0 || layoutType == 1 || layoutType == 2 || layoutType == 3) {
						holder.favoritesButton.setVisibility(View.GONE);
						holder.shuffleButton.setVisibility(View.VISIBLE);
					} else if (layoutType == 4) {
						holder.favoritesButton.setVisibility(View.VISIBLE);
						holder.shuffleButton.setVisibility(View.GONE);
					}
				}
			} catch (Exception ex) {
			}

			try {
				// Resizes only when the height differs. The icon stays square at itemSize minus
				// twice the left margin; for example, 200 px rows with a 16 px margin give a 168
				// px icon.
				if (itemSize > 0 && holder.itemLayout.getLayoutParams().height != itemSize) {
					holder.itemLayout.getLayoutParams().height = itemSize;
					int nNewWidth = itemSize - newcontext.getResources().getDimensionPixelSize(R.dimen.nowplaying_albumart_margin_left) * 2;
					holder.iconArea.getLayoutParams().width = nNewWidth;
					holder.iconArea.getLayoutParams().height = nNewWidth;
					holder.line1.setMaxLines(multiLineTitles ? 3 : 2);
				}
				// All four sizes are applied together whenever the title size differs.
				if (titleTextSize > 0) {
					if (holder.line1.getTextSize() != titleTextSize) {
						holder.line1.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
						holder.line2.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize);
						holder.currentNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberTextSize);
						holder.duration.setTextSize(TypedValue.COMPLEX_UNIT_PX, durationTextSize);
					}
				}
			} catch (Exception ex) {
			}

			if (listItemId < -1000000L) {
				// section header
				try {
					CharSequence headerText = null;
					// Decodes the section from the id: -1000001 gives 1000001 - 1000000 - 1 = 0,
					// the artist section, and -1000005 gives 4, the tracks.
					int headerId = (int) listItemId * -1 - 1000000 - 1;
					String headerName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
					if (headerId == 0) {
						headerText = headerName + "  (" + TextHelper.formatArtistCount(context, activity.sectionCounts[0]) + ")";
					} else if (headerId == 1) {
						headerText = headerName + "  (" + TextHelper.formatAlbumCount(context, activity.sectionCounts[1]) + ")";
					} else if (headerId == 4) {
						headerText = headerName + "  (" + TextHelper.formatTrackCount(context, activity.sectionCounts[4]) + ")";
					} else if (headerId == 2) {
						headerText = headerName + "  (" + TextHelper.formatArtistCount(context, activity.sectionCounts[2]) + ")";
					} else if (headerId == 3) {
						headerText = headerName + "  (" + TextHelper.formatComposerCount(context, activity.sectionCounts[3]) + ")";
					}
					holder.line1.setText(headerText);
				} catch (Exception ex) {
				}
				return;
			}

            if (holder.currentNumber != null) {
            	// The number is the row's place within its section. Example: counts [2, 3, 0, 0,
            	// 5] and a track at cursor position 8; subtracting the header and rows of artists
            	// (1 + 2) and albums (1 + 3) gives 1, the first track. Empty sections have no
            	// header, so they are skipped. This relies on the row type matching its section
            	// index.
            	int actualPosition = cursor.getPosition();
            	// remove header rows and rows of the previous sections
            	for (int i = 0; i < layoutType; i++) {
            		if (activity.sectionCounts[i] > 0) {
            			actualPosition--;
            			actualPosition -= activity.sectionCounts[i];
            		}
            	}
                holder.currentNumber.setText(String.format("%d", Integer.valueOf(actualPosition)));
                holder.currentNumber.setVisibility(View.VISIBLE);
            }

			try {
				if (holder.checkBox != null) {
					holder.checkBox.setTag(Integer.valueOf(cursor.getPosition()));
					// In selection mode the check mark replaces the number, duration and expander,
					// and shows this row's state from checkedItems when they are loaded.
					if (selectionMode) {
						holder.duration.setVisibility(View.INVISIBLE);
						holder.currentNumber.setVisibility(View.INVISIBLE);
						holder.expander.setVisibility(View.INVISIBLE);
						holder.checkBox.setVisibility(View.VISIBLE);
						holder.checkBox.setForListView(ThemeUtils.isLightTheme());
						if (AppSettings.supportsAccentColors()) {
							int[] colors = ColorUtils.getAccentColors(activity);
							if (colors != null) {
								holder.checkBox.setCheckedColor(colors[0]);
							}
						}
						if (checkedItems != null && checkedItems.length > cursor.getPosition()) {
							ItemState item = checkedItems[cursor.getPosition()];
							holder.checkBox.setChecked(item.checked);
						}
					} else {
						// Testing the checkbox's visibility limits this reset to views last bound
						// in selection mode.
						if (holder.checkBox.getVisibility() != View.GONE) {
							holder.checkBox.setChecked(false);
							holder.checkBox.setVisibility(View.GONE);
							holder.duration.setVisibility(View.VISIBLE);
							holder.currentNumber.setVisibility(View.VISIBLE);
						}
						// Group rows and track rows get different menu icons on the expander,
						// which opens the context menu (see newView).
						if (layoutType != 4) {
							holder.expander.setImageResource(ThemeUtils.getFolderMenuIcon());
							holder.expander.setVisibility(View.VISIBLE);
						} else {
							holder.expander.setImageResource(ThemeUtils.getTrackMenuIcon());
							holder.expander.setVisibility(View.VISIBLE);
						}
					}
				}
			} catch (Exception ex) {
			}

			if (holder.duration != null) {
				// Cleared on every bind; only album rows fill it, with their song count.
				holder.duration.setText("      ");
			}

			if (holder.artworkRequest != null) {
				// A recycled view may still have a request for its previous row; cancelling it
				// keeps that image from landing on this row.
				holder.artworkRequest.cancel();
				holder.artworkRequest = null;
			}

			long currentId = -1L;
			try {
				if (layoutType == 0) {
	                String artistName = TextHelper.repairEncodingOrDefaultTrimmed(cursor.getString(artistColumn), unknownArtistName, activity.characterSet);
	                holder.line1.setText(artistName);
	                String text2 = TextHelper.formatAlbumsAndSongs(newcontext, cursor.getInt(numberOfAlbumsColumn), cursor.getInt(numberOfTracksColumn));
	                holder.line2.setText(text2);
	                // The row is highlighted when its id equals the service's current artist id;
	                // without a service currentId stays -1, and no row with a non-negative id
	                // matches.
	                MediaPlaybackService s = MediaActions.service;
					if (s != null) {
						try {
							currentId = s.getArtistId();
						} catch (Exception ex) {
						}
					}
					if (holder.currentNumber != null) {
						if (listItemId == currentId) {
							holder.currentNumber.setBackgroundDrawable(ThemeUtils.getCurrentNumberBackground());
							holder.currentNumber.setTextColor(ThemeUtils.getCurrentNumberTextColor());
						} else {
							holder.currentNumber.setBackgroundResource(R.drawable.shape_round_rect_track_curpos_normal);
							holder.currentNumber.setTextColor(ThemeUtils.getNumberTextColor());
						}
					}
					activity.artworkLoader.showPlaceholder(3, holder.icon, null, -1L, -1L, listItemId);
				}
				else if (layoutType == 1) {
	                String albumName = TextHelper.repairEncodingOrDefaultTrimmed(cursor.getString(albumColumn), unknownAlbumName, activity.characterSet);
	                holder.line1.setText(albumName);
	                // The year follows the album artist as "(year)".
	                String text2 = TextHelper.repairEncodingOrDefaultTrimmed(cursor.getString(albumArtistColumn), unknownArtistName, activity.characterSet)
	                		+ " " + Logger.format("(%d)", cursor.getInt(yearColumn));
	                holder.line2.setText(text2);
	                int numSongs = cursor.getInt(numSongsColumn);
	                if (numSongs > 0) {
		                holder.duration.setText(TextHelper.formatTrackCount(newcontext, numSongs));
	                }
	                MediaPlaybackService s = MediaActions.service;
					if (s != null) {
						try {
							currentId = s.getAlbumId();
						} catch (Exception ex) {
						}
					}
					if (holder.currentNumber != null) {
						if (listItemId == currentId) {
			            	holder.currentNumber.setBackgroundDrawable(ThemeUtils.getCurrentNumberBackground());
			            	holder.currentNumber.setTextColor(ThemeUtils.getCurrentNumberTextColor());
						} else {
			                holder.currentNumber.setBackgroundResource(R.drawable.shape_round_rect_track_curpos_normal);
		                	holder.currentNumber.setTextColor(ThemeUtils.getNumberTextColor());
						}
					}
					activity.artworkLoader.showPlaceholder(1, holder.icon, null, -1L, listItemId, -1L);
				}
				else if (layoutType == 4) {
	                String trackName = cursor.getString(titleColumn);
	                holder.line1.setText(TextHelper.fixMojibakeTrimmed(trackName, activity.characterSet));

	                String artist = TextHelper.repairEncodingOrDefaultTrimmed(cursor.getString(trackArtistColumn), unknownArtistName, activity.characterSet);
	                String album = cursor.getString(trackAlbumColumn);

	                CharSequence displayName = null;
	                if (!TextHelper.isBlankOrUnknown(album)) {
	                	String albumText = TextHelper.fixMojibakeTrimmed(album, activity.characterSet);
	                	SpannableString spannable = new SpannableString(artist + "    " + albumText);
	                	displayName = spannable;
	                	spannable.setSpan(new ForegroundColorSpan(ThemeUtils.getSecondaryTextColor()),
	                			spannable.length() - albumText.length(), spannable.length(), 0);
	                }
	                if (displayName != null)
	                	holder.line2.setText(displayName);
	                else
	                	holder.line2.setText(artist);

	            	// Track rows compare against the service's current audio id.
	            	long trackId = MediaActions.getCurrentAudioId();
					if (holder.currentNumber != null) {
						if (listItemId == trackId) {
			            	holder.currentNumber.setBackgroundDrawable(ThemeUtils.getCurrentNumberBackground());
			            	holder.currentNumber.setTextColor(ThemeUtils.getCurrentNumberTextColor());
						} else {
			                holder.currentNumber.setBackgroundResource(R.drawable.shape_round_rect_track_curpos_normal);
		                	holder.currentNumber.setTextColor(ThemeUtils.getNumberTextColor());
						}
					}

					// Track ids of 0 or more load artwork asynchronously, and the request is kept
					// on the holder so a later bind can cancel it.
					if (listItemId >= 0L) {
						ArtworkRequest req = new ArtworkRequest(0, null, holder.icon, listItemId, -1L, -1L, null, "", null, "");
						holder.artworkRequest = req;
						activity.artworkLoader.loadImageAsync(req);
					} else {
						activity.artworkLoader.showPlaceholder(0, holder.icon, null, listItemId, -1L, -1L);
					}
				}
				else if (layoutType == 2 || layoutType == 3) {
	                String artistName = TextHelper.repairEncodingOrDefaultTrimmed(cursor.getString(artistColumn), unknownArtistName, activity.characterSet);
	                holder.line1.setText(artistName);
	                String text2 = TextHelper.formatAlbumsAndSongs(newcontext, cursor.getInt(numberOfAlbumsColumn), cursor.getInt(numberOfTracksColumn));
	                holder.line2.setText(text2);
					if (holder.currentNumber != null) {
	                	holder.currentNumber.setBackgroundResource(R.drawable.shape_round_rect_track_curpos_normal);
                		holder.currentNumber.setTextColor(ThemeUtils.getNumberTextColor());
					}
					// Album-artist and composer rows get placeholder artwork keyed by the
					// displayed name with an "extmeta_" prefix, and their numbers are not
					// highlighted as now playing.
					if (layoutType == 2) {
						activity.artworkLoader.showPlaceholder(30, holder.icon, "extmeta_" + artistName, -1L, -1L, listItemId);
					} else {
						activity.artworkLoader.showPlaceholder(31, holder.icon, "extmeta_" + artistName, -1L, -1L, listItemId);
					}
				}
			} catch (Exception ex) {
			}
		}

		/**
		 * Chooses the layout from the row's id, matching getItemViewType, so recycled header and
		 * item views stay apart. Header holders get only line1, which is all the header branch of
		 * bindView sets. Errors return null.
		 */
		@Override
		public View newView(Context newcontext, Cursor cursor, ViewGroup parent) {
			View v = null;
			try {
				ViewHolder holder = new ViewHolder();

				if (cursor.getLong(idColumn) < -1000000L) {
					// section header row
					v = inflater.inflate(R.layout.track_list_section_header, parent, false);
					holder.line1 = (TextView) v.findViewById(R.id.title);
				} else {
					v = super.newView(newcontext, cursor, parent);

					holder.itemLayout = v.findViewById(R.id.track_list_item);
					holder.icon = (ImageView) v.findViewById(R.id.icon);
					holder.line1 = (TextView) v.findViewById(R.id.line1);
					holder.line2 = (TextView) v.findViewById(R.id.line2);
					holder.currentNumber = (TextView) v.findViewById(R.id.currentnumber);
					holder.duration = (TextView) v.findViewById(R.id.duration);
					holder.duration.setText("      ");
					holder.line1.setSelected(true);
					holder.line2.setSelected(true);
					holder.iconArea = v.findViewById(R.id.icon_area);
					holder.checkBox = (JRoundCheckBox) v.findViewById(R.id.check);
					if (holder.checkBox != null) {
						// The tag stays -1 until bindView stores the row position; a click with a
						// position outside checkedItems only refreshes the count.
						holder.checkBox.setTag(Integer.valueOf(-1));
						holder.checkBox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									JRoundCheckBox check = (JRoundCheckBox) v;
									if (check != null) {
										check.toggle();
										int pos = (Integer) check.getTag();
										if (checkedItems != null && pos >= 0 && pos < checkedItems.length) {
											checkedItems[pos].checked = check.isChecked();
										}
										activity.updateSelectionCount(countCheckedItems(), getItemCount());
									}
								} catch (Exception ex) {
								}
							}
						});
					}
					holder.expander = (ImageView) v.findViewById(R.id.horz_expander);
					if (holder.expander != null) {
						holder.expander.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									// The expander opens the context menu for this row.
									activity.openContextMenu(v);
								} catch (Exception ex) {
								}
							}
						});
					}
					// The grayscale filter is applied once, when the icon view is created.
					activity.applyGrayscaleFilter(holder.icon);
					bindSwipeButtons(v, holder);
				}
				v.setTag(holder);
			} catch (Exception ex) {
			}
			return v;
		}

		/**
		 * Forwards content changes to the activity's handleContentChanged instead of handling them
		 * here.
		 */
		@Override
		public void onContentChanged() {
			try {
				Logger.log("CONTENT: QueryBrowser: onContentChanged");
				Browser_Base base = activity;
				if (base != null) {
					base.handleContentChanged();
				}
			} catch (Exception ex) {
			}
		}

		/**
		 * Views of one row, looked up once in newView; header holders use only line1, and the
		 * swipe buttons stay null when swipe is off.
		 */
		public static class ViewHolder {
			public View itemLayout;
			public ImageView icon;
			public TextView line1;
			public TextView line2;
			public TextView duration;
			public TextView currentNumber;
			public View iconArea;
			public ImageView expander;
			public JRoundCheckBox checkBox;
			public SwipeLayout swipeLayout;
			public ImageButton playNextButton;
			public ImageButton addToNowPlayingButton;
			public ImageButton playButton;
			public ImageButton shuffleButton;
			public ImageButton addToPlaylistButton;
			public ImageButton favoritesButton;
			public ImageButton deleteButton;
			public ArtworkRequest artworkRequest;

			public ViewHolder() {
			}
		}

	    /**
	     * Row position and id captured when the row was bound.
	     */
	    public static class ItemTag {
			public int position;
			public long id;

			public ItemTag(int position, long id) {
				this.position = position;
				this.id = id;
			}
		}

		public static class ItemState {
			/**
			 * Stays -1 until loadItems reads the row's id.
			 */
			public long id = -1L;
			// detectLayoutType(...)
			public int layoutType = -1;
			public boolean checked = false;

			public ItemState() {
			}
		}

		/**
		 * Passes a finished asynchronous query to the activity's swapCursor.
		 */
		public class QueryHandler extends AsyncQueryHandler {

			public QueryHandler(ContentResolver res) {
				super(res);
			}

			@Override
			public void onQueryComplete(int token, Object cookie, Cursor cursor) {
				try {
					if (activity != null) {
						activity.swapCursor(cursor);
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Receives the tracks loaded for the checked rows.
	 */
	public interface ResultCallback {
		void onResult(ArrayList<MediaItem> items);
	}
}
