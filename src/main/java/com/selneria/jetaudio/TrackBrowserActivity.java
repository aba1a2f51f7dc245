package com.selneria.jetaudio;
import com.selneria.jetaudio.dialog.SaveFileDialog;
import unnamed.FileDeleter;
import unnamed.DisplayUtils;
import java.io.OutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.File;
import android.os.Environment;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.selneria.jetaudio.dialog.CreatePlaylistDialog;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudio.ui_component.JHeaderGridView;
import com.selneria.jetaudio.ui_component.JRoundCheckBox;
import com.selneria.jetaudio.ui_component.SwipeLayout.SwipeLayout;
import com.selneria.jetaudio.ui_component.TouchInterceptor;
import com.selneria.jetaudioplut.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import unnamed.AddToPlaylistDialog;
import unnamed.AlbumArtCache;
import unnamed.ImageLoader;
import unnamed.AlbumArtLoader;
import unnamed.ArtworkRequest;
import unnamed.AudioCursor;
import unnamed.BackgroundTask;
import unnamed.BaseCursorAdapter;
import unnamed.BitmapBackground;
import unnamed.ColorUtils2;
import unnamed.FeatureFlags;
import unnamed.FileUtils;
import unnamed.DownloadItem;
import unnamed.RemoteFile;
import unnamed.FolderCopyDialog;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.MediaInfo;
import unnamed.MediaItem;
import unnamed.NowPlayingCursor;
import unnamed.PermissionUtils;
import unnamed.PlaylistCursor;
import unnamed.PlaylistIds;
import unnamed.PlaylistTask;
import unnamed.PlaylistUtils;
import unnamed.SearchDialog;
import unnamed.SizeFormatter;
import unnamed.TextHelper;
import unnamed.ThemeUtils;
import unnamed.TrackQueryCursor;
import unnamed.WhereClause;

public class TrackBrowserActivity extends Browser_Base implements View.OnCreateContextMenuListener {

   /**
    * Callback handed to the ProgressTask that loadCursorAsync starts; enqueueTrackNow passes a
    * TrackQueueCollector as one implementation, so both methods must stay in step with this
    * contract.
    */
   public interface TrackListCallback
   {
      void onTracksLoaded(ArrayList<MediaItem> tracks);

      void onCursorLoaded(Cursor cursor, ArrayList<MediaItem> tracks);
   }

    /**
     * Columns for MediaStore audio queries; setColumnIndices and bindView look these up by name,
     * so dropping a column turns its index into -1 and the matching getString or getLong call
     * throws inside bindView's try blocks.
     */
    public static final String[] TRACK_PROJECTION = {"_id", "title", "artist", "album", "artist_id", "album_id", "duration", "_data", "_display_name"};
    /**
     * The same columns plus date_modified; getTrackProjection returns this one for the queue and
     * playlist cursors, and prepareContextMenu reads date_modified only from AudioCursor rows.
     */
    public static final String[] TRACK_PROJECTION_WITH_DATE = {"_id", "title", "artist", "album", "artist_id", "album_id", "duration", "_data", "_display_name", "date_modified"};
    /**
     * Playlist-member projection: _id is the membership row and audio_id the track.
     * setColumnIndices and prepareContextMenu prefer audio_id when it exists, while
     * removeFromPlaylist, removeMultipleFromPlaylist and moveSelectedItem work on the membership
     * _id.
     */
    public static final String[] PLAYLIST_PROJECTION = {"_id", "play_order", "audio_id", "title", "artist", "album", "artist_id", "album_id", "duration", "_data", "_display_name"};
    public String artistName;
    public String albumName;
    public String genreName;
    /**
     * Layout style read in onCreate under getLayoutStylePrefKey; when dragDropEnabled and
     * MediaActions.getLayoutType reports a non-zero type it is forced to 0, as
     * handlePreferenceChange does too, because the edit view is cast to TouchInterceptor rather
     * than GridView.
     */
    public int browseMode;
    public int selectedIndex;
    /**
     * Set when this screen itself reordered or removed queue entries; the next queuechanged
     * broadcast then only re-handles the current cursor instead of building a new
     * NowPlayingCursor, and clears the flag.
     */
    public boolean contentChanged2;
    /**
     * True when the intent's action is ACTION_EDIT; selects the edit layout, the TouchInterceptor
     * list, the edit row layout and drag reordering, and changes which remove buttons show.
     */
    public boolean dragDropEnabled;
    /**
     * Gates drag reordering together with dragDropEnabled in isDropEnabled; set in onCreate and
     * for playlists in getTrackCursor, then cleared there again when the stored sort is not play
     * order ascending.
     */
    public boolean initialized;
    public int selectedTab;
    /**
     * False only for the song tab entered with enterMode 0; passed to setupLayout and checked in
     * onCursorLoaded before the empty-root-folder warning is considered.
     */
    public boolean canPlayAll;
    public String currentArtist;
    public String currentAlbum;
    public String selectedPath;
    /**
     * A GridView in normal mode and a TouchInterceptor list in drag-edit mode; the code chooses
     * its cast by dragDropEnabled, so the two must stay in step.
     */
    public AbsListView trackListView;
    public int scrollPosition;
    public int scrollOffset;
    public int displayMode;
    /**
     * Loads row and header art asynchronously and supplies the grid margins, label height, column
     * width and paddings used by applyBottomInset and newView; onDestroy cancels its loading last.
     */
    public AlbumArtCache albumArtLoader;
    /**
     * Whether the large album-art header is shown; read from largeAlbumArtPrefKey only when
     * isEditable, otherwise false, and updated by handlePreferenceChange.
     */
    public boolean isPlaylistMode;
    public boolean showAlbumArt;
    /**
     * Last bitmap that applyBlurBackground accepted in setAlbumArt; the receivers, onResume and
     * resetPlaybackState reapply it so the background survives playback and lifecycle changes.
     */
    public Bitmap albumArtBitmap;
    public String layoutStylePrefKey;
    public String albumArtPrefKey;
    public String largeAlbumArtPrefKey;
    /**
     * The cursor the list shows; TrackListAdapter.changeCursor writes it (and onCreate when it
     * reuses an adapter). Most row lookups move its position, so code that scans it saves and
     * restores the position.
     */
    public Cursor trackCursor;
    public String searchText;
    /**
     * Created in onCreate and set to null in onDestroy; receivers and posted tasks can run after
     * that, which is why many callbacks check it first.
     */
    public TrackListAdapter trackAdapter;
    /**
     * When true, onDestroy leaves the adapter's cursor in place instead of changing it to null.
     */
    public boolean adapterDetached;
    public String genreFilter;
    public String sortPrefKey;
    public String playlistName;
    public String playlistTitle;
    public String artistId;
    public int queryMode;
    public long albumId;
    public String genreId;
    public long currentAlbumId;
    public String folderPath;
    /**
     * Type-to-filter text passed to getTrackCursor as the search; onFilterTextChanged updates it.
     * It starts empty, and appendSearchFilter adds no clause for empty text, so the first query is
     * unfiltered.
     */
    public String emptyText = "";
    public long folderId;
    public MediaItem currentTrack;
    /**
     * Queue position that a tap in the queue just removed; nowPlayingReceiver skips its redraw
     * when the new queue position equals it, then resets it to -1.
     */
    public int nowPlayingId;
    /**
     * Cached list for enqueueTrackNow; resetPlayAllInfo clears it for each new cursor, and while
     * it is null enqueueTrackNow goes through loadCursorAsync with a TrackQueueCollector.
     */
    public ArrayList<MediaItem> trackList;
    /**
     * Requery posted with a delay from onCursorLoaded when the adapter ended without a cursor, and
     * from onSettingsChanged2 after a granted permission; onDestroy removes any pending post.
     */
    public final Runnable refreshTask;
    /**
     * Applies a finished drag to the queue or to the playlist; attached only while
     * updateDropListener allows it.
     */
    public TouchInterceptor.DropListener dragListener;
    /**
     * Registered for lists other than the queue; it only redraws rows and moves the playing
     * marker.
     */
    public BroadcastReceiver trackListReceiver;
    /**
     * Registered for the queue; besides the marker it rebuilds the queue cursor when the queue
     * changed elsewhere.
     */
    public BroadcastReceiver nowPlayingReceiver;
    public int lastTouchPosition;
    /**
     * Sort key picked in the sort dialog; a direction button saves it under sortModePrefKey.
     */
    public int currentSortOrder;
    /**
     * Row of the sort dialog that starts checked, found by matching the stored key.
     */
    public int highlightPosition;
    public Runnable pendingAction;

   /**
    * Sets the starting state and builds the callbacks that need the activity: refreshTask, the
    * drop listener and the two receivers. onCreate registers only one receiver, chosen by whether
    * the list is the queue, and onDestroy unregisters by the same test.
    */
   public TrackBrowserActivity()
   {
      contentChanged2 = false;
      dragDropEnabled = false;
      initialized = false;
      selectedTab = R.id.songtab;
      canPlayAll = false;
      albumArtBitmap = null;
      searchText = "";
      adapterDetached = false;
      currentTrack = null;
      nowPlayingId = -1;
      refreshTask = new Runnable() {
         @Override
         public void run()
         {
            // The adapter is null before onCreate builds it and after onDestroy, so a late post
            // does nothing.
            if(trackAdapter != null)
            {
                refreshCursor();
            }
         }
      };
      dragListener = new TouchInterceptor.DropListener() {
         @Override
         public void drop(int from, int to)
         {
                // Multi-select states are indexed by row position, so they are dropped before rows
                // move.
                exitMultiSelectMode();
            // A drop on the same row changes nothing, so no write or requery happens.
            if(from == to)
            {
                return;
                            }
                        else if(trackCursor instanceof NowPlayingCursor)
            {
               // The queue is reordered in memory through its cursor; setting contentChanged2
               // makes the coming queuechanged broadcast reuse this cursor instead of rebuilding
               // it.
               MediaActions.markPlaylistModified(TrackBrowserActivity.this, -4L);
               ((NowPlayingCursor)trackCursor).moveItem(from, to);
                   trackAdapter.notifyDataSetChanged();
               trackListView.invalidateViews();
                   contentChanged2 = true;
            } else
            {
               try
               {
                  // For playlists the name holds the numeric id; a non-numeric name throws into
                  // the empty catch below and nothing moves.
                  long listId = Long.valueOf(playlistName).longValue();
                  // File-backed playlists move their entries through PlaylistUtils; other
                  // playlists through the MediaStore members table.
                  if(PlaylistIds.isFilePlaylist(listId))
                  {
                      PlaylistUtils.moveItem(TrackBrowserActivity.this, listId, from, to, false);
                  } else
                  {
                      MediaStore.Audio.Playlists.Members.moveItem(getContentResolver(), listId, from, to);
                  }
                  MediaActions.markPlaylistModified(TrackBrowserActivity.this, listId);
                  // Requeries synchronously (no search, content false), so the new order shows at
                  // once without waiting for an observer.
                  Cursor cursor = getTrackCursor(trackAdapter.getQueryHandler(), null, false);
                  if(cursor != null)
                  {
                      trackAdapter.changeCursor(cursor);
                  }
                  MediaActions.notifyPlaylistChanged(TrackBrowserActivity.this);
               }
               catch(Exception exception)
               {
               }
            }
         }
      };
      trackListReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            // FeatureFlags.invalidateOnMetaChangeOnly decides whether every broadcast redraws the
            // rows here or only metachanged below.
            if(!FeatureFlags.invalidateOnMetaChangeOnly())
            {
                trackListView.invalidateViews();
            }
            String action = intent.getAction();
            Logger.log((new StringBuilder()).append("TrackBrowser: TrackListListener: ")
                    .append(action).toString());
            if(action.equals("com.selneria.jetaudioplut.metachanged"))
            {
               if(FeatureFlags.invalidateOnMetaChangeOnly())
               {
                   trackListView.invalidateViews();
               }
                updateNowPlaying(true, true);
               // The background is redrawn only while lifecycleState is 3; otherwise isPaused2
               // defers it to onResume.
               if(lifecycleState == 3)
               {
                   applyBlurBackground(trackListView, browseMode, albumArtBitmap);
               } else
               {
                      isPaused2 = true;
               }
            } else
            {
                // Queue and play-state changes only update the playing marker, without a new
                // background.
                updateNowPlaying(false, true);
            }
         }
      };
      nowPlayingReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            try {
                String action = intent.getAction();
                Logger.log("TrackBrowser: NowPlayingListener: " + action);
                if(action.equals("com.selneria.jetaudioplut.metachanged")) {
                    // Skips the work when the service's queue position equals the position just
                    // removed by a tap (nowPlayingId); any other position redraws rows and
                    // background.
                    if (MediaActions.service.getQueuePosition() != nowPlayingId) {
                        updateNowPlaying(true, true);
                        trackListView.invalidateViews();
                        if (lifecycleState == 3) {
                            applyBlurBackground(trackListView, browseMode, albumArtBitmap);
                        } else {
                            isPaused2 = true;
                        }
                    }
                    nowPlayingId = -1;
                } else if (action.equals("com.selneria.jetaudioplut.playstatechanged")) {
                    updateNowPlaying(false, true);
                    trackListView.invalidateViews();
                } else if (action.equals("com.selneria.jetaudioplut.queuechanged")) {
                    // This screen caused the change itself and its cursor already reflects it, so
                    // only the count, header and marker are refreshed.
                    if (contentChanged2) {
                        contentChanged2 = false;
                        handleCursor(trackCursor);
                        updateNowPlaying(false, true);
                    } else {
                        // Without the playback service no queue cursor can be built, so the screen
                        // closes.
                        if (MediaActions.service == null) {
                            finish();
                            return;
                        }

                        if (trackAdapter != null) {
                            // A fresh cursor over the changed queue; an empty queue closes that
                            // cursor and the screen rather than showing an empty list.
                            Cursor cursor = new NowPlayingCursor(
                                    TrackBrowserActivity.this, MediaActions.service, getTrackProjection());
                            if (cursor.getCount() == 0) {
                                cursor.close();
                                finish();
                                return;
                            }
                            trackAdapter.changeCursor(cursor);
                        }
                    }
                }
            }catch (Exception ignored) {}
         }
      };
      lastTouchPosition = -1;
      currentSortOrder = 0;
      highlightPosition = 0;
      pendingAction = null;
   }

public static String getAlbumSortModeKey() { return "track_sort_mode_for_album"; }

public static String getAlbumSortOrderKey() { return "track_sort_order_for_album"; }

/**
 * Projection for the cursors built outside the MediaStore queries: the queue, the virtual
 * playlists and the row lists built in background tasks.
 */
public static String[] getTrackProjection() { return TRACK_PROJECTION_WITH_DATE; }

/**
 * Queries library tracks for an artist or album (ids below 0 mean not given) with a sort clause;
 * genreId only chooses the sort and is not passed on to the query. With useSortPrefs it reads the
 * saved sort of the narrowest scope given, album first; otherwise it uses fixed defaults. Example:
 * albumId 5, useSortPrefs false gives buildSortClause(4, 0), track number ascending then title.
 */
public static Cursor queryTracksSorted(Context context, String[] projection, long artistId, long albumId, long genreId, boolean useSortPrefs, boolean useFilter)
{
   String sortClause;

   if(useSortPrefs)
   {
      if(albumId >= 0L)
      {
         sortClause = getAlbumSortClause(context);
         Logger.log("AUTO: sort for album: "+sortClause);
      } else
      if(artistId >= 0L)
      {
         SharedPreferences prefs = context.getSharedPreferences(MediaActions.getPrefsName(context), 0);
         // Artist lists reuse AlbumBrowserActivity's sort preferences for key 10: mode 0 maps to
         // sort type 3 (album, track, title) and any other mode to type 11 (year, track, title),
         // with the stored direction.
         int sortMode = prefs.getInt(AlbumBrowserActivity.sortModePrefKeyFor(10), AlbumBrowserActivity.defaultSortType(10));
         int sortOrder = prefs.getInt(AlbumBrowserActivity.sortOrderPrefKeyFor(10), 0);

         if(sortMode == 0)
         {
               sortClause = buildSortClause(3, sortOrder);
         } else
         {
               sortClause = buildSortClause(11, sortOrder);
         }
          Logger.log("AUTO: sort for artist: "+sortClause);
      } else
      if(genreId >= 0L)
      {
            sortClause = getSortClauseFromPrefs(context, "track_sort_mode_for_genre", 0, "track_sort_order_for_genre", 0);
          Logger.log("AUTO: sort for genre: "+sortClause);
      } else
      {
            sortClause = getSortClauseFromPrefs(context, "track_sort_mode", 0, "track_sort_order", 0);
          Logger.log("AUTO: sort for song: "+sortClause);
      }
   } else
   if(albumId >= 0L)
   {
         sortClause = buildSortClause(4, 0);
   } else
   if(artistId >= 0L)
   {
         sortClause = buildSortClause(3, 0);
   } else
   if(genreId >= 0L)
   {
         sortClause = buildSortClause(0, 0);
   } else
   {
         // The plain library list keeps title_key order.
         sortClause = "title_key COLLATE UNICODE ASC";
   }

    return queryTracksWithFilter(context, projection, artistId, albumId, sortClause, useFilter, null);

}

public static Cursor queryTracksSimple(Context context, String[] projection, long artistId, long albumId, String sortOrder, boolean useFilter)
{
    return queryTracksWithFilter(context, projection, artistId, albumId, sortOrder, useFilter, null);
}

public static Cursor queryTracksWithFilter(Context context, String[] projection, long artistId, long albumId, String sortOrder, boolean useFilter, String searchText)
{
    return queryTracksFull(context, projection, artistId, albumId, sortOrder, useFilter, searchText, null);
}

/**
 * Builds the selection step by step on a WhereClause: non-empty title, album and artist ids when
 * not negative, an extra clause, music only, the folder and extra filters for the full song list,
 * then the search terms. Example: artistId 7, albumId -1, no extra clause and no search gives
 * "title != '' AND artist_id=7 AND is_music=1". A failing query is logged and yields null.
 */
public static Cursor queryTracksFull(Context context, String[] projection, long artistId, long albumId, String sortOrder, boolean useFilter, String searchText, WhereClause extraWhere)
{
   try
   {
       Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
       WhereClause whereClause = new WhereClause();
       whereClause.appendClause("title != ''");
       if (albumId >= 0L)
       {
           whereClause.appendClause(" AND album_id=" + albumId);
       }

       if (artistId >= 0L)
       {
           whereClause.appendClause(" AND artist_id=" + artistId);
       }

       if (extraWhere != null && !extraWhere.isEmpty())
       {
           whereClause.append(extraWhere);
       }

       whereClause.appendClause(" AND is_music=1");
       // The folder filter only applies to the full song list.
       if (artistId < 0L && albumId < 0L && useFilter)
       {
          MediaActions.appendFolderFilter(context, whereClause);
           whereClause.appendClause(MediaActions.getExtraFilter(context));
       }
       appendSearchFilter(searchText, whereClause);
      Cursor c = MediaActions.query(context, baseUri, projection, whereClause.getClause(), whereClause.getArgs(), sortOrder);
      return c;
   }
   catch(Exception exception)
   {
       Logger.error(exception.toString());
   }
   return null;
}

/**
 * Genre members come from the genre's own members URI, so no id clause is needed; the folder and
 * extra filters apply only when useFilter. A failing query yields null without logging.
 */
public static Cursor queryGenreTracks(Context context, String[] projection, long genreId, boolean useSortPrefs, boolean useFilter)
{
   try
   {
       Uri genreMembersUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
       WhereClause whereClause = new WhereClause();
       whereClause.appendClause("title != ''");
       if(useFilter)
       {
          MediaActions.appendFolderFilter(context, whereClause);
           whereClause.appendClause(MediaActions.getExtraFilter(context));
       }

       // The saved genre sort when asked, else plain title_key order.
       String sortOrder = useSortPrefs ? getSortClauseFromPrefs(context, "track_sort_mode_for_genre", 0, "track_sort_order_for_genre", 0) : "title_key";

       Cursor c = MediaActions.query(context, genreMembersUri, projection, whereClause.getClause(), whereClause.getArgs(), sortOrder);
       return c;
   }
   catch(Exception exception)
   {
   }
   return null;
}


/**
 * Wraps the search in one parenthesised group so its ORs don't combine with the ANDs before it:
 * LIKE clauses on title, artist and album joined by OR, followed by whatever
 * MediaActions.appendWordsClause adds for the same three columns. Empty or null text adds nothing
 * at all.
 */
public static void appendSearchFilter(String searchText, WhereClause whereClause)
{
   if(!TextUtils.isEmpty(searchText))
   {
       whereClause.appendClause(" AND (");
      MediaActions.appendLikeClause("title", searchText, whereClause);
       whereClause.appendClause(" OR ");
      MediaActions.appendLikeClause("artist", searchText, whereClause);
       whereClause.appendClause(" OR ");
      MediaActions.appendLikeClause("album", searchText, whereClause);
      MediaActions.appendWordsClause(new String[] {
          "title", "artist", "album"
      }, searchText, whereClause);
       whereClause.appendClause(")");
   }
}

/**
 * Turns a sort type and direction into an ORDER BY clause; the direction applies to the first
 * column only, and the tie-breaking columns stay ascending. Example: (2, 1) gives artist
 * descending, then album, track and title ascending. Type -1 gives only an A/D marker, and any
 * type not listed leaves the result null.
 */
public static String buildSortClause(int sortType, int sortOrder)
{
   String resultClause = null;

   String direction;
   // 0 is ascending; any other value is descending.
   if(sortOrder == 0)
   {
       direction = " COLLATE UNICODE ASC";
   } else
   {
       direction = " COLLATE UNICODE DESC";
   }
    Logger.log("SORT: sort_mode: " + sortType + ", sort_order: " + sortOrder);
   switch(sortType)
   {
       case 0:
           resultClause = "title" + direction;
           break;
       case 1:
           resultClause = "artist" + direction + ", " + "title COLLATE UNICODE ASC";
           break;

       case 2:
           // With FeatureFlags.castTrackNumber the track column is compared as an integer, so 10
           // sorts after 9; compared as text it would sort right after 1.
           resultClause = "artist" + direction + ", " + "album COLLATE UNICODE ASC" + ", " + (FeatureFlags.castTrackNumber() ? "CAST (track AS INTEGER)" :
                    "track") + " COLLATE UNICODE ASC" + ", " + "title COLLATE UNICODE ASC";
           break;

       case 3:
           resultClause = "album" + direction + ", " + (FeatureFlags.castTrackNumber() ? "CAST (track AS INTEGER)" : "track") + " COLLATE UNICODE ASC" + ", " + "title COLLATE UNICODE ASC";
           break;

       case 4:
           resultClause = (FeatureFlags.castTrackNumber() ? "CAST (track AS INTEGER)" : "track") + direction + ", " + "title COLLATE UNICODE ASC";
           break;

       case 5:
           resultClause = "duration" + direction;
           break;

       case 6:
           resultClause = "date_modified" + direction;
           break;

       case 7:
           resultClause = "date_added" + direction + ", " + "title COLLATE UNICODE ASC";
           break;

       case 8:
           resultClause = "artist" + direction + ", " + "year COLLATE UNICODE ASC" + ", " + "title COLLATE UNICODE ASC";
           break;

       case 9:
           resultClause = "year" + direction + ", " + "title COLLATE UNICODE ASC";
           break;

       case 10:
           resultClause = "play_order" + direction;
           break;

       case 11:
           resultClause = "year" + direction + ", " + (FeatureFlags.castTrackNumber() ? "CAST (track AS INTEGER)" : "track") + " COLLATE UNICODE ASC" + ", " + "title COLLATE UNICODE ASC";
           break;
       case -1:
           // Sort direction marker only: "A" for ascending, "D" for descending.
           resultClause = sortOrder == 0 ? "A" : "D";
           break;
   }

   return resultClause;
}

/**
 * Reads sort mode and direction from the preferences file named by MediaActions.getPrefsName,
 * using the given defaults for missing values, and hands both to buildSortClause.
 */
public static String getSortClauseFromPrefs(Context context, String sortModeKey, int defaultMode, String sortOrderKey, int defaultOrder)
{
   SharedPreferences prefs = context.getSharedPreferences(MediaActions.getPrefsName(context), 0);
   return buildSortClause(prefs.getInt(sortModeKey, defaultMode), prefs.getInt(sortOrderKey, defaultOrder));
}

/**
 * Album track lists default to sort type 4 (track number, then title), ascending.
 */
public static String getAlbumSortClause(Context context)
{
   SharedPreferences prefs = context.getSharedPreferences(MediaActions.getPrefsName(context), 0);
   return buildSortClause(prefs.getInt(getAlbumSortModeKey(), 4), prefs.getInt(getAlbumSortOrderKey(), 0));
}

public static String getGenreSortClause(Context context)
{
   SharedPreferences prefs = context.getSharedPreferences(MediaActions.getPrefsName(context), 0);
   return buildSortClause(prefs.getInt("track_sort_mode_for_genre", 0), prefs.getInt("track_sort_order_for_genre", 0));
}

	/**
	 * Direction used when sortOrderPrefKey holds no value; initPreferenceKeys sets 1 (descending)
	 * for recently added and the played and favorite lists, 0 elsewhere.
	 */
	public int defaultSortValue;
	public int textSize;
	public String albumArtistFilter;
	public String composerFilter;

	/** Id of the playlist the tracks are in, or one of the special (negative) kinds. */
	public long playlistId;
	/**
	 * ORDER BY clause used by getTrackCursor, rebuilt by rebuildSortClause from the sort
	 * preferences; getTrackCursor falls back to title_key order while it is null.
	 */
	public String baseSelection;
	public String sortModePrefKey;
	public String sortOrderPrefKey;
	/**
	 * Sort type used when sortModePrefKey holds no value: 10 (play order) for ordinary playlists,
	 * 7 (date added) for recently added, -1 for the played and favorite lists, 0 (title)
	 * elsewhere.
	 */
	public int defaultSortKeyValue;

	/**
	 * Adds the track-specific items to the multi-selection menu.
	 */
	@Override
	public void addMultiSelectMenuItems(Menu menu)
	{
		try
		{
			long playlistId = this.playlistId;
			boolean hasLocalFile = false;
			// -4: now playing queue
			if (playlistId == -4)
			{
				// Group 0 items are taken out of the queue's menu.
				menu.removeGroup(0);
			}
			// Removal is offered for drag-edit lists and user playlists, except while the search
			// view is shown.
			if ((dragDropEnabled || isAlbumGroup()) && !isSearchViewShown())
			{
				menu.add(1, R.id.idMultiSelect2_remove, 18, R.string.remove_from_playlist);
			}
			// -99 means no playlist (see resolveCollectionId), so copy appears on every playlist
			// screen while the feature is on, and never on the plain library list.
			if (this.playlistId != -99 && FeatureFlags.isFileCopyEnabled())
			{
				menu.add(2, R.id.idMultiSelect2_copy, 19, getString(R.string.eq_copy) + "...")
						.setIcon(R.drawable.ic_menu_file_copy);
			}
			// The two loops only look for at least one remote and at least one local item among
			// the checked tracks; a null selection throws into the empty catch and the menu keeps
			// its default items.
			ArrayList<MediaItem> items = trackAdapter.getSelectedTracks();
			boolean hasDownloadable = false;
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

	/**
	 * Builds a cursor for a built-in list, passing the key, baseSelection and the search seed;
	 * getTrackCursor uses key 0 for recently played, 1 for most played and 2 for favorites.
	 */
	public final Cursor createCursor(int key, String seed)
	{
		return new TrackQueryCursor(this, TRACK_PROJECTION_WITH_DATE, key, baseSelection, seed);
	}

	/**
	 * Writes "[count, duration]" to the subtitle and the action bar and shows the no-music message
	 * when the unfiltered library is empty. While the search view is shown it stops after clearing
	 * the adapter's states and leaves the texts unchanged.
	 */
	public final void updateCountHeader(Cursor cursor)
	{
		try
		{
			TrackBrowserActivity.TrackListAdapter adapter = trackAdapter;
			// The states built by onQueryComplete's background load survive this one call; a
			// cursor from any other path has its states rebuilt later, on first use.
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
					// getTotalDuration returns 0 for the unfiltered song list, so only scoped
					// lists show a total duration.
					totalDuration = getTotalDuration(trackCursor);
				}
			}
			else
			{
				trackCount = 0;
			}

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
		// Runs the remove, delete and tag-edit toolbar actions on the checked ids, sorted
		// ascending first; any other id passes through without effect.
		try
		{
			long[] lAudioIDs = trackAdapter.getSelectedIds();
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
		// Defaults first (title ascending, song-tab layout and art keys); the branches below
		// override them.
		defaultSortKeyValue = 0;
		defaultSortValue = 0;
		layoutStylePrefKey = "layout_style_preferences_song";
		albumArtPrefKey = "ShowAlbumartOnSongsTab";
		// A playlist name wins over every other filter here, then genre, artist, album artist and
		// composer; getTrackCursor checks the playlist later, after those filters.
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
				// Each ordinary playlist keeps its own sort keys, suffixed with its name, and
				// defaults to play order (10); e.g. playlist "42" uses
				// track_sort_mode_for_playlists_42.
				sortModePrefKey = "track_sort_mode_for_playlists_" + playlistName;
				sortOrderPrefKey = "track_sort_order_for_playlists_" + playlistName;
				defaultSortKeyValue = 10;
			}
			layoutStylePrefKey = "layout_style_preferences_playlist_for_track";
			albumArtPrefKey = "ShowAlbumartOnPlaylistTab";
			largeAlbumArtPrefKey = "show_large_albumart_playlist";
			
			// In the queue, isEditing switches to the now-playing layout and art keys.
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
	public void onMultiSelectToolbarCreated(View root)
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

	/**
	 * Asks for a query and finds the next track whose title, artist or album contains it, ignoring
	 * case and accents, then selects and highlights that row and scrolls to it. runNow runs both
	 * steps on the calling thread.
	 */
	public final void showFindDialog()
	{
		new SearchDialog(this, new SearchDialog.OnSearchListener()
		{
			@Override
			public void onSearch(final String query)
			{
				runNow(new BackgroundTask.TaskCallback()
				{
					public int foundIndex = -1;

					@Override
					public boolean doInBackground() {
						// The cursor is shared with the adapter, so its position is saved here and
						// restored after the scan.
						int savedCursorPos = trackCursor.getPosition();
						// Search starts after the selected item, or at the top of the visible part
						int startIndex = Math.min(Math.max(selectedPosition+1, 0),
								trackCursor.getCount()-1);

						// Example: selectedPosition 3 on a 50-row cursor starts at 4, but if rows
						// 20 to 30 are visible the scan starts at 20 instead.
						if (startIndex < trackListView.getFirstVisiblePosition()
								|| startIndex > trackListView.getLastVisiblePosition())
						{
							startIndex = trackListView.getFirstVisiblePosition();
						}

						try
						{
							int titleColumn = trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
							int artistColumn = trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
							int albumColumn = trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
							// Throws when the display-name column is missing, which ends the scan
							// in the catch with no hit.
							trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
							for (int i=startIndex; i<trackCursor.getCount(); ++i)
							{
								trackCursor.moveToPosition(i);
								String title = trackCursor.getString(titleColumn);
								String artist = trackCursor.getString(artistColumn);
								String album = trackCursor.getString(albumColumn);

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
						trackCursor.moveToPosition(savedCursorPos);

						// The outcome travels in foundIndex; the return value is not used.
						return false;
					}

					@Override
					public void onPostExecute(boolean result)
					{
						try
						{
							// A miss stores -1, so the next search starts from row 0, or from the
							// first visible row when row 0 is scrolled away.
							selectedPosition = foundIndex;
							if (foundIndex >= 0)
							{
								if (trackCursor instanceof AudioCursor)
								{
									AudioCursor audioCursor = (AudioCursor) trackCursor;
									// The adapter's currentTrack makes bindView highlight this row
									// once and then clear it.
									trackAdapter.currentTrack = audioCursor.getItem(foundIndex);
								}
								else
								{
									trackAdapter.currentTrack = trackAdapter.getTrackAt(foundIndex);
								}
								trackListView.invalidateViews();

								// Passing the index makes onLayoutChanged scroll to it rather than
								// to the playing track.
								updateAdapter(true, true, foundIndex);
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

	/** The multi-select toolbar's buttons (Browser_Base): the checked tracks are played or handed on. */
	@Override
	public boolean performAction(int id)
	{
		// The base class gets the first chance; only the ids it leaves are handled here.
		if (super.performAction(id))
			return true;
		// Play and shuffle act on the checked tracks only, then leave multi-select mode.
		if (id == R.id.idMultiSelect2_play || id == R.id.idMultiSelect2_shuffle)
		{
			ArrayList<MediaItem> items = trackAdapter.getSelectedTracks();
			if (id == R.id.idMultiSelect2_shuffle)
				Collections.shuffle(items);
			MediaActions.playTracks(this, items, -1, false);
			exitMultiSelectMode();
			return true;
		}
		ArrayList<MediaItem> selected = trackAdapter.getSelectedTracks();
		if (id == R.id.idMultiSelect2_selectAll)
			trackAdapter.setAllSelected(isAllSelected(), true);
		else if (id == R.id.idMultiSelect2_share)
			MediaActions.shareTracks(this, null, selected);
		else if (id == R.id.idMultiSelect2_copy)
			copyTracksToFolder(selected);
		else if (id == R.id.idMultiSelect2_download) {
			// Download keeps only remote items, walking backwards so each removal leaves the
			// indices still to visit unchanged.
			for (int i = selected.size() - 1; i >= 0; i--)
				if (!selected.get(i).isRemote())
					selected.remove(i);
			confirmItemAction(selected.toArray(new MediaItem[0]));
		}
		// Every remaining id is also offered to handleMenuAction and handleSelectedAction; ids
		// they don't know do nothing there, and the method reports handled in any case.
		handleMenuAction(id);
		handleSelectedAction(id, false);
		return true;
	}

	/**
	 * Enqueues the checked tracks with type 3 for add-to-now-playing or 2 for play-next, or opens
	 * the add-to-playlist dialog with playlistName and shuffle; other ids do nothing.
	 */
	public final void handleSelectedAction(int curAction, boolean shuffle)
	{
		try
		{
			ArrayList<MediaItem> items = trackAdapter.getSelectedTracks();

			switch (curAction)
			{
			case R.id.idMultiSelect2_addToNowPlaying:
			{
				MediaActions.enqueueTracks(this, items, 3);
			}
			break;
			case R.id.idMultiSelect2_playNext:
			{
				MediaActions.enqueueTracks(this, items, 2);
			}
			break;
			case R.id.idMultiSelect2_addToPlaylist:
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

	/**
	 * Searches online by artist (34), album (35) or track (36) using the selected row's tags. When
	 * any of artist, album or title is empty it first rereads them from the file at selectedPath
	 * in a BackgroundTask and searches afterward; an unsuccessful search shows a toast.
	 */
	public final void performSearch(final int flags, final int what)
	{
		if (!TextUtils.isEmpty(selectedArtist) && !TextUtils.isEmpty(selectedAlbum) && !TextUtils.isEmpty(selectedTitle))
		{
			switch (what)
			{
			case 34:
			{
				if (!searchMediaArtist(selectedArtist))
				{
					Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
				}
			}
			break;
			case 35:
			{
				if (!searchMediaAlbum(selectedArtist, selectedAlbum))
				{
					Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
				}
			}
			break;
			case 36:
			{
				if (!launchMediaSearch(selectedArtist, selectedTitle))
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
					// Overwrites the selected* tag fields, so later menu actions on the same row
					// see the tags read from the file.
					MediaInfo info = AlbumArtLoader.readTrackInfo(activity, activity.selectedPath, -1, -1, 0, false,
							TrackBrowserActivity.this.characterSet);
					selectedArtist = info.artist;
					selectedAlbum = info.album;
					selectedTitle = info.title;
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
						if (!activity.searchMediaArtist(activity.selectedArtist))
						{
							Toast.makeText(TrackBrowserActivity.this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
						}
					}
					break;
					case 35:
					{
						TrackBrowserActivity activity = TrackBrowserActivity.this;
						if (!activity.searchMediaAlbum(activity.selectedArtist, selectedAlbum))
						{
							Toast.makeText(TrackBrowserActivity.this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
						}
					}
					break;
					case 36:
					{
						TrackBrowserActivity activity = TrackBrowserActivity.this;
						if (!activity.launchMediaSearch(activity.selectedArtist, selectedTitle))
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
		// When applyBlurBackground accepts the bitmap it is kept for later reapplication;
		// otherwise BitmapBackground draws it over the theme background colour, passing 0 or 0.4
		// according to albumArtBw. A null bitmap is passed to applyBlurBackground to reset.
		AbsListView listView = trackListView;
		if (bitmap != null)
		{
			if (applyBlurBackground(trackListView, browseMode, bitmap))
				albumArtBitmap = bitmap;
			else
			{
				int bgColor = ColorUtils2.withAlpha(ThemeUtils.getBackgroundColor(), ThemeUtils.getBackgroundAlpha());
				BitmapBackground.applyBackground(this, listView, bitmap, false, 0, albumArtBw ? 0 : 0.4f, ThemeUtils.getBackgroundBlendMode(), 1, null, bgColor, 0);
			}
		}
		else
		{
			applyBlurBackground(trackListView, browseMode, null);
		}
	}

    @Override
    public void resetPlaybackState() 
    { 
        super.resetPlaybackState();
		// Reapply the album art background
		setAlbumArt(albumArtBitmap);
    }

	/**
	 * Builds id, title and artist items for the given cursor rows using the adapter's column
	 * indices, and restores the cursor's position; any failure, such as a position the cursor
	 * cannot read, returns null.
	 */
	public final MediaItem[] getMediaItems(Cursor queueTrackCursor, int[] positions)
	{
		try
		{
			MediaItem[] items = new MediaItem[positions.length];
			int currentPos = queueTrackCursor.getPosition();
			for (int i=0; i<positions.length; ++i)
			{
				queueTrackCursor.moveToPosition(positions[i]);

				items[i] = new MediaItem(queueTrackCursor.getLong(trackAdapter.audioIdColumn),
						queueTrackCursor.getString(trackAdapter.titleColumn),
						queueTrackCursor.getString(trackAdapter.artistColumn));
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
			// Only header mode 2 has its info lines and icon updated here.
			if (getHeaderMode() == 2)
			{
				View headerView = getAlbumHeaderView(getHeaderMode());
			
				TextView albumInfoLine1, albumInfoLine3;
				albumInfoLine1 = (TextView)headerView.findViewById(R.id.albuminfo_line1);
				albumInfoLine3 = (TextView)headerView.findViewById(R.id.albuminfo_line3);

				// Change header text size
				int[] textSizes = MediaActions.getTextSizes(this, textSize);
				if (textSizes[0] != 0)
				{
					albumInfoLine1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizes[0]*1.2f);
					albumInfoLine3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizes[3]*1.2f);
				}

				// Reset text
				albumInfoLine1.setText(getTitle());

				String subtitle = subtitleText.getText().toString();
				// Reuses the text updateCountHeader wrote, dropping its brackets; e.g. "[12
				// songs]" becomes "12 songs".
				if (subtitle.startsWith("[") && subtitle.endsWith("]"))
				{
					albumInfoLine3.setText(subtitle.substring(1, subtitle.length()-1));
				}
				else
				{
					// Without a bracketed subtitle, the count and duration are computed again from
					// trackCursor.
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
					// The art source follows the same precedence as initPreferenceKeys: playlist,
					// genre, artist, album artist, composer; the plain library list gets no
					// request.
					if (playlistName != null)
					{
						request = new ArtworkRequest(4, "playlist_" + playlistId, albumArt, -1, -1, -1, null, Long.toString(playlistId), null, null);
					}
					else if (genreId != null)
					{
						request = new ArtworkRequest(2, "genre_" + genreId, albumArt, -1, -1, -1, null, genreId, null, null);
					}
					else if (artistId != null)
					{
						// Long.valueOf throws for a non-numeric artist id, which ends the whole
						// update in the catch.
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
					// The three artist-like lists attach the artist name (unless it repairs to the
					// unknown-artist text), the icon's background area and the saved
					// artist_image_search_method to the request.
					if ((artistId != null) || (albumArtistFilter != null) || (composerFilter != null) )
					{
						String displayName = "";
						String unknown = getString(R.string.unknown_artist_name);
						if (!TextUtils.isEmpty(artistName))
						{
							displayName = TextHelper.repairEncodingOrDefaultTrimmed(artistName, unknown, characterSet);
						}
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
						albumArtLoader.loadImageAsync(request);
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
				// Any other name must be a number; e.g. "42" gives 42, while a non-numeric name
				// throws and leaves -99.
				playlistId = Long.valueOf(playlistName);
			}
        }
        catch (Exception e)
        {
        	playlistId = -99;
        }
    }

	/**
	 * Requeries only for user playlists (isAlbumGroup); other lists keep their cursor.
	 * handlePreferenceChange calls this on TagChanged.
	 */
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

	/**
	 * Only the playlist-track key takes its default from the playlist layout preference (its 2
	 * variant in orientation 2); all other keys default to 1. A non-numeric stored string makes
	 * Integer.valueOf throw.
	 */
	@Override
	public int getDefaultLayoutStyle()
	{
		if (TextUtils.equals(layoutStylePrefKey, "layout_style_preferences_playlist_for_track"))
		{
			if (getOrientation() == 2)
			{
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
			// e.g. layout_style_preferences_song becomes layout_style_preferences_song2.
			return layoutStylePrefKey + "2";
		}
		return layoutStylePrefKey;
	}

	/**
	 * A content observer reported a change: ImageLoader's memory cache is cleared (argument -1)
	 * and the list is queried again.
	 */
	@Override
	public void onContentRefresh()
	{
		super.onContentRefresh();
		try
		{
			if (trackAdapter != null)
			{
				Logger.log("CONTENT: TrackBrowser: onContentChanged by observer");
				ImageLoader.clearMemoryCache(-1);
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
			// The unfiltered song list reports 0.
			if (!hasActiveFilter())
			{
				return totalDuration;
			}
			// An AudioCursor keeps its own total.
			if (cursor instanceof AudioCursor)
			{
				return ((AudioCursor) cursor).getTotalDuration();
			}
			// The adapter's sum is 0 when any loaded track has duration 0 and -1 when no states
			// are loaded; only -1 leads to summing the cursor's duration column below.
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

	/**
	 * Requeries with the current filter text and content set. In that mode every branch of
	 * getTrackCursor loads asynchronously and returns null, so the new cursor arrives later
	 * through onQueryComplete or onCursorLoaded.
	 */
	public final Cursor refreshCursor()
	{
		if (trackAdapter != null)
		{
			Logger.log("TrackBrowser: getCursor: constraint: " + emptyText);
			// emptyText starts as "" rather than null.
			return getTrackCursor(trackAdapter.getQueryHandler(), emptyText, true);
		}
		return null;
	}

	/**
	 * The queue's submenu drops ids 89 and 84.
	 */
	@Override
	public SubMenu buildSubMenu(Menu menu, int id)
	{
		SubMenu subMenu = super.buildSubMenu(menu, id);
		if (playlistId == -4)
		{
			subMenu.removeItem(89);
			subMenu.removeItem(84);
		}
		return subMenu;
	}
    public long artistId2;
    public long albumId2;

    /**
     * Builds the selection and the cursor for the current scope, checked in this order: genre,
     * artist, album artist, composer, playlist (queue, recently played, most played, favorites,
     * podcasts, recently added, MediaStore or virtual playlist), else the whole library. With
     * content false it queries on the calling thread and returns the cursor, as the adapter's
     * filter path needs; with content true the query runs asynchronously. It ends by observing the
     * scope's URI through applyUri.
     */
    public final Cursor getTrackCursor(TrackListAdapter.TrackQueryHandler queryHandler,
            String search, boolean content) {

        // Title order applies while rebuildSortClause has not set a clause.
        if (this.baseSelection == null)
            this.baseSelection = "title_key COLLATE UNICODE ASC";

        Cursor cursor = null;
        Uri contentUri = null;
        WhereClause where = new WhereClause();
        where.appendClause("title != ''");

        // Genre members are read through the genre's own URI; the artist, album-artist and
        // composer branches filter the whole audio table instead.
        if(genreId != null) {
            long genreId = Long.valueOf(this.genreId);
            contentUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);

            // Genre lists get the folder and extra filters in every case here, unlike
            // queryGenreTracks where useFilter decides.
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
        } else if (this.albumArtistFilter != null) {
            where.appendClause(" AND album_artist LIKE ?");
            where.addArg(albumArtistFilter);
            where.appendClause(" AND is_music=1");
            // The album artist and composer are bound as arguments of a LIKE, so a name without
            // wildcards matches the whole value, case-insensitively for ASCII in SQLite.
            Logger.log("Query: Trackbrowser: getTrackCursor: where -> " + where.getClause());
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            appendSearchFilter(search, where);
            cursor = queryHandler.query(contentUri, TRACK_PROJECTION,
                    where.getClause(), where.getArgs(), this.baseSelection, content);
        } else if (this.composerFilter != null) {
            where.appendClause(" AND composer LIKE ?");
            where.addArg(composerFilter);
            where.appendClause(" AND is_music=1");
            Logger.log("Query: Trackbrowser: getTrackCursor: where -> " + where.getClause());
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            appendSearchFilter(search, where);
            cursor = queryHandler.query(contentUri, TRACK_PROJECTION,
                    where.getClause(), where.getArgs(), this.baseSelection, content);
        } else if (this.playlistName != null) {
            // Playlists start with drag reordering allowed; the branches below clear it again when
            // the stored sort is not play order ascending.
            this.initialized = true;
            // This branch needs MediaActions.service. If the service is null, no cursor is
            // built and nothing is delivered.
            if (this.playlistId == -4L) {
                if (MediaActions.service != null) {
                    if (!content) {
                        // Synchronous path: an empty queue closes the screen, and the cursor is
                        // still returned.
                        cursor = new NowPlayingCursor(this, MediaActions.service,
                                TRACK_PROJECTION_WITH_DATE);
                        if (cursor.getCount() == 0)
                            this.finish();
                    } else {
                        // The queue cursor is built inside a BackgroundTask and delivered through
                        // onCursorLoaded.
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
                // createCursor keys 0, 1 and 2 back recently played, most played and favorites;
                // each runs synchronously or in a BackgroundTask like the queue.
                if (!content) {
                    cursor = createCursor(0, search);
                } else {
                    BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback() {
                        public Cursor result;
                        @Override
                        public boolean doInBackground() {
                            this.result = createCursor(0, search);
                            return true;
                        }
                        @Override
                        public void onPostExecute(boolean success) {
                            onCursorLoaded(this.result);
                        }
                    });
                }
                // The content provider's URI is handed to applyUri for observation.
                contentUri = JMediaContentProvider.contentUri;
            } else if (this.playlistId == -11L) {
                if (!content) {
                    cursor = createCursor(1, search);
                } else {
                    BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback() {
                        public Cursor result;
                        @Override
                        public boolean doInBackground() {
                            this.result = createCursor(1, search);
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
                            this.result = createCursor(2, search);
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
                // Podcasts are library rows flagged is_podcast.
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                appendSearchFilter(search, where);
                cursor = queryHandler.query(contentUri, TRACK_PROJECTION, where.getClause(),
                        where.getArgs(), this.baseSelection, content);
            } else if (this.playlistId == -1L) {
                // Recently added adds MediaActions.getPodcastFilterClause; its order comes from
                // baseSelection, by default date added, descending (type 7, direction 1).
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                appendSearchFilter(search, where);
                where.appendClause(" AND " + MediaActions.getPodcastFilterClause(this));
                cursor = queryHandler.query(contentUri, TRACK_PROJECTION, where.getClause(),
                        where.getArgs(), this.baseSelection, content);
            } else {
                try {
                    // MediaStore playlists query their members table with PLAYLIST_PROJECTION;
                    // virtual playlists are built as a PlaylistCursor.
                    if (!PlaylistIds.isVirtualPlaylist(this.playlistId)) {
                        contentUri = MediaStore.Audio.Playlists.Members.getContentUri("external", this.playlistId);
                        try {
                            appendSearchFilter(search, where);
                            if (this.baseSelection == null)
                                this.baseSelection = "play_order";
                            cursor = queryHandler.query(contentUri, PLAYLIST_PROJECTION, where.getClause(),
                                    where.getArgs(), this.baseSelection, content);
                            // Dragging rewrites the member order, so it is allowed only while the
                            // list is sorted by play order ascending (isDefaultSortOrder); the
                            // drop listener is then refreshed.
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
                            final long playlistId = this.playlistId;
                            BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback() {
                                public Cursor result;
                                @Override
                                public boolean doInBackground() {
                                    this.result = new PlaylistCursor(
                                            TrackBrowserActivity.this,
                                            playlistId,
                                            getTrackProjection(),
                                            baseSelection,
                                            search);
                                    return true;
                                }
                                @Override
                                public void onPostExecute(boolean success) {
                                    onCursorLoaded(this.result);
                                }
                            });
                        }
                        // The members URI for the same id is still computed and observed.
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
                    cursor = null;
                    contentUri = null;
                }
            }
        } else {
            // Whole-library list: music only, with the folder and extra filters and the search
            // terms.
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
        if (cursor != null && content)
            this.onCursorLoaded(cursor);
        // applyUri registers an observer only once and skips a null URI.
        this.applyUri(contentUri);
        return cursor;
    }

    /**
     * Sizes items and paddings for the current layout and tells albumArtLoader how many art
     * requests to run in parallel: one per visible cell in grids, one per visible row in lists.
     * Returns false before the adapter exists.
     */
    @Override
    public boolean applyBottomInset() {
        super.applyBottomInset();
        if (trackAdapter == null)
            return false;

        // In drag-edit mode the view is a TouchInterceptor, so no GridView cast is made.
        GridView gridView =
                !dragDropEnabled ? (GridView)trackListView : null;

        // Grid layouts: margin from albumArtLoader, or its wide margin when
        // layout_style_grid_margin is set; e.g. width 1080 with padding 16 hands 1048 to
        // calculateColumnWidth, and 340-wide columns in a 1700-high view give 3 per row times 5
        // rows, so parallelism 15.
        if (MediaActions.getLayoutType(browseMode) != 0) {
            int padding = this.albumArtLoader.gridMargin;
            SharedPreferences sp = this.prefs;
            boolean smallMargin = sp.getBoolean("layout_style_grid_margin", false);
            if (smallMargin)
                padding = albumArtLoader.wideGridMargin;

            int width = gridView.getWidth() - padding * 2;
            int columnWidth = this.albumArtLoader.calculateColumnWidth(width, padding);

            trackAdapter.setItemSize(columnWidth, false);

            gridView.setColumnWidth(columnWidth);
            gridView.setPadding(padding, getMultiSelectToolbarHeight() + padding, padding, getContentBottomOffset() + padding);
            gridView.setHorizontalSpacing(padding);
            gridView.setVerticalSpacing(padding + albumArtLoader.labelHeight * 3 / 2);

            int availableWidth = trackListView.getWidth();
            int availableHeight = trackListView.getHeight();
            int itemsPerRow = availableWidth / columnWidth;
            int rowCount = availableHeight / columnWidth;
            albumArtLoader.setRequestParallelism(itemsPerRow * rowCount);
        } else {
            // List layouts: row height from the layout style and text size, with grid margins when
            // MediaActions enables them.
            int itemHeight = MediaActions.getItemHeight(this, browseMode, textSize);
            boolean grid = MediaActions.isGridMarginEnabled(this, browseMode);
            trackAdapter.setItemSize(itemHeight, grid);

            trackAdapter.setLayoutAndTextSize(browseMode, textSize);

            // The TouchInterceptor is given the row height; only the top and bottom paddings leave
            // room for the toolbar and the bottom content.
            if (dragDropEnabled) {
                ((TouchInterceptor)trackListView).setItemHeight(itemHeight);
                trackListView.setPadding(0, getMultiSelectToolbarHeight() + 0, 0, getContentBottomOffset() + 0);
            } else if (gridView != null) {
                gridView.setPadding(0, getMultiSelectToolbarHeight() + 0, 0, getContentBottomOffset() + 0);
                gridView.setHorizontalSpacing(0);
                gridView.setVerticalSpacing(0);
            }

            // e.g. a 1600-pixel list with 100-pixel rows allows 16 parallel requests.
            int listHeight = trackListView.getHeight();
            int rowsAvailable = listHeight / itemHeight;
            albumArtLoader.setRequestParallelism(rowsAvailable);
        }
        return true;
    }

    /**
     * Optionally redraws the rows, then lets onLayoutChanged scroll to id, or to the playing track
     * when id is negative.
     */
    public final void updateAdapter(boolean reload, boolean saveScroll, int id) {
        if (trackAdapter == null)
            return;
        if (reload)
            trackAdapter.notifyDataSetChanged();
        this.onLayoutChanged(saveScroll, id);
    }

    /**
     * Editable lists take over the last slot of the settings arrays for the large-album-art
     * switch, which defaults to on; getControlNames appends its label at the matching end.
     */
    @Override
    public void loadPreferenceFlags(String[] control, boolean[] check, boolean[] warning) {
        super.loadPreferenceFlags(control, check, warning);
        if (!this.isEditable())
            return;

        int newIndex = control.length - 1;

        control[newIndex] = largeAlbumArtPrefKey;
        check[newIndex] = this.prefs.getBoolean(this.largeAlbumArtPrefKey, true);
        warning[newIndex] = false;
    }

    /**
     * Swipe entry point: reads row itemId (with track id itemRef) into the selected* fields, then
     * runs checkedId as a context-menu id; e.g. the play button stores 5, which runs PLAY_ITEM.
     */
    public boolean handleMenuSelection(int checkedId, int itemId, long itemRef) {
        this.prepareContextMenu(itemId, itemRef);
        return this.onContextItemSelected2(checkedId);
    }

    @Override
    public List<CharSequence> getControlNames() {
        List<CharSequence> controls = super.getControlNames();
        if (!this.isEditable())
            return controls;
        controls.add(this.getString(R.string.show_large_albumart_title));
        return controls;
    }

    /**
     * Hands a non-empty cursor to a ProgressTask with its row count, the given mode and the
     * callback; a null cursor returns at once, and an empty one is closed. Exceptions are
     * swallowed.
     */
    public final void loadCursorAsync(Cursor cursor, int mode, final TrackListCallback callback) {
        if (cursor == null)
            return;

        try {
            int count = cursor.getCount();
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

    /**
     * Last step of every asynchronous load: installs the cursor on the adapter (which updates
     * trackCursor and calls handleCursor), then sets the title. A cursor arriving after onDestroy
     * is closed instead.
     */
    public void onCursorLoaded(Cursor cursor) {
        if (this.trackAdapter == null) {
            if (cursor != null) cursor.close();
            return;
        }
        this.trackAdapter.changeCursor(cursor);

        // With no cursor the context menu closes and the requery is retried after one second
        // through refreshTask.
        if (this.trackCursor == null) {
            this.closeContextMenu();
            this.trackListView.postDelayed(refreshTask, 1000L);
            return;
        }

        this.updateTitle();

        try {
            // Warns that the root music folder hides everything only for an empty library or genre
            // list, with a folder filter in place, no type-to-filter text and a root_music_folder
            // value set.
            if (!this.canPlayAll) {
                int count = this.trackCursor.getCount();
                if (count == 0 && this.artistId == null && this.albumArtistFilter == null &&
                        this.composerFilter == null && (this.genreId != null || this.playlistName == null)) {
                    WhereClause where = new WhereClause();
                    MediaActions.appendFolderFilter(this, where);
                    String clause = where.getClause();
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

    /**
     * Scrolls to newIndex, or when it is negative to the playing track: the queue uses the
     * service's queue position, other playlists pass -1, and library lists search the loaded
     * states. It runs only after a connection event, a size change or an explicit index, and
     * clears isConnected each time.
     */
    @Override
    public void onLayoutChanged(boolean isSizeChanged, int newIndex) {
        if (this.isConnected || isSizeChanged || newIndex >= 0) {
            MediaItem currentItem = MediaActions.getCurrentItem();
            if (currentItem != null && currentItem.isValid() &&
                    this.trackAdapter != null && this.trackAdapter.getItemCount() > 0) {
                if (newIndex < 0) {
                    long playlistId = this.playlistId;
                    try {
                        if (playlistId == -4L) {
                            newIndex = this.playbackService.getQueuePosition();
                        } else if (playlistId != -99L) {
                            newIndex = -1;
                        } else {
                            // indexOfTrack gives -1 when the states are not loaded or the track is
                            // absent.
                            newIndex = this.trackAdapter.indexOfTrack(currentItem);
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

    /**
     * Finds the list, sets the grid columns (one for list layouts, AUTO_FIT otherwise), wires drag
     * editing or text filtering, adds the album header for editable lists and installs the row
     * click handler before registering the list with the base class.
     */
    public final void setupListView() {
        this.trackListView = (AbsListView)this.findViewById(R.id.list);
        if (!this.dragDropEnabled) {
            if (MediaActions.getLayoutType(browseMode) == 0) {
                ((GridView)trackListView).setNumColumns(1);
            } else {
                ((GridView)trackListView).setNumColumns(GridView.AUTO_FIT);
            }
        }
        if (this.dragDropEnabled) {
            this.updateDropListener(true);
            ((TouchInterceptor)this.trackListView).setRemoveMode(-1);
            ((ListView)this.trackListView).setDivider(null);
        } else {
            this.trackListView.setTextFilterEnabled(true);
        }

        if (FeatureFlags.isAlbumInfoHeaderEnabled()) {
            if (this.isEditable()) {
                int headerType = this.isPlaylistMode ? 2 : 1;
                this.updateAlbumHeader(this.trackListView, headerType, true);
            }
        }
        // Tap order: an active list filter is cleared first, then empty lists ignore taps,
        // multi-select toggles the row, a double tap is dropped, and only then does the row act.
        this.trackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> av, final View view, final int position, long trackId) {
                    try {
                        if (TrackBrowserActivity.this.clearListFilter())
                            return;
                        if (trackCursor.getCount() == 0)
                            return;
                        if (trackAdapter != null && trackAdapter.isMultiSelectMode()) {
                            trackAdapter.toggleSelected(position);
                            return;
                        }
                        if (TrackBrowserActivity.this.isDoubleTap(position))
                            return;
                        // Outside the queue a tap plays through launchPlaybackMode; in the queue
                        // the service's removeItem is called for that position, in a
                        // BackgroundTask when isInQueue(position) holds, then the list requeries
                        // and redraws.
                        if (!(trackCursor instanceof NowPlayingCursor)) {
                            launchPlaybackMode(position);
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
                                                public void onPostExecute(boolean result) {
                                                    TrackBrowserActivity.this.refreshCursor();
                                                    trackListView.invalidateViews();
                                                    applyBlurBackground(trackListView, browseMode, null);
                                                    // nowPlayingId lets the metachanged broadcast that
                                                    // follows skip its redraw when the queue position
                                                    // equals it.
                                                    nowPlayingId = position;
                                                }
                                            });
                                } else {
                                    MediaActions.service.removeItem(position);
                                    TrackBrowserActivity.this.refreshCursor();
                                    trackListView.invalidateViews();
                                    applyBlurBackground(trackListView, browseMode, null);
                                    nowPlayingId = position;
                                }
                            }
                        }
                    }
                    catch (Exception ex) { }
                }
            });
        super.setListView(this.trackListView, true);
    }

    /**
     * Attaches the drop listener only when drag reordering is allowed, isUpdateList is true and
     * hasSavedState is false; any other call detaches it. Swipe rows call this with false on close
     * and with true on open.
     */
    public void updateDropListener(boolean isUpdateList) {
        try {
            if (this.trackListView instanceof TouchInterceptor) {
                if (this.isDropEnabled() && isUpdateList && !this.hasSavedState())
                    ((TouchInterceptor)this.trackListView).setDropListener(this.dragListener);
                else
                    ((TouchInterceptor)this.trackListView).setDropListener(null);
            }
        } catch (Exception ex) {}
    }

    /**
     * A playlist screen whose id PlaylistIds.isUserPlaylist accepts; it gates removal, the requery
     * on tag changes and the grip styling in bindView.
     */
    public final boolean isAlbumGroup() {
        return this.playlistName != null && PlaylistIds.isUserPlaylist(this.playlistId);
    }

    @Override
    public void toggleMultiSelectMode() {
        super.toggleMultiSelectMode();
        try {
            if (this.isMultiSelectMode())
                this.trackAdapter.setMultiSelectMode(true);
        }
        catch (Exception ex) {}
    }

    public final boolean isDefaultSortOrder() {
        SharedPreferences sp = this.prefs;
        int key = sp.getInt(
                this.sortModePrefKey, this.defaultSortKeyValue);
        SharedPreferences sp2 = this.prefs;
        int value = sp2.getInt(
                this.sortOrderPrefKey, this.defaultSortValue);
        // Only the stored pair 10 and 0 counts as default. The two preferences are read under the
        // keys held in sortModePrefKey and sortOrderPrefKey, falling back to the default fields.
        return key == 10 && value == 0;
    }

    public final boolean isDropEnabled() {
        if (!this.dragDropEnabled)
            return false;
        return this.initialized;
    }

    /**
     * True when FileUtils.isUnknownPath accepts the first argument, or when the second is 0 or
     * less and the first is not empty. Callers pass a path and a track id, and a true result makes
     * them treat the row as a file read by its path rather than a MediaStore track.
     */
    public final boolean isValidTrack(String title, long albumId) {
        if (FileUtils.isUnknownPath(title))
            return true;
        if (albumId <= 0L && !TextUtils.isEmpty(title))
            return true;
        return false;
    }

    /**
     * Clears the selection fields so a failed read leaves no earlier row's data, then builds the
     * menu; a failure returns null, which makes onCreateContextMenu skip the header.
     */
    @Override
    public String[] createContextMenuItems(Menu menu, int folderNum, int position, long menuResId) {
        this.selectedArtistId = -1L;
        this.selectedAlbumId = -1L;
        this.selectedTrackId = -1L;
        this.selectedPath = "";
        this.selectedDisplayName = "";
        try {
            return this.buildContextMenu(menu, position, menuResId);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * The track context menu: reads the row (prepareContextMenu) and adds the items the row and
     * the list allow. Returns the title and artist for the menu header.
     */
    public final String[] buildContextMenu(Menu menu, int position, long id) {
        prepareContextMenu(position, id);
        boolean hasTrackId = selectedTrackId >= 0L;
        // Outside the queue the menu starts with play-all-from-this and the two now-playing items.
        if (playlistId != -4L) {
            menu.add(0, ENQUEUE_ITEM, 0, R.string.play_all_from_this);
            menu.add(0, REMOVE_FROM_LIST, 0, R.string.insertToNowPlayingPlaylist_contextmenu);
            menu.add(0, EDIT_TAGS, 0, R.string.addToNowPlayingPlaylist_contextmenu);
        }
        menu.add(0, PLAY_ITEM, 0, R.string.play_selection);
        // Favorite, playlist, tag-edit, art-download, share and goto items need a MediaStore id;
        // rows read by path get -1 from prepareContextMenu and lose them.
        if (hasTrackId) {
            menu.add(1, SAVE_FAVE_FLAG, 0, JMediaContentProvider.isFavorite(this, new MediaItem(selectedTrackId))
                    ? R.string.remove_from_favorites : R.string.add_to_favorites);
            menu.add(1, ADD_TO_PLAYLIST, 0, R.string.add_to_playlist);
        }
        if (isAlbumGroup() || isPlaylistGroup()) {
            menu.add(1, REMOVE_PLAYLIST_ITEM, 0, R.string.remove_from_playlist);
        }
        // Delete is always listed but disabled when FileUtils.isDeletable rejects the path.
        menu.add(2, DELETE_ITEM, 0, R.string.delete_item).setEnabled(FileUtils.isDeletable(selectedPath, false));
        menu.add(2, MANUAL_TAG_EDIT, 0, R.string.action_item_edit_tag).setEnabled(hasTrackId);
        // Network files offer download (MORE) in place of copy.
        if (FileUtils.isNetworkPath(selectedPath)) {
            menu.add(2, MORE, 0, getString(R.string.download) + "...");
        } else if (FeatureFlags.isFileCopyEnabled()) {
            menu.add(2, COPY_TO_FOLDER, 0, getString(R.string.eq_copy) + "...");
        }
        menu.add(3, BATCH_DOWNLOAD_ALBUMART, 0, R.string.action_item_youtube_search);
        if (hasTrackId) {
            menu.add(3, DOWNLOAD_ALBUMART, 0, R.string.action_item_download_albumart);
            if (FeatureFlags.isShareEnabled()) {
                menu.add(3, SHARE_ITEM, 0, getString(R.string.share) + "...").setIcon(R.drawable.ic_menu_share);
            }
            // Goto-artist is left out on an artist's own list.
            if (FeatureFlags.isGotoEnabled() && !fromGoto) {
                if (artistId == null) menu.add(3, SHOW_ARTIST, 0, R.string.goto_artist);
                menu.add(3, SHOW_ALBUM, 0, R.string.goto_album);
            }
        }
        menu.add(3, SEARCH_TRACK, 0, getString(R.string.search_title) + "...");
        if (hasTrackId) {
            if (playlistId == -3L) {
                menu.add(4, MARK_AS_NON_PODCAST, 0, R.string.podcast_revert_menu);
            } else {
                menu.add(4, MARK_AS_PODCAST, 0, R.string.podcast_insert_menu);
            }
            if (!MediaActions.isRingtoneBlocked(this, selectedTrackId)) {
                menu.add(4, SET_AS_RINGTONE, 0, MediaActions.isRingtone(this, selectedTrackId)
                        ? R.string.ringtone_unset_menu : R.string.ringtone_menu_short);
            }
        }
        menu.add(4, SHOW_FILE_INFO, 0, R.string.file_info);

        // The header title falls back to the display name, and the artist is dropped when blank or
        // unknown.
        String title = TextUtils.isEmpty(selectedTitle) ? selectedDisplayName : selectedTitle;
        return new String[] { TextHelper.fixMojibakeTrimmed(title, characterSet),
                TextHelper.isBlankOrUnknown(selectedArtist) ? null : TextHelper.fixMojibakeTrimmed(selectedArtist, characterSet) };
    }

    /** Whether a row's text and art can be read from its path (not for rows without a known path). */
    public boolean canBrowsePath(String path) {
        return !FileUtils.isUnknownPath(path);
    }

    /** Empties a built-in list: 0 recently played, 1 most played, 2 favorites (keys of TrackQueryCursor). */
    public final void refreshSpecialPlaylist(int key) {
        if (key == 0) {
            JMediaContentProvider.resetPlayTime(this);
        } else if (key == 1) {
            JMediaContentProvider.resetPlayCount(this);
        } else {
            JMediaContentProvider.resetRating(this);
        }
        refreshCursor();
    }

    /** Asks for an .m3u file name in the music folder; the list is written in onActivityResult (87). */
    public final void exportPlaylist(long id, String name) {
        Intent intent = new Intent(this, SaveFileDialog.class);
        intent.putExtra("dir", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath());
        intent.putExtra("name", name);
        intent.putExtra("playlist_id", id);
        startActivityForResult(intent, 87);
    }

    /** Lets the user pick an .m3u file; its entries join the list in onActivityResult (88). */
    public final void showPlaylistImport(long id, String name) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.playlist_import)), 88);
    }

    /** Reads the picked m3u file (a copy when it is not a plain file) and adds its entries. */
    public final void importPlaylistFile(Uri uri) throws IOException {
        File file;
        // Plain file URIs are read in place; any other URI is first copied to import.m3u in the
        // cache directory, replacing an earlier copy.
        if ("file".equals(uri.getScheme())) {
            file = new File(uri.getPath());
        } else {
            file = new File(getCacheDir(), "import.m3u");
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            try {
                FileDeleter.copyStream(in, out);
            } finally {
                // Both streams close even when the copy throws; the exception still reaches
                // onActivityResult, which shows it in a toast.
                in.close();
                out.close();
            }
        }
        // The id is captured now, so the listener adds to the list that started the import.
        final long id = playlistId;
        PlaylistUtils.importM3u(this, file, new PlaylistUtils.PlaylistLoadListener() {
            @Override
            public void onPlaylistLoaded(ArrayList<MediaItem> items) {
                // The queue enqueues the imported items with type 3, other lists append them
                // through addToPlaylist; the list is then requeried.
                if (id == -4L) {
                    MediaActions.enqueueTracks(TrackBrowserActivity.this, items, 3);
                } else {
                    MediaActions.addToPlaylist(TrackBrowserActivity.this, id, items, false);
                }
                refreshCursor();
            }
        });
    }

    /**
     * A playlist screen whose id PlaylistIds.isVirtualPlaylist accepts; getTrackCursor builds
     * those lists as a PlaylistCursor.
     */
    public final boolean isPlaylistGroup() {
        return this.playlistName != null && PlaylistIds.isVirtualPlaylist(this.playlistId);
    }

    // ── Constants ────────────────────────────────────────────────────────────

    private static final int ADD_TO_PLAYLIST = 1;
    /**
     * Ids of the track context menu handled in onContextItemSelected2, ADD_TO_PLAYLIST above
     * included; the swipe buttons pass the same numbers through rememberSwipe.
     */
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
    /**
     * Same number as the options menu's go-to-current-song item (37).
     */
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
    /**
     * Row last read by prepareContextMenu or found by the find dialog; -1 when there is none.
     */
    public int selectedPosition;
    /**
     * Delayed requery for root_music_folder changes, created once and reposted on each change.
     */
    public Runnable pendingAction2 = null;

    /**
     * Runs a context-menu or swipe action on the row that prepareContextMenu read into the
     * selected* fields. The base class handles its ids first; unknown ids and exceptions return
     * false.
     */
    @Override
    public boolean onContextItemSelected2(int id) {
        if (super.onContextItemSelected2(id)) {
            return true;
        }
        // Go-to-current-song: while playing, the current item is marked for a one-time highlight,
        // then the list redraws and scrolls to the playing track.
        if (id == REFRESH_NOW_PLAYING) {
            // Errors here are ignored and the action still counts as handled
            try {
                MediaPlaybackService service = playbackService;
                if (service != null && trackAdapter != null && service.isPlaying()) {
                    trackAdapter.currentTrack = playbackService.getCurrentItem();
                }
                updateAdapter(true, true, -1);
            } catch (Exception ignored) {
            }
            return true;
        }
        try {
            ArrayList<MediaItem> SelectedItems;
            switch (id) {
                case ADD_TO_PLAYLIST: {
                    SelectedItems = new ArrayList<>();
                    // selectedTrackId is the MediaStore track id here. A negative value means the
                    // row has no id, so the item is built from its path instead. If both are
                    // missing, no dialog is shown.
                    long trackId = this.selectedTrackId;
                    if (trackId >= 0L) {
                        SelectedItems.add(new MediaItem(trackId, this.selectedPath, this.selectedDisplayName));
                    } else if (!TextUtils.isEmpty(this.selectedPath)) {
                        SelectedItems.add(new MediaItem(this.selectedPath, this.selectedDisplayName));
                    }
                    if (!ListUtils.isEmpty(SelectedItems)) {
                        new AddToPlaylistDialog(this, SelectedItems, null, null, false).show();
                    }
                    return true;
                }

                // Toggles the ringtone state of the selected MediaStore track.
                case SET_AS_RINGTONE: {
                    MediaActions.toggleRingtone(this, this.selectedTrackId);
                    return true;
                }

                // Plays just this row (playlist id -1) through launchTrackPlayback, which asks
                // first when something is already playing.
                case PLAY_ITEM: {
                    launchTrackPlayback(
                            new MediaItem(this.selectedTrackId, this.selectedPath, this.selectedDisplayName),
                            -1L, null, false);
                    return true;
                }

                // Stores the row in the activity's currentTrack and collapses the search view.
                case CURRENT_TRACK_MENU: {
                    this.currentTrack = new MediaItem(this.selectedTrackId, this.selectedPath, this.selectedDisplayName);
                    collapseSearchView();
                    return true;
                }

                case DELETE_ITEM: {
                    // Deletable network files go through confirmDeleteItem; when it reports
                    // deletions on a playlist other than the queue, the entry also leaves the
                    // MediaStore or file playlist. Library tracks are deleted by id through
                    // confirmDeleteTracks, and a row with neither does nothing.
                    if (FileUtils.isNetworkPath(this.selectedPath) && FileUtils.isDeletable(this.selectedPath, true)) {
                        this.confirmDeleteItem(
                                new MediaItem(this.selectedPath, this.selectedDisplayName),
                                new Activity_Base.ActionListener() {
                                    @Override
                                    public void onComplete() {
                                    }

                                    @Override
                                    public void onProgress(int deletedCount) {
                                        // Evicts the memory-cache entry keyed by the file's parent
                                        // folder.
                                        ImageLoader.evictFromMemory(FileUtils.getParentPath(
                                                selectedPath));
                                        if (deletedCount > 0
                                                && playlistName != null
                                                && playlistId != -4L) {
                                            if (PlaylistIds.isMediaStorePlaylist(playlistId)) {
                                                TrackBrowserActivity activity = TrackBrowserActivity.this;
                                                MediaActions.removeFromPlaylist(
                                                        activity,
                                                        activity.playlistId,
                                                        new MediaItem[]{new MediaItem(
                                                                selectedTrackId,
                                                                selectedPath,
                                                                null)}
                                                );
                                                TrackBrowserActivity.this.postContentChangedRunnable(0);
                                            } else if (PlaylistIds.isFilePlaylist(playlistId)) {
                                                TrackBrowserActivity activity = TrackBrowserActivity.this;
                                                PlaylistUtils.removeItemsByName(activity, activity.playlistId,
                                                        selectedDisplayName, true);
                                                TrackBrowserActivity.this.postContentChangedRunnable(0);
                                            }
                                        }
                                    }
                                });
                    } else {
                        long trackId = this.selectedTrackId;
                        if (trackId >= 0L) {
                            this.confirmDeleteTracks(new long[] {trackId});
                        }
                    }
                    return true;
                }

                case SEARCH_TRACK:
                // SEARCH_TRACK adds a third choice, so which 2 only occurs there; the choices map
                // to performSearch ids 34, 35 and 36.
                case SEARCH: {
                    List<CharSequence> items = new ArrayList<>();
                    items.add(MediaActions.makeMenuItem(this, R.string.search_artist, R.drawable.ic_menu_artist));
                    items.add(MediaActions.makeMenuItem(this, R.string.search_album, R.drawable.ic_menu_album));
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
                                        activity.performSearch(activity.selectedPosition, 34);
                                    } else if (which == 1) {
                                        activity.performSearch(activity.selectedPosition, 35);
                                    } else {
                                        activity.performSearch(activity.selectedPosition, 36);
                                    }
                                }
                            }).create().show();
                    return true;
                }

                // The podcast flag is written with MediaActions.setPodcastFlag and the outcome
                // shown in a toast.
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
                                            activity.selectedTitle,
                                            selectedArtist,
                                            TrackBrowserActivity.this.characterSet);
                                    // Example: a local file lists four options, so which 0 to 3
                                    // hit length-4 to length-1; a network file lists two, so which
                                    // 0 is length-2 (album art) and which 1 is length-1 (text
                                    // only).
                                    if (which == (itemsArray.length - 4)) {
                                        MediaActions.shareAudioFile(activity, params[0], params[1],
                                                activity.selectedPath, true);
                                    } else {
                                        if (which == (itemsArray.length - 3)) {
                                            new PlaylistTask(activity, true, params[0], params[1],
                                                    activity.selectedTrackId, -1L,
                                                    selectedPath).execute(new Void[0]);
                                        } else {
                                            if (which == (itemsArray.length - 2)) {
                                                new PlaylistTask(activity, false, params[0], params[1],
                                                        activity.selectedTrackId, -1L,
                                                        selectedPath).execute(new Void[0]);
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
                    showFileInfoDialog(this.selectedPath, this.selectedDisplayName);
                    return true;
                }

                // Enqueues the row with type 3, the add-to-now-playing type of
                // handleSelectedAction.
                case EDIT_TAGS: {
                    this.runCurrentTrackAction(3);
                    return true;
                }

                // Downloading album art needs FeatureFlags.isAlbumArtDownloadAllowed and a
                // MediaStore id.
                case DOWNLOAD_ALBUMART: {
                    if (!FeatureFlags.isAlbumArtDownloadAllowed(this)) {
                        MediaActions.showFeatureUnavailable(this, getString(R.string.action_item_download_albumart));
                    } else if (this.selectedTrackId >= 0L) {
                        this.searchBySelectedTrackId(0);
                    }
                    return true;
                }

                // With an id the search uses it; path-only rows search by tags, rereading them
                // from the file when incomplete.
                case BATCH_DOWNLOAD_ALBUMART: {
                    if (this.selectedTrackId >= 0L) {
                        this.searchBySelectedTrackId(1);
                    } else {
                        this.searchSelectedTrack(1);
                    }
                    return true;
                }

                case MANUAL_TAG_EDIT: {
                    long trackId = this.selectedTrackId;
                    if (trackId >= 0L) {
                        this.editTagsForSong(trackId, null);
                    }
                    return true;
                }

                // In the queue the row is removed through the cursor and contentChanged2 keeps the
                // next queuechanged from rebuilding; elsewhere the row is enqueued with type 2,
                // the play-next type of handleSelectedAction.
                case REMOVE_FROM_LIST: {
                    Cursor cursor = trackCursor;
                    if (cursor instanceof NowPlayingCursor) {
                        ((NowPlayingCursor) cursor).removeItem(selectedPosition);
                        trackAdapter.notifyDataSetChanged();
                        trackListView.invalidateViews();
                        this.contentChanged2 = true;
                    } else {
                        this.runCurrentTrackAction(2);
                    }
                    return true;
                }

                // Hands the row, album id included, to confirmItemAction for download.
                case MORE: {
                    confirmItemAction(
                            new MediaItem(this.selectedTrackId, this.selectedPath, this.selectedDisplayName, this.selectedAlbumId));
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
                                new MediaItem(this.selectedTrackId, this.selectedPath, this.selectedDisplayName));
                    } else {
                        this.enqueueTrackNow(this.selectedPosition,
                                new MediaItem(this.selectedTrackId, this.selectedPath, this.selectedDisplayName),
                                true);
                    }
                    return true;
                }

                // Toggles the favorite state of the row, passing its album name.
                case SAVE_FAVE_FLAG: {
                    this.toggleFavorite(new MediaItem(this.selectedTrackId, this.selectedPath, this.selectedDisplayName, this.selectedAlbumId), this.selectedAlbum);
                    return true;
                }

                case SHOW_ARTIST: {
                    this.openArtist(this.selectedArtistId);
                    return true;
                }

                case SHOW_ALBUM: {
                    this.openAlbum(this.selectedAlbumId);
                    return true;
                }

                // Copies just this row through copyTracksToFolder.
                case COPY_TO_FOLDER: {
                    ArrayList<MediaItem> copySelection = new ArrayList<>();
                    copySelection.add(new MediaItem(this.selectedTrackId, this.selectedPath, this.selectedDisplayName));
                    this.copyTracksToFolder(copySelection);
                    return true;
                }

                // Removes the row at selectedPosition from the current playlist.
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
     * True for any scoped list, false only for the whole-library song list; drives the duration
     * total, the no-music message, isEditable, notifySortChanged and the tab icon.
     */
    public final boolean hasActiveFilter() {
        return playlistName != null || genreId != null || artistId != null
                || albumArtistFilter != null || composerFilter != null;
    }

    /**
     * True while the TouchInterceptor reports a drag; bindView then gives user-playlist rows the
     * grip background and left padding.
     */
    public boolean isReordering() {
        boolean reordering = false;
        try {
            AbsListView view = trackListView;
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
                // Only while the list has focus; arrows without Alt keep their normal navigation.
                if (this.trackListView.hasFocus()) {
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
                        // Delete on an empty list falls through to the default handling.
                        if (0 >= this.trackCursor.getCount()) return super.dispatchKeyEvent(event);
                        this.removeTrackAt(this.selectedTrackPosition(), true);
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return super.dispatchKeyEvent(event);
    }

    /** The selected row's track position: the header rows of a header grid are not counted. */
    private int selectedTrackPosition() {
        return this.trackListView instanceof JHeaderGridView ? ((JHeaderGridView) this.trackListView).getSelectedItemIndex()
                : this.trackListView.getSelectedItemPosition();
    }

    /**
     * Runs a task's two steps one after the other on the calling thread. As in BackgroundTask, a
     * failing first step hands false to the second.
     */
    private static void runNow(BackgroundTask.TaskCallback task) {
        boolean result;
        try {
            result = task.doInBackground();
        } catch (Exception e) {
            result = false;
        }
        task.onPostExecute(result);
    }

    /**
     * Moves the selected row one step on Alt+arrow; moves past either end are ignored. The queue
     * moves in memory, with contentChanged2 keeping the coming queuechanged from rebuilding; file
     * playlists move through PlaylistUtils; MediaStore playlists swap play_order with the
     * neighbouring row.
     */
    public final void moveSelectedItem(boolean up) {
        int count = this.trackCursor.getCount();
        int from = this.selectedTrackPosition();
        if (up && from < 1) return;
        if (!up && from >= count - 1) return;
        this.exitMultiSelectMode();
        if (this.trackCursor instanceof NowPlayingCursor) {
            this.contentChanged2 = true;
            MediaActions.markPlaylistModified(this, -4L);
            ((NowPlayingCursor) this.trackCursor).moveItem(from, up ? from - 1 : from + 1);
            this.trackAdapter.notifyDataSetChanged();
        } else {
            try {
                long id = this.playlistId;
                if (PlaylistIds.isFilePlaylist(id)) {
                    MediaActions.markPlaylistModified(this, id);
                    if (up) {
                        PlaylistUtils.moveItem(this, id, from, from - 1, true);
                    } else {
                        PlaylistUtils.moveItem(this, id, from, from + 1, true);
                    }
                } else {
                    MediaActions.markPlaylistModified(this, id);
                    // Example: a row with play_order 5 moving up writes 4 to itself, then the
                    // previous row, which the cursor still reports, gets 5. This is a true swap
                    // when neighbouring orders differ by one.
                    int col = this.trackCursor.getColumnIndexOrThrow("play_order");
                    this.trackCursor.moveToPosition(from);
                    int order = this.trackCursor.getInt(col);
                    Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
                    ContentValues values = new ContentValues();
                    ContentResolver resolver = this.getContentResolver();
                    if (up) {
                        values.put("play_order", order - 1);
                        // getString(0) is the membership _id, the first column of
                        // PLAYLIST_PROJECTION.
                        resolver.update(uri, values, "_id=?", new String[]{this.trackCursor.getString(0)});
                        this.trackCursor.moveToPrevious();
                    } else {
                        values.put("play_order", order + 1);
                        resolver.update(uri, values, "_id=?", new String[]{this.trackCursor.getString(0)});
                        this.trackCursor.moveToNext();
                    }
                    values.put("play_order", order);
                    resolver.update(uri, values, "_id=?", new String[]{this.trackCursor.getString(0)});
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * False for the queue, true for any other scoped list; gates the large-art header, its
     * settings switch and the insert and add-to-playlist options items.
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

    /**
     * Applies a setting changed elsewhere to this screen, keyed by the change name; unknown keys
     * are ignored, and any exception, such as from a null adapter, stops the handling.
     */
    @Override
    public void handlePreferenceChange(String key, Intent intent) {
        super.handlePreferenceChange(key, intent);
        try {
            if (key.equalsIgnoreCase("CharacterSetChange")) {
                ImageLoader.clearMemoryCache();
                this.trackAdapter.notifyDataSetChanged();
            } else if (key.equalsIgnoreCase("LayoutStyleChange")) {
                // The new layout arrives under this screen's own layout key, so a change meant for
                // another screen gives -1 and is skipped.
                int mode = intent.getIntExtra(this.getLayoutStylePrefKey(), -1);
                if (mode >= 0) {
                    this.browseMode = mode;
                    // Drag-edit mode keeps style 0, as onCreate does.
                    if (this.dragDropEnabled && MediaActions.getLayoutType(mode) != 0) {
                        this.browseMode = 0;
                    }
                    this.albumArtLoader.setLayoutStyle(this, this, this.browseMode);
                    this.applyBottomInset();
                    if (!this.dragDropEnabled) {
                        if (MediaActions.getLayoutType(this.browseMode) == 0) {
                            ((GridView) this.trackListView).setNumColumns(1);
                        } else {
                            ((GridView) this.trackListView).setNumColumns(-1);
                        }
                        this.trackAdapter.setLayoutAndTextSize(MediaActions.getLayoutType(this.browseMode), this.textSize);
                    }
                    this.resetAdapter(this.trackListView, this.trackAdapter, false);
                }
                // A new text size resizes rows, rebuilds the adapter and updates the large header
                // when it shows.
                int size = intent.getIntExtra("layout_textsize", -1);
                if (size >= 0) {
                    this.textSize = size;
                    this.applyBottomInset();
                    this.resetAdapter(this.trackListView, this.trackAdapter, true);
                    if (this.isEditable() && this.isPlaylistMode) {
                        this.updateAlbumInfo();
                    }
                }
            } else if (key.equalsIgnoreCase("ShowAlbumart")) {
                // Only a change carrying this screen's album-art key applies.
                if (intent.hasExtra(this.albumArtPrefKey)) {
                    this.showAlbumArt = intent.getBooleanExtra(this.albumArtPrefKey, true);
                    ImageLoader.clearMemoryCache();
                    this.applyBottomInset();
                    this.resetAdapter(this.trackListView, this.trackAdapter, true);
                }
            } else if (key.equalsIgnoreCase(this.largeAlbumArtPrefKey)) {
                // Shows or hides the large header and redraws rows.
                this.isPlaylistMode = this.prefs.getBoolean(this.largeAlbumArtPrefKey, true);
                if (this.isEditable()) {
                    this.updateAlbumHeader(this.trackListView, this.isPlaylistMode ? 2 : 1, true);
                }
                if (this.isPlaylistMode) {
                    this.updateAlbumInfo();
                }
                this.trackAdapter.notifyDataSetChanged();
            } else if (key.equalsIgnoreCase("browser_albumart_bw")) {
                ImageLoader.clearMemoryCache();
                this.resetAdapter(this.trackListView, this.trackAdapter, true);
            } else if (key.equalsIgnoreCase("root_music_folder")) {
                // Only lists the folder filter affects (the library song list and genres) requery;
                // the requery waits 2 seconds and each further change restarts the wait, so quick
                // successive changes cost one query.
                if (this.artistId == null && this.albumArtistFilter == null
                        && this.composerFilter == null && (this.genreId != null || this.playlistName == null)) {
                    if (this.pendingAction2 == null) {
                        this.pendingAction2 = new Runnable() {
                            @Override
                            public void run() {
                                refreshCursor();
                            }
                        };
                    }
                    if (this.trackListView != null) {
                        this.trackListView.removeCallbacks(this.pendingAction2);
                        this.trackListView.postDelayed(this.pendingAction2, 2000L);
                    }
                }
            } else if (key.equalsIgnoreCase("BackgroundFlagChange")) {
                // Redraws the background with the kept bitmap.
                this.setAlbumArt(this.albumArtBitmap);
            } else if (key.equalsIgnoreCase("TagChanged")) {
                this.trackAdapter.notifyDataSetChanged();
                this.requeryIfNeeded();
            } else if (key.equalsIgnoreCase("browser_use_swipe_buttons")) {
                this.trackAdapter.loadSwipeSetting();
                this.resetAdapter(this.trackListView, this.trackAdapter, true);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Tags of the row last read by prepareContextMenu, or reread from the file by performSearch
     * and searchSelectedTrack.
     */
    public String selectedTitle;
    public String selectedAlbum;
    public String selectedArtist;
    public int parentTheme;
    /**
     * -1 when the row is read by path and has no MediaStore id.
     */
    public long selectedTrackId;
    public long selectedArtistId;
    public long selectedAlbumId;
    public String selectedDisplayName;
    /**
     * Read only from AudioCursor rows; otherwise it keeps its earlier value.
     */
    public long selectedDateModified;
    public String extraTitle;

    /**
     * Enqueues the selected row with the given type, by id when known, else by path; a row with
     * neither does nothing.
     */
    public final void runCurrentTrackAction(int type) {
        if (selectedTrackId >= 0L) {
            ArrayList<MediaItem> tracks = new ArrayList<MediaItem>();
            tracks.add(new MediaItem(selectedTrackId, selectedPath, selectedDisplayName));
            MediaActions.enqueueTracks(this, tracks, type);
        } else if (!TextUtils.isEmpty(selectedPath)) {
            ArrayList<MediaItem> tracks = new ArrayList<MediaItem>();
            tracks.add(new MediaItem(selectedPath, selectedDisplayName));
            MediaActions.enqueueTracks(this, tracks, type);
        }
    }

    /**
     * Broadcasts tracksortchanged for scoped lists; the first condition is contained in
     * hasActiveFilter, so only the whole-library list sends nothing.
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
     * Called by changeCursor for each new cursor: refreshes the count header, reapplies the list
     * filter, drops the cached trackList, updates the selection count in multi-select mode and,
     * for a non-null cursor, the album header and the sort broadcast.
     */
    public final void handleCursor(Cursor c) {
        try {
            updateCountHeader(c);
            if (trackAdapter.isFilterActive()) {
                trackAdapter.applyFilter(c);
            }
            resetPlayAllInfo();
            if (isMultiSelectMode()) {
                updateSelectionCount(trackAdapter.getSelectedCount(), trackAdapter.getItemCount());
            }
            if (c != null) {
                updateAlbumInfo();
                notifySortChanged();
            }
        } catch (Exception ex) {}
    }

    /**
     * Online search using the row's tags and path with the given mode; an unsuccessful search
     * shows a toast.
     */
    public final void searchSelectedTrack(int searchMode) {
        if (!TextUtils.isEmpty(selectedArtist) && !TextUtils.isEmpty(selectedAlbum) && !TextUtils.isEmpty(selectedTitle)) {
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

    /** Title of the list: the playlist's name (built-in lists by their own title), else the artist's name, else "Tracks". */
    public final void updateTitle() {
        try {
            String title = null;
            if (playlistId == -4L) {
                title = getString(R.string.nowplaying_title);
            } else if (playlistId == -10L) {
                title = getString(R.string.recently_played);
            } else if (playlistId == -11L) {
                title = getString(R.string.most_played);
            } else if (playlistId == -12L) {
                title = getString(R.string.favorites);
            } else if (playlistId == -3L) {
                title = getString(R.string.podcasts_title);
            } else if (playlistId == -1L) {
                title = getString(R.string.recentlyadded_title);
            } else if (playlistId != -99L) {
                // Any other id except -99 is looked up as an ordinary playlist.
                title = MediaActions.getPlaylistName(this, playlistId);
            } else if (!TextUtils.isEmpty(artistName)) {
                title = TextHelper.repairEncodingOrDefaultTrimmed(artistName, getString(R.string.unknown_artist_name), characterSet);
            }
            if (title != null) {
                setStyledTitle(title);
                if (titleText != null) {
                    titleText.setText(getTitle());
                }
            } else {
                setTitleFromResource(R.string.tracks_title);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Online search keyed by the MediaStore track id rather than the path.
     */
    public final void searchBySelectedTrackId(int searchMode) {
        if (!searchOnline(selectedArtist, selectedAlbum, selectedTitle, -1L, -1L, selectedTrackId, null, searchMode, null)) {
            Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * While nothing plays, plays at once; otherwise asks, and choice 1 queues without playing,
     * choice 2 plays now, any other choice does nothing.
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
     * Plays or enqueues the cached trackList from the item's index, on playlist screens only
     * (playlistId other than -99).
     */
    public final void enqueueTrackNow(
        final int position,
        final MediaItem item,
        final boolean playNow)
    {
        // Without a cached list, a playlist cursor goes to loadCursorAsync with a
        // TrackQueueCollector carrying the same arguments.
        if (playlistId != -99L) {
            try {
                final ArrayList<MediaItem> tracks = this.trackList;
                if (tracks == null) {
                    final Cursor cursor = PlaylistBrowserActivity.queryPlaylists(this, false, false, false, false);
                    final int nameColumn = cursor.getColumnIndex("name");
                    final int idColumn = cursor.getColumnIndex("_id");
                    loadCursorAsync(
                        cursor,
                        nameColumn,
                        new TrackQueueCollector(this, idColumn, position, item, playNow));
                } else if (!ListUtils.isEmpty(tracks)) {
                    final int index = MediaItem.indexOf(this.trackList, item);
                    // A remote item runs in a BackgroundTask when
                    // FeatureFlags.runPlaybackInBackground allows it.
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
     * Like enqueueTrack but for the whole list from position, with openPlayer and shuffle passed
     * on.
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
     * Plays or enqueues the whole list (action type 1).
     */
    public final void queueItems(final int position, final boolean openPlayer, final boolean shuffle, boolean playNow) {
        runPlaybackAction(position, openPlayer, shuffle, playNow, 1);
    }

    /**
     * Also clears every check and notifies, so the next multi-select starts empty.
     */
    @Override
    public void exitMultiSelectMode() {
        super.exitMultiSelectMode();
        try {
            TrackListAdapter adapter = trackAdapter;
            if(adapter != null) {
                adapter.setMultiSelectMode(false);
                trackAdapter.setAllSelected(false, true);
            }
        } catch(final Exception ignored) {}
    }

    public final void launchPlaybackMode(final int position) {
        try {
            // "When a song is selected" (browser_track_play_action): 1 plays, 2 plays and opens the
            // player, 0 asks.
            int action = Integer.valueOf(prefs.getString("browser_track_play_action", "0"));
            // e.g. a stored "2" plays and opens the player; a non-numeric value throws and nothing
            // plays.
            if (action > 0) {
                queueItems(position, action == 2, false, true);
                return;
            }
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
                    // Prefers the adapter's loaded states and falls back to reading every row of
                    // trackCursor.
                    if ((this.tracks = trackAdapter.getAllTracks()) == null) {
                        this.tracks = MediaActions.tracksFromCursor(trackCursor);
                    }
                    if (shuffle) {
                        Collections.shuffle(this.tracks);
                    }
                    // Types 2, 3 and 4 only collect (and shuffle) here; their work happens in
                    // onPostExecute, which receives false.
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
                // The player opens only after a successful immediate play, which type 1 alone can
                // report.
                if (playNow && success && openPlayer)
                    MediaActions.showPlayerActivity(
                        TrackBrowserActivity.this,
                        false);
            }
        });
    }

    /**
     * Plays the checked tracks, shuffled when asked; while something plays, TrackMenuListener
     * handles the choice dialog.
     */
    public final void playAllTracks(final boolean shuffle) {
        try {
            final ArrayList<MediaItem> tracks = this.trackAdapter.getSelectedTracks();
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
     * A valid item plays or enqueues alone, in a BackgroundTask for network paths when the flag
     * allows it; otherwise a non-negative playlistId plays or enqueues that playlist's items,
     * shuffled when asked.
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

        // Returns false when neither the item nor a playlist id applies.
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

    /**
     * Asks while something plays: choice 1 enqueues, choice 2 plays now.
     */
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
     * Reads one row into the selected* fields. The track id comes from audio_id (playlist rows),
     * else from the trackId argument when not negative, else from _id, else -1. The cursor is left
     * at the row.
     */
    public final void prepareContextMenu(final int position, final long trackId) {
        try {
            this.selectedPosition = position;
            // The move comes before the column lookup, so the row is current even when audio_id is
            // missing and the catch runs.
            trackCursor.moveToPosition(position);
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
            if(trackCursor instanceof AudioCursor) {
                try {
                    selectedDateModified = trackCursor.getLong(trackCursor.getColumnIndexOrThrow("date_modified"));
                } catch (Exception ex) {
                    selectedDateModified = 0L;
                }
            }
            Logger.log("DEBUG: prepareContextMenu: " + new Date(selectedDateModified));
            // Path-based rows lose their ids and get tags from the file, or blank tags for network
            // paths; MediaStore rows take ids and tags from the cursor.
            if (isValidTrack(selectedPath, this.selectedTrackId)) {
                this.selectedTrackId = -1L;
                selectedArtistId = -1L;
                selectedAlbumId = -1L;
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
     * Starts observing the URI once, when the feature flag is on or the list is a user or virtual
     * playlist; a null URI, as the queue gives, is skipped.
     */
    public final void applyUri(final Uri uri) {
        if ((FeatureFlags.isContentUriSupported() || isAlbumGroup() || isPlaylistGroup()) && uri != null
                && !isContentObserving()) {
            observeContentUri(uri);
        }
    }

    /**
     * Handles the results of the activities this screen starts: 87 export, 88 import, 4 create
     * playlist then add the row, 10 delete confirmation, 12 close on cancel else requery, 85 and
     * 1030 add tracks to the chosen playlist.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 87:
                if (resultCode == RESULT_OK) {
                    // The file name comes back from the dialog and the playlist id falls back to
                    // this screen's; a negative count shows the failure text.
                    int written = PlaylistUtils.exportPlaylist(this, new File(data.getStringExtra("filename")),
                            data.getLongExtra("playlist_id", playlistId), data.getStringExtra("name"));
                    Toast.makeText(this, written >= 0 ? data.getStringExtra("filename") : getString(R.string.playlist_export_failed),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 88:
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    try {
                        importPlaylistFile(data.getData());
                    } catch (Exception ex) {
                        Toast.makeText(this, getString(R.string.playlist_import) + ": " + String.valueOf(ex.getLocalizedMessage()),
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    try {
                        // The new playlist id is the URI's last path segment, e.g. a URI ending in
                        // 42 gives 42.
                        final Uri plistUri = data.getData();
                        if (plistUri != null && selectedTrackId >= 0L) {
                            ArrayList<MediaItem> tracks = new ArrayList<MediaItem>();
                            tracks.add(new MediaItem(selectedTrackId, selectedPath, selectedDisplayName));
                            MediaActions.addToPlaylist(this, Long.valueOf(plistUri.getLastPathSegment()), tracks, false);
                        }
                    } catch (final Exception ignored) {}
                }
                break;

            case 10:
                MediaActions.onDeleteResult(this, resultCode, true);
                if (resultCode == RESULT_OK) {
                    postContentChangedRunnable(0);
                }
                break;

            case 12:
                // RESULT_CANCELED closes the screen; any other result requeries.
                if(resultCode == RESULT_CANCELED) finish();
                else                              refreshCursor();
                break;

            case 85:
                try {
                    if (resultCode == RESULT_OK) {
                        final Uri plistUri = data.getData();
                        if (plistUri != null) {
                            // 85 adds every row of the current cursor.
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

    /**
     * Handles submenu items by MenuItem id: 3 adds the row to the playlist named in the item's
     * intent, 4 opens playlist creation, 20 to 23 are share variants, 34 to 36 online searches.
     * Other ids return false.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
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
     * Order matters: the scope is read from the intent, then resolveCollectionId, then
     * initPreferenceKeys (which needs playlistId), then the layout values read under those keys,
     * and only then the receivers, views, adapter and first query.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();

        playbackController = MediaActions.bindToService(this, this);
        selectedTrackId = -1L;
        selectedPosition = -1;

        artistId      = intent.getStringExtra("artist_id");
        albumArtistFilter = intent.getStringExtra("albumartist_id");
        composerFilter    = intent.getStringExtra("composer_id");
        artistName    = intent.getStringExtra("artist_name");
        playlistName  = intent.getStringExtra("playlist");
        genreId       = intent.getStringExtra("genre_id");
        // ACTION_EDIT opens the drag-edit variant of the screen.
        dragDropEnabled = Intent.ACTION_EDIT.equals(intent.getAction());

        parentTheme = intent.getIntExtra("theme_parent", -1);
        resolveCollectionId();
        // Playlists may clear this again in getTrackCursor.
        initialized = true;

        initPreferenceKeys();
        // e.g. a user playlist in orientation 2 reads
        // layout_style_preferences_playlist_for_track2, defaulting to
        // layout_style_preferences_playlist2.
        browseMode = Integer.valueOf(prefs.getString(getLayoutStylePrefKey(), String.valueOf(getDefaultLayoutStyle())));
        showAlbumArt    = prefs.getBoolean(albumArtPrefKey, true);
        textSize        = Integer.valueOf(prefs.getString("layout_textsize", "0"));
        this.isPlaylistMode = isEditable() ? prefs.getBoolean(largeAlbumArtPrefKey, true) : false;

        if(dragDropEnabled && MediaActions.getLayoutType(browseMode) != 0)
            browseMode = 0;

        // A theme passed by the parent (theme_parent 0 or more) wins over the saved theme.
        applyDisplayMode(parentTheme < 0 ? Integer.valueOf(prefs.getString("layout_theme_preferences", "0")) : parentTheme, browseMode);

        albumArtLoader = new AlbumArtCache(this, this, browseMode);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selneria.jetaudioplut.metachanged");
        filter.addAction("com.selneria.jetaudioplut.queuechanged");
        filter.addAction("com.selneria.jetaudioplut.playstatechanged");
        // The queue needs its cursor rebuilt on queue changes (nowPlayingReceiver); other lists
        // only move the playing marker (trackListReceiver).
        if(playlistId == -4L){
            Logger.registerReceiver(this, nowPlayingReceiver, filter);
        } else {
            Logger.registerReceiver(this, trackListReceiver,  filter);
        }

        if(dragDropEnabled) setContentView(R.layout.media_picker_activity_track_edit);
        else                setContentView(R.layout.media_picker_activity_grid);

        ThemeUtils.applyTheme(this);

        final int intentTabName = intent.getIntExtra("tabname", -1);
        // Only these four tab ids are accepted; anything else selects the song tab.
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

        // Determines whether setupLayout receives the play-all layout.
        if(selectedTab == R.id.songtab && enterMode == 0) canPlayAll = false;
        else                                              canPlayAll = true;

        setupListView();
        refreshViewState();
        setupLayout(canPlayAll, 0);
        updateTitle();
        setActionBarSubtitle(" ");

        TrackListAdapter adapter = trackAdapter;
        // A new adapter starts without a cursor; the first query runs only with storage
        // permission, otherwise after onSettingsChanged2 reports success.
        if(adapter == null) {
            int layout = dragDropEnabled ? R.layout.track_list_item_edit : MediaActions.getLayoutResource(browseMode);
            trackAdapter = new TrackListAdapter(
                    this,
                    layout,
                    trackCursor);

            // List layouts size their rows at once.
            if (MediaActions.getLayoutType(browseMode) == 0) {
                applyBottomInset();
            }

            trackListView.setAdapter(trackAdapter);
            rebuildSortClause();
            if (PermissionUtils.hasStoragePermission(this)) refreshCursor();
        } else {
            // A kept adapter is reattached to this activity and its cursor reused; without one the
            // list is queried again.
            adapter.setActivity(this);
            trackListView.setAdapter(trackAdapter);
            Cursor cursor = trackAdapter.getCursor();
            trackCursor = cursor;
            if(cursor != null) {
                onCursorLoaded(cursor);
            } else {
                rebuildSortClause();
                refreshCursor();
            }
        }

        observeMediaContent();
        registerDownloadReceiver();
    }


    /**
     * With contextActionsEnabled the base menu stands alone; otherwise the track items are added
     * and the header joins title and artist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfoIn) {
        super.onCreateContextMenu(menu, view, menuInfoIn);

        if (contextActionsEnabled) return;

        try {
            AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
            String[] titleNames = createContextMenuItems(menu, view.getId(), mi.position, mi.id);
            if (titleNames != null) {
                menu.setHeaderTitle(TextHelper.joinWithSlash(titleNames[0], titleNames[1]));
                populateOptionsMenu(menu);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the options menu in groups. onExtraMenuItem handles 58, 28, 60 and 61;
     * onOptionsItemSelected handles 33, 85, 86, 87, 88, 37 and 63; both have a case for 1.
     */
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

            // Clearing is offered for drag edit and user playlists.
            if(dragDropEnabled || isAlbumGroup()) {
                menu.add(2, 86, 0, R.string.clear_playlist)
                        .setIcon(getTabDrawable(R.drawable.ic_menu_cancel));
            }

            // Export needs a MediaStore playlist; import also accepts file playlists and the
            // queue.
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

        // The queue drops ids 15, 32, 14 and 29 at the end.
        if (playlistId == -4L) {
            menu.removeItem(15);
            menu.removeItem(32);
            menu.removeItem(14);
            menu.removeItem(29);
        }
        return true;

    }

    /**
     * Tears down in order: posted requeries and drag listeners, the receiver chosen in onCreate,
     * the adapter's cursor (changed to null unless adapterDetached), then the adapter.
     */
    @Override
    public void onDestroy() {
        Logger.log("TrackBrowser : onDestroy");
        if (trackListView != null) {
            trackListView.removeCallbacks(refreshTask);
            if (dragDropEnabled) {
                ((TouchInterceptor) trackListView).setDropListener(null);
                ((TouchInterceptor) trackListView).setRemoveListener(null);
            }
        }

        if (playlistId==-4L) {
            Logger.unregisterReceiver(this, nowPlayingReceiver);
        } else {
            Logger.unregisterReceiver(this, trackListReceiver);
        }

        // trackAdapter is set to null afterward, so the exitMultiSelectMode below runs only the
        // base part.
        if (!adapterDetached && trackAdapter != null) {
            trackAdapter.changeCursor(null);
        }

        if (trackListView != null) {
            trackListView.setAdapter(null);
        }

        trackAdapter = null;
        playbackService = null;

        exitMultiSelectMode();
        super.onDestroy();
        albumArtLoader.cancelLoading();
    }

    /**
     * Handles the ids the base class leaves: sort (33), save as playlist (85), clear (86), export
     * (87), import (88), go to current song (37), add all to playlist (1) and find (63).
     */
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
                    // Collects this playlist's items through getPlaylistItems and opens the
                    // add-to-playlist dialog.
                    ArrayList<MediaItem> items = MediaActions.getPlaylistItems(this, playlistId, false);
                    if (items!=null && items.size()>0) {
                        new AddToPlaylistDialog(this, items, null, null, false).show();
                    }
                } catch (Exception ex) {
                }
                break;

            case 86:
                if (playlistName!=null) {
                    // Clearing dispatches by list: the queue, then the three built-in lists, whose
                    // stored play times, counts or ratings are reset, else the playlist itself.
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
                    String listTitle = "";
                    if (playlistId == -4L) {
                        listTitle = this.getString(R.string.nowplaying_title);
                    }
                    else if (playlistId == -10L) {
                        listTitle = this.getString(R.string.recently_played);
                    }
                    else if (playlistId == -11L) {
                        listTitle = this.getString(R.string.most_played);
                    }
                    else if (playlistId == -12L) {
                        listTitle = this.getString(R.string.favorites);
                    }
                    else if (playlistId == -3L) {
                        listTitle = this.getString(R.string.podcasts_title);
                    }
                    else if (playlistId == -1L) {
                        listTitle = this.getString(R.string.recentlyadded_title);
                    }
                    else {
                        listTitle = MediaActions.getPlaylistName(this, playlistId);
                    }

                    if (playlistId != -99L) {
                        exportPlaylist(playlistId, listTitle);
                    }
                } catch (Exception ex) {
                }
                break;

            case 88:
                try {
                    String listTitle = "";
                    if (playlistId == -4L) {
                        listTitle = this.getString(R.string.nowplaying_title);
                    }
                    else {
                        listTitle = MediaActions.getPlaylistName(this, playlistId);
                    }

                    if (playlistId != -99L) {
                        showPlaylistImport(playlistId, listTitle);
                    }
                } catch (Exception ex) {
                }
                break;

            // Same as the context action REFRESH_NOW_PLAYING, but it checks hasCurrentTrack
            // instead of isPlaying.
            case 37: {
                try {
                    if(playbackService!=null && trackAdapter!=null) {
                        if(playbackService.hasCurrentTrack()) {
                            trackAdapter.currentTrack = playbackService.getCurrentItem();
                        }
                    }
                    updateAdapter(true, true, -1);
                } catch (Exception ex) {
                }
            }
            break;

            case 1: {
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

        // Applies a background that a receiver deferred while lifecycleState was not 3.
        if (isPaused2) {
           applyBlurBackground(trackListView, browseMode, albumArtBitmap);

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
        // baseSelection is rebuilt from the saved sort each start; the download receiver is
        // registered only on playlist screens.
        rebuildSortClause();
        if (playlistId != -99L) {
            registerDownloadReceiver2();
        }
    }

    @Override
    public void onStop() {
        Logger.log("TrackBrowser : onStop");
        super.onStop();
        // Multi-select ends and the download receiver is released whenever the screen stops.
        exitMultiSelectMode();
        releaseDownloadReceiver();
    }

    /**
     * Shows the sort choices with ascending and descending buttons: picking a row only records its
     * key, and a button saves key and direction, rebuilds the clause, requeries and broadcasts.
     */
    @Override
    public void onSortClicked() {
        exitMultiSelectMode();

        // The sort key preference is read under the key held in sortModePrefKey, with
        // defaultSortKeyValue when nothing is stored.
        currentSortOrder = prefs.getInt(sortModePrefKey, defaultSortKeyValue);

        String titleLabel = getString(R.string.CursorTitleSortOrderContextMenu);
        String artistLabel = getString(R.string.CursorArtistSortOrderContextMenu);
        String albumLabel = getString(R.string.CursorAlbumSortOrderContextMenu);
        String yearLabel = getString(R.string.AlbumBrowserSortOrderYearContextMenu);

        // labels and keys are parallel lists, so each label needs its key at the same index; e.g.
        // the fifth label (duration) maps to key 5 and the fourth (album) to 3.
        List<String> labels = new ArrayList<String>();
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

        // Playlists add one more choice: play order (10) for member tables or file playlists, date
        // played (-1) for recently played, added order (-1) for favorites; key -1 makes
        // buildSortClause return only a direction marker.
        if(playlistName!=null) {
            if (trackCursor.getColumnIndex("play_order") >= 0) {
                labels.add(getResources().getString(R.string.CursorAddedOrderSortOrderContextMenu));
                keys.add(10);
            } else if (PlaylistIds.isFilePlaylist(playlistId)) {
                labels.add(getResources().getString(R.string.CursorAddedOrderSortOrderContextMenu));
                keys.add(10);
            }
            else if (playlistId == -10L) {
                labels.add(getResources().getString(R.string.CursorDatePlayedSortOrderContextMenu));
                keys.add(-1);
            }

            else if(playlistId == -12L) {
                labels.add(getResources().getString(R.string.CursorAddedOrderSortOrderContextMenu));
                keys.add(-1);
            }
        }

        // for highlight
        highlightPosition = 0;
        // Checks the stored key's row; a key not in the list leaves the first row checked.
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i) == currentSortOrder) {
                highlightPosition = i;
                break;
            }
        }

        CharSequence[] items = labels.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.SortSubMenuTitle)
                .setNegativeButton(R.string.descending,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                MediaActions.putIntPreference(TrackBrowserActivity.this, sortModePrefKey, currentSortOrder);
                                MediaActions.putIntPreference(TrackBrowserActivity.this, sortOrderPrefKey, 1);
                                rebuildSortClause();
                                isPaused = true;
                                refreshCursor();
                                notifySortChanged();

                            }
                        })
                .setPositiveButton(R.string.ascending,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                MediaActions.putIntPreference(TrackBrowserActivity.this, sortModePrefKey, currentSortOrder);
                                MediaActions.putIntPreference(TrackBrowserActivity.this, sortOrderPrefKey, 0);

                                rebuildSortClause();
                                isPaused = true;

                                refreshCursor();
                                notifySortChanged();
                            }
                        })
                .setSingleChoiceItems(items, highlightPosition,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                currentSortOrder = keys.get(whichButton);
                            }
                        });

        AlertDialog dlg = builder.create();
        dlg.show();

        // mark the button of the stored sort direction
        if (prefs.getInt(sortOrderPrefKey, defaultSortValue) == 0) {
            Button btn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            btn.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        } else {
            Button btn = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
            btn.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);

        }
    }

    /**
     * Deletes one membership row, found by its _id, from a MediaStore playlist and, when the flag
     * asks, notifies observers of the members URI.
     */
    public final void removeFromPlaylist(Cursor cursor, long playlistId, int position) {
        try {
            MediaActions.markPlaylistModified(this, playlistId);
            int column = cursor.getColumnIndexOrThrow("_id");
            cursor.moveToPosition(position);

            long id = cursor.getLong(column);

            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

            Uri itemUri = ContentUris.withAppendedId(uri, id);
            getContentResolver().delete(itemUri, null, null);

            if(FeatureFlags.shouldNotifyPlaylistChanges()) {
                getContentResolver().notifyChange(uri, null);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * After a granted permission the first query runs one second later through refreshTask.
     */
    @Override
    public void onSettingsChanged2(boolean succeed) {
        super.onSettingsChanged2(succeed);
        Logger.log("ArtistBrowser: permission granted: " + succeed);
        if (succeed) {
            final long delay = 1000;
            trackListView.postDelayed(refreshTask, delay);
        }
    }

    /**
     * Collects the membership ids at the given positions and deletes them in one statement built
     * by MediaActions.buildInClause; e.g. positions 0 and 2 holding _ids 11 and 15 delete both
     * rows together.
     */
    public final void removeMultipleFromPlaylist(Cursor cursor, long playlistId, int[] positions) {
        try {
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

            int column = cursor.getColumnIndexOrThrow("_id");
            long[] selection = new long[positions.length];

            for (int i=0; i<positions.length; i++) {
                cursor.moveToPosition(positions[i]);
                selection[i] = cursor.getLong(column);
            }

            String where = MediaActions.buildInClause("_id", selection);
            getContentResolver().delete(uri, where, null);

            if(FeatureFlags.shouldNotifyPlaylistChanges()) {
                getContentResolver().notifyChange(uri, null);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Whole-list actions: 1 opens add-to-playlist (type 4), 28 and 58 pass the list on with types
     * 3 and 2, and 60 and 61 shuffle-play or play from the start, asking first when
     * FeatureFlags.askBeforePlay holds.
     */
    @Override
    public boolean onExtraMenuItem(int id) {

         boolean handled = true;
         switch (id) {
            case 1:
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
        // Builds baseSelection from the stored key and direction, falling back to the two defaults.
        baseSelection = getSortClauseFromPrefs(this, sortModePrefKey, defaultSortKeyValue, sortOrderPrefKey, defaultSortValue);
    }
    
    /**
     * Passes the rows at the given positions to MediaActions.updateSpecialList for list 0, 1 or 2;
     * removeSelectedTracks calls it for recently played, most played and favorites.
     */
    public final void addSelectedToSpecialList(int listId, Cursor cursor, int[] positions) {
        try {
            MediaItem[] selection = getMediaItems(cursor, positions);
            if(selection==null || selection.length==0) {
                return;
            }

            MediaActions.updateSpecialList(this, listId, selection);
        } catch (Exception ex) {
        }
    }

    /**
     * Requeries only when the text differs from emptyText (null-safe) and scrolls to the top when
     * hasSavedState.
     */
    @Override
    public boolean onFilterTextChanged(String filter) {

        super.onFilterTextChanged(filter);
        Logger.log("Query: Filter: (" + filter + ")");

        try {
            if (!TextHelper.equalsNullSafe(filter, emptyText)) {
                emptyText = filter;
                refreshCursor();
                if (hasSavedState()) {
                    scrollToTop(trackAdapter);
                }
            }
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Removes one row from the current playlist; negative positions and non-playlist screens are
     * ignored.
     */
    public final void removeTrackAt(int position, boolean ui) {

        if(position<0) {
            return;
        }

        if(playlistName==null || playlistId==-99L) {
            return;
        }

        trackCursor.getCount();
        trackListView.getSelectedItemPosition();
        exitMultiSelectMode();

        // The queue removes through its cursor; item-based lists remove by id and path; file
        // playlists by position; MediaStore playlists by membership row.
        if (trackCursor instanceof NowPlayingCursor) {
           if(FeatureFlags.isAsyncQueueRemoval()) {
                Logger.log("SMB: remove track ASYNC");

                contentChanged2 = true;
                MediaActions.markPlaylistModified(this, -4L);
                int[] selected = new int[1];
                selected[0] = position;
                final boolean wasPlaying = playbackService.isPlaying();
                // removeItems with false edits the cursor only; when it reports a change, the
                // service refreshes its queue in a BackgroundTask with the earlier play state.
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
                Logger.log("SMB: remove track SYNC: ORG");
                try {
                    MediaPlaybackService service = MediaActions.service;
                    // contentChanged2 is set unless the removed row is the one playing (or the
                    // check fails), so removing the playing track lets the next queuechanged build
                    // a fresh cursor.
                    if (service != null && position != service.getQueuePosition()) {
                       contentChanged2 = true;
                     }
                } catch(Exception ex) {
                   contentChanged2 = true;
                }

                MediaActions.markPlaylistModified(this, -4L);

                // The row's on-screen view is hidden while the cursor removes the item and shown
                // again after, since row views are reused for other rows.
                int visiblePos = position - trackListView.getFirstVisiblePosition();
                View toView = trackListView.getChildAt(visiblePos);
                if (toView != null) {
                   toView.setVisibility(View.GONE);
                   trackListView.invalidateViews();
                }
                ((NowPlayingCursor) trackCursor).removeItem(position, true);
                if (toView != null) {
                   toView.setVisibility(View.VISIBLE);
                }
                trackListView.invalidateViews();
            }

        } else if (PlaylistIds.isItemBasedPlaylist(playlistId)) {
            // Item-based lists remove by the selected track's id and path, not by position, so
            // those fields must describe the track being removed.
            prepareContextMenu(position, -1L);
            MediaActions.removeFromPlaylist(this, playlistId, new MediaItem[] {new MediaItem(selectedTrackId, selectedPath, null)});
            postContentChangedRunnable(0);
        } else {
            try {
                long id = playlistId;
                // File playlists remove by position through PlaylistUtils; others delete the
                // membership row; both post a content refresh and a playlist-change notice.
                if (PlaylistIds.isFilePlaylist(id)) {
                    PlaylistUtils.removeItem(this, id, position, true);
                    postContentChangedRunnable(0);
                } else {
                    removeFromPlaylist(trackCursor, id, position);
                    postContentChangedRunnable(0);
                }

                MediaActions.notifyPlaylistChanged(this);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Removes every checked row; nothing happens without a playlist or a checked row, and
     * otherwise multi-select mode ends afterward.
     */
    public final void removeSelectedTracks() {

        if(playlistName==null || playlistId==-99L) {
            return;
        }

        int[] selected = trackAdapter.getSelectedPositions();
        if(selected==null || selected.length<=0) {
            return;
        }

        // A single row goes through removeTrackAt; several go in one batch per list kind.
        if(selected.length==1) {
           removeTrackAt(selected[0], false);
        } else {
            try {
                // Set for every batch, so a queuechanged broadcast keeps the current cursor.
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
                    if(id == -10L) {
                        addSelectedToSpecialList(0, trackCursor, selected);
                        postContentChangedRunnable(0);

                    } else if (id == -11L) {
                        addSelectedToSpecialList(1, trackCursor, selected);
                        postContentChangedRunnable(0);

                    }  else if (id == -12L) {
                        addSelectedToSpecialList(2, trackCursor, selected);
                        postContentChangedRunnable(0);
                        MediaActions.notifyPlaylistChanged(this);
                    } else {
                        if (PlaylistIds.isFilePlaylist(id)) {
                            PlaylistUtils.removeItems(this, id, selected, true);
                        } else {
                            removeMultipleFromPlaylist(trackCursor, id, selected);
                        }
                        postContentChangedRunnable(0);
                        MediaActions.notifyPlaylistChanged(this);
                    }
                }

            } catch (Exception ex) {
            }
        }

        exitMultiSelectMode();
    }

    /**
     * Normal mode: every list except most played and the queue can sort. Drag-edit mode: file
     * playlists can, and any list except the queue and the three built-in lists.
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

    /**
     * Drops the cached trackList so enqueueTrackNow rebuilds it for the new cursor.
     */
    public final void resetPlayAllInfo() {
        Logger.log("PL: reset play all info");
        trackList = null;
    }
    public TrackBrowserActivity.TrackListAdapter trackListAdapter;

    /**
     * Adapter of the track list (rows, multi-select states, swipe buttons, queries).
     */
    public static class TrackListAdapter extends BaseCursorAdapter {
        /**
         * Column indices of the current cursor, set by setColumnIndices; getColumnIndex gives -1
         * for a column the cursor lacks.
         */
        public int titleColumn;
        public int artistColumn;
        public int albumColumn;
        public int durationColumn;
        public int audioIdColumn;
        public int albumIdColumn;
        public int artistIdColumn;
        public int dataColumn;
        public int displayNameColumn;
        /**
         * Track to highlight once in bindView; cleared after its row is drawn.
         */
        public MediaItem currentTrack = null;
        public boolean isMultiSelect = false;
        public boolean hasSwipe = true;
        /**
         * Placeholder bitmaps for network tracks, one for SMB URLs and one for other URL types,
         * each loaded at first use in the theme then current and kept.
         */
        public Bitmap defaultArt = null;
        public Bitmap defaultDavBitmap = null;
        /**
         * One entry per cursor row, built on demand by loadItems or in the background by
         * onQueryComplete; null means not loaded. Positions here are cursor positions, which
         * selection, removal and the check box tags rely on.
         */
        public ItemState[] selectionStates = null;
        /**
         * Set by the background load in onQueryComplete, so the next clearItemsUnlessKept keeps
         * the fresh states once.
         */
        public boolean hasSelection = false;
        /**
         * -1 means no swipe is pending. rememberSwipe sets it and onClose clears it.
         */
        public int pendingSwipePosition = -1;
        /**
         * Row identity read from the swipe tag when a swipe button was pressed.
         */
        public TrackEntry currentTrackInfo = null;
        public TrackBrowserActivity activity;
        /**
         * Fixed at construction from playlistId.
         */
        public boolean isNowPlayingList;
        public TrackQueryHandler queryHandler;

        /**
         * Views of one row, found once in newView and initSwipeRow and reused by bindView.
         */
        public static class ViewHolder {
            public ImageButton downloadButton;
            public ArtworkRequest artworkRequest;
            public View rowView;
            public ImageView artworkView;
            public TextView titleView;
            public TextView artistView;
            public TextView albumView;
            public TextView durationView;
            public View dividerView;
            public View checkBoxLayout;
            public View dragHandle;
            public View playingIndicator;
            public View menuLayout;
            public View contentLayout;
            public JRoundCheckBox checkBox;
            public ImageView statusIcon;
            public ImageView menuIcon;
            public SwipeLayout swipeLayout;
            public ImageButton actionButton1;
            public ImageButton actionButton2;
            public ImageButton actionButton3;
            public ImageButton actionButton4;
            public ImageButton actionButton5;
            public ImageButton actionButton6;
            public ImageButton favoriteButton;
            public ImageButton actionButton8;
            public ImageButton actionButton10;
            public ImageButton actionButton9;
			public ImageButton moreButton;
			public ArtworkRequest albumArtHolder;
			public View itemLayout;
			public ImageView icon;
			public TextView line1;
			public TextView line2;
			public TextView duration;
			public TextView currentNumber;
			public View infoArea;
			public View infoAreaTag;
			public View iconArea;
			public View gridItemLayout;
			public View backArea;
			public View backAreaBottom;
			public JRoundCheckBox check;
			public ImageView horzExpander;
			public ImageView contextMenu;
			public ImageButton shareButton;
			public ImageButton queueButton;
			public ImageButton deleteButton;
			public ImageButton playButton;
			public ImageButton playNextButton;
			public ImageButton addToPlaylistButton;
			public ImageButton infoButton;
			public ImageButton editButton;
        }

        /**
         * Identity stored on a row's swipe layout: cursor position, track id and path.
         */
        public static class TrackEntry {
            public int index;
            public long trackId;
            public String path;

            public TrackEntry(int index, long trackId, String path) {
                this.index = index;
                this.trackId = trackId;
                this.path = path;
            }
        }

        /**
         * Per-row selection state: the track, its duration in milliseconds (0 for AudioCursor
         * rows) and whether it is checked.
         */
        public static class ItemState {
            public MediaItem track = null;
            public int duration = 0;
            public boolean checked = false;

            public ItemState() {
            }
        }

        /**
         * Sets a placeholder image for art types 13 and 14, which bindView uses for network
         * tracks: the SMB bitmap for SMB URLs, the other one for every other URL type. Other types
         * leave the image unchanged.
         */
        public final void loadDefaultArt(Context con, int type, ImageView albumArt, String url) {
            try {
                Bitmap bm = null;
                FileUtils.UrlType urlType = FileUtils.getUrlType(url);
                if (type == 13 || type == 14) {
                    switch (urlType) {
                        case URLTYPE_SMB:
                            if (defaultArt == null) {
                                int defaultArtId = !ThemeUtils.isDarkTheme() ? com.selneria.jetaudioplut.R.drawable.defimage_track_300_white_smb
                                        : com.selneria.jetaudioplut.R.drawable.defimage_track_300_smb;
                                defaultArt = ((BitmapDrawable) con.getResources().getDrawable(defaultArtId)).getBitmap();
                            }
                            bm = defaultArt;
                            break;
                        default:
                            if (defaultDavBitmap == null) {
                                int id = !ThemeUtils.isDarkTheme() ? com.selneria.jetaudioplut.R.drawable.defimage_track_300_white_dav
                                        : com.selneria.jetaudioplut.R.drawable.defimage_track_300_dav;
                                defaultDavBitmap = ((BitmapDrawable) con.getResources().getDrawable(id)).getBitmap();
                            }
                            bm = defaultDavBitmap;
                            break;
                    }
                }
                if (bm != null) {
                    albumArt.setImageBitmap(bm);
                }
            } catch (Exception e) {

            }
        }

        /**
         * Records the action (a context-menu id) and the row's identity, then closes the row; the
         * action runs in onClose. An exception leaves the earlier values in place.
         */
        public final void rememberSwipe(View arg1, ViewHolder holder, int pos) {
            try {
                currentTrackInfo = readSwipeTag(holder);
                pendingSwipePosition = pos;
            } catch (Exception e) {
            }
        }

        /**
         * Reads the row identity from the swipe tag and closes the row.
         */
        public final TrackEntry readSwipeTag(ViewHolder holder) {
            TrackEntry swipe_info = (TrackEntry) holder.swipeLayout.getTag(com.selneria.jetaudioplut.R.id.swipe_play);
            holder.swipeLayout.close();
            return swipe_info;
        }

        /**
         * Linear search of the loaded states by isSameItem; -1 when nothing is loaded or nothing
         * matches.
         */
        public int indexOfTrack(MediaItem item) {
            if (selectionStates == null)
                return -1;
            for (int i = 0; i < selectionStates.length; i++) {
                if (selectionStates[i].track.isSameItem(item)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Loads the states first when needed; null when the cursor is null or empty.
         */
        public ArrayList<MediaItem> getAllTracks() {
            ensureItemsLoaded();
            ArrayList<MediaItem> ret = null;
            if (selectionStates != null) {
                ret = new ArrayList<MediaItem>();
                for (int i = 0; i < selectionStates.length; ++i) {
                    ret.add(selectionStates[i].track);
                }
            }
            return ret;

        }

        /**
         * Checked tracks in list order; null when no states are loaded, an empty list when none is
         * checked.
         */
        public ArrayList<MediaItem> getSelectedTracks() {
            try {
                if (selectionStates == null || selectionStates.length == 0) return null;
                ArrayList<MediaItem> list = new ArrayList<MediaItem>();
                for (int i = 0, n = selectionStates.length; i < n; i++) {
                    final ItemState state = selectionStates[i];
                    if (!state.checked)
                        continue;
                    final MediaItem item = state.track;
                    list.add(item);
                }
                return list;
            } catch (Exception e) {

            }
            return null;
        }

        /**
         * As getSelectedTracks, keeping only items whose isValid holds.
         */
        public ArrayList<MediaItem> getSelectedPlayableTracks() {
            try {
                if (selectionStates == null || selectionStates.length == 0) return null;
                ArrayList<MediaItem> list = new ArrayList<MediaItem>();
                for (int i = 0, n = selectionStates.length; i < n; i++) {
                    final ItemState state = selectionStates[i];
                    if (!state.checked)
                        continue;
                    final MediaItem item = state.track;
                    if (item.isValid())
                        list.add(item);
                }
                return list;
            } catch (Exception e) {

            }
            return null;
        }


        /**
         * Ids of the checked items whose isValid holds, in list order; null when no states are
         * loaded.
         */
        public long[] getSelectedIds() {
            try {
                if (selectionStates == null || selectionStates.length == 0) return null;
                List<Long> longs = new ArrayList<Long>();
                for (int i = 0, n = selectionStates.length; i < n; i++) {
                    final ItemState state = selectionStates[i];
                    if (!state.checked)
                        continue;
                    final MediaItem item = state.track;
                    if (item.isValid())
                        longs.add(item.getId());
                }
                long[] ret = new long[longs.size()];
                for (int i = 0; i < longs.size(); i++)
                    ret[i] = longs.get(i);
                return ret;
            } catch (Exception e) {

            }
            return null;
        }

        /**
         * Positions of checked rows in ascending order, e.g. checks on rows 1 and 4 give [1, 4];
         * null when no states are loaded.
         */
        public int[] getSelectedPositions() {
            try {
                if (selectionStates == null || selectionStates.length == 0) return null;
                final List<Integer> positions = new ArrayList<Integer>();

                for (int i = 0, n = selectionStates.length; i < n; i++) {
                    if (selectionStates[i].checked)
                        positions.add(i);
                }
                int[] ret = new int[positions.size()];
                for (int i = 0; i < positions.size(); i++)
                    ret[i] = positions.get(i);
                return ret;
            } catch (Exception e) {

            }
            return null;
        }

        /**
         * Called before the base adapter swaps cursors, so bindView reads the new cursor's
         * columns.
         */
        public final void setColumnIndices(Cursor cursor) {
            if (cursor != null) {
                titleColumn = cursor.getColumnIndex("title");
                artistColumn = cursor.getColumnIndex("artist");
                albumColumn = cursor.getColumnIndex("album");
                durationColumn = cursor.getColumnIndex("duration");
                albumIdColumn = cursor.getColumnIndex("album_id");
                dataColumn = cursor.getColumnIndex("_data");
                displayNameColumn = cursor.getColumnIndex("_display_name");

                try {
                    artistIdColumn = cursor.getColumnIndexOrThrow("artist_id");
                } catch (Exception e) {
                    artistIdColumn = -1;
                }

                // audio_id wins over _id, so playlist-member rows key on the track rather than the
                // membership row.
                try {
                    audioIdColumn = cursor.getColumnIndexOrThrow("audio_id");
                } catch (IllegalArgumentException ex) {
                    audioIdColumn = cursor.getColumnIndex("_id");
                }
            }
        }

        /**
         * Every cursor swap passes here: a cursor arriving while the activity finishes is closed
         * and replaced by null, and a new cursor updates trackCursor, the column indices and
         * handleCursor before the base class swaps it.
         */
        @Override
        public void changeCursor(Cursor cur) {
            try {
                if (activity.isFinishing() && cur != null) {
                    cur.close();
                    cur = null;
                }

                // The same cursor handed in again skips the bookkeeping.
                if (cur != activity.trackCursor) {
                    activity.trackCursor = cur;
                    setColumnIndices(cur);
                    activity.handleCursor(cur);
                }

                super.changeCursor(cur);
            } catch (Exception e) {

            }
        }

        /**
         * null out of range or before loading.
         */
        public MediaItem getTrackAt(int pos) {
            try {
                if (selectionStates != null && selectionStates.length != 0) {
                    if (pos < 0 || pos >= selectionStates.length)
                        return null;
                    return selectionStates[pos].track;
                }
            } catch (Exception e) {

            }
            return null;
        }

        public int getSelectedCount() {
            try {
                if (selectionStates == null || selectionStates.length == 0) return 0;
                int count = 0;
                for (int i = 0; i < selectionStates.length; i++) {
                    if (selectionStates[i].checked) {
                        count++;
                    }
                }
                return count;
            } catch (Exception e) {

            }
            return 0;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return com.selneria.jetaudioplut.R.id.swipe_layout;
        }

        /**
         * Counts loaded states, not cursor rows; 0 before loading.
         */
        public int getItemCount() {
            if (selectionStates != null)
                return selectionStates.length;
            else
                return 0;
        }

        public TrackQueryHandler getQueryHandler() {
            return queryHandler;
        }

        /** True while the list's type-to-filter text is set. */
        public boolean isFilterActive() {
            return activity.trackListView != null && activity.trackListView.hasTextFilter();
        }

        /** A newly loaded cursor is filtered again with the list's filter text. */
        public void applyFilter(Cursor c) {
            getFilter().filter(activity.trackListView.getTextFilter());
        }

        /**
         * Sum of the loaded durations; returns 0 as soon as any is 0 and -1 when nothing is
         * loaded. e.g. 180000 and 240000 give 420000, and adding a 0 gives 0.
         */
        public long getTotalDuration() {
            if (selectionStates != null) {
                long duration = 0;
                for (int i = 0; i < selectionStates.length; i++) {
                    int dur = selectionStates[i].duration;
                    if (dur == 0) {
                        return 0;
                    }
                    duration += dur;
                }
                return duration;

            }
            return -1;

        }

        public boolean isMultiSelectMode() {
            return isMultiSelect;
        }

        /**
         * Wires a new row's swipe layout: both drag edges, the button references, which buttons
         * show for this list, the close and open listener and the click handlers. With swiping off
         * only swiping is disabled. Each button only records its action; the action runs once the
         * row has closed.
         */
        public final void initSwipeRow(View view, final ViewHolder holder) {
            try {
                holder.swipeLayout = (SwipeLayout) view.findViewById(com.selneria.jetaudioplut.R.id.swipe_layout);
                if (holder.swipeLayout == null) return;
                if (!hasSwipe) {
                    holder.swipeLayout.setSwipeEnabled(false);
                    return;
                } else {
                    View swipe_button_right_layout = holder.swipeLayout.findViewById(com.selneria.jetaudioplut.R.id.swipe_button_right_layout);
                    holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipe_button_right_layout);
                    View swipe_button_left_layout = holder.swipeLayout.findViewById(com.selneria.jetaudioplut.R.id.swipe_button_left_layout);
                    holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipe_button_left_layout);

                    holder.actionButton1 = (ImageButton) holder.swipeLayout
                            .findViewById(com.selneria.jetaudioplut.R.id.swipe_play_next);
                    holder.actionButton2 = (ImageButton) holder.swipeLayout
                            .findViewById(com.selneria.jetaudioplut.R.id.swipe_add_to_now_playing);
                    holder.actionButton3 = (ImageButton) holder.swipeLayout
                            .findViewById(com.selneria.jetaudioplut.R.id.swipe_play);
                    holder.actionButton4 = (ImageButton) holder.swipeLayout
                            .findViewById(com.selneria.jetaudioplut.R.id.swipe_shuffle);
                    holder.actionButton5 = (ImageButton) holder.swipeLayout
                            .findViewById(com.selneria.jetaudioplut.R.id.swipe_remove);
                    holder.actionButton9 = (ImageButton) holder.swipeLayout.findViewById(com.selneria.jetaudioplut.R.id.swipe_play_all);
                    // The shuffle button is hidden in every list.
                    holder.actionButton4.setVisibility(View.GONE);
                    holder.actionButton6 = (ImageButton) holder.swipeLayout
                            .findViewById(com.selneria.jetaudioplut.R.id.swipe_add_to_playlist);
                    holder.favoriteButton = (ImageButton) holder.swipeLayout
                            .findViewById(com.selneria.jetaudioplut.R.id.swipe_add_to_favorites);

                    holder.actionButton8 = (ImageButton) holder.swipeLayout
                            .findViewById(com.selneria.jetaudioplut.R.id.swipe_delete);

                    holder.actionButton10 = (ImageButton) holder.swipeLayout.findViewById(com.selneria.jetaudioplut.R.id.swipe_copy);
                    holder.downloadButton = (ImageButton) holder.swipeLayout.findViewById(com.selneria.jetaudioplut.R.id.swipe_download);

                    // Play-all shows for lists other than the queue, and for auto and recent
                    // playlists.
                    if (!(activity.playlistId == -4L) && !isNowPlayingList || PlaylistIds.isAutoPlaylist(activity.playlistId) || PlaylistIds.isRecentPlaylist(activity.playlistId))
                        holder.actionButton9.setVisibility(View.VISIBLE);
                    try {
                        if (activity.playlistName != null) {
                            // Remove shows for user and virtual playlists unless hasSavedState.
                            if (holder.actionButton5 != null && (activity.isAlbumGroup() || activity.isPlaylistGroup())
                                    && !activity.hasSavedState()) {
                                holder.actionButton5.setVisibility(View.VISIBLE);
                            }
                            if (activity.playlistId == -12L)
                                holder.favoriteButton.setVisibility(View.GONE);
                        }
                        // The queue being edited hides add-to-now-playing and play.
                        if (activity.isEditing && isNowPlayingList) {
                            holder.actionButton2.setVisibility(View.GONE);
                            holder.actionButton3.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {

                    }

                    holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                        @Override
                        public void onUpdate(SwipeLayout swipeLayout, int i, int i1) {

                        }

                        @Override
                        public void onClose(SwipeLayout arg0) {
                            try {
                                // The favorite icon is reread from the provider each time the row
                                // closes, so a toggled favorite shows its new state.
                                if (holder.favoriteButton.getVisibility() == View.VISIBLE) {
                                    TrackEntry swipe_info = (TrackEntry) holder.swipeLayout.getTag(com.selneria.jetaudioplut.R.id.swipe_play);
                                    boolean isFavorite = JMediaContentProvider.isFavorite(context,
                                            new MediaItem(swipe_info.trackId, swipe_info.path, null));
                                    if (isFavorite)
                                        holder.favoriteButton
                                                .setImageResource(com.selneria.jetaudioplut.R.drawable.swipe_btn_remove_from_favorites);
                                    else
                                        holder.favoriteButton.setImageResource(com.selneria.jetaudioplut.R.drawable.swipe_btn_add_to_favorites);
                                }
                                activity.updateDropListener(false);
                                // The action a swipe button stored runs once the row has closed; the
                                // pending selection is consumed exactly once and then cleared.
                                if (pendingSwipePosition >= 0) {
                                    final TrackEntry info = currentTrackInfo;
                                    final int position = pendingSwipePosition;
                                    if (info != null && info.index >= 0) {
                                        // Posted to the view rather than run inside the swipe
                                        // callback.
                                        activity.postToView(new Runnable() {

                                            @Override
                                            public void run() {
                                                try {
                                                    activity.handleMenuSelection(position, info.index, info.trackId);
                                                } catch (Exception e) {

                                                }
                                            }

                                        });
                                    }
                                }
                                // A pending selection is consumed exactly once and then cleared,
                                // whether or not it was acted on. A close with no pending
                                // selection therefore does nothing.
                                pendingSwipePosition = -1;
                                currentTrackInfo = null;

                            } catch (Exception e) {

                            }
                        }

                        @Override
                        public void onStartClose(SwipeLayout arg0) {

                        }

                        @Override
                        public void onStartOpen(SwipeLayout arg0) {
                        }

                        @Override
                        public void onOpen(SwipeLayout arg0) {
                            try {
                                activity.updateDropListener(true);
                            } catch (Exception e) {

                            }
                        }

                        @Override
                        public void onHandRelease(SwipeLayout arg0, float arg1, float arg2) {

                        }

                    });

                    // The numbers passed below are the menu action ids of the swipe buttons.
                    holder.actionButton1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // 58 runs REMOVE_FROM_LIST, which removes the row in the queue and
                            // elsewhere enqueues it with type 2.
                            rememberSwipe(arg0, holder, 58);
                        }
                    });

                    holder.actionButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            rememberSwipe(arg0, holder, 28);
                        }
                    });

                    holder.actionButton3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rememberSwipe(v, holder, 5);
                        }
                    });

                    holder.actionButton8.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rememberSwipe(v, holder, 10);
                        }
                    });

                    if (holder.actionButton10 != null) {
                        holder.actionButton10.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rememberSwipe(v, holder, 105);

                            }
                        });
                    }

                    if (holder.downloadButton != null) {
                        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rememberSwipe(v, holder, 59);

                            }
                        });
                    }

                    holder.actionButton6.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                rememberSwipe(v, holder, 1);
                            } catch (Exception e) {

                            }
                        }
                    });

                    holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rememberSwipe(v, holder, 82);
                        }
                    });
                    if (holder.actionButton5 != null) {
                        holder.actionButton5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rememberSwipe(v, holder, 201);
                            }
                        });
                    }
                    if (holder.actionButton9 != null) {
                        holder.actionButton9.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rememberSwipe(v, holder, 61);
                            }
                        });
                    }
                }
            } catch (Exception e) {

            }
        }

        /**
         * Drops the states unless hasSelection was set and resets the flag either way, so kept
         * states survive exactly one call.
         */
        public void clearItemsUnlessKept() {
            if (!hasSelection) {
                selectionStates = null;
            }
            hasSelection = false;
        }

        /**
         * Notifies and updates the count only when a check actually changed.
         */
        public void setAllSelected(boolean all, boolean notify) {
            try {
                if (selectionStates != null) {
                    boolean changed = false;
                    for (int i = 0; i < selectionStates.length; i++) {
                        ItemState state = selectionStates[i];
                        if (state.checked != all)
                            changed = true;
                        state.checked = all;
                    }
                    if (changed && notify) {
                        notifyDataSetChanged();
                        activity.updateSelectionCount( getSelectedCount(), getItemCount());
                    }
                }
            } catch (Exception e) {

            }
        }

        public void setActivity(TrackBrowserActivity activity) {
            this.activity = activity;
        }

        /**
         * Entering multi-select loads the states, since the checks live there.
         */
        public void setMultiSelectMode(boolean multiSelect) {
            if (isMultiSelect != multiSelect) {
                isMultiSelect = multiSelect;
                if (multiSelect) {
                    ensureItemsLoaded();
                }
                notifyDataSetChanged();
            }
        }

        /**
         * An out-of-range position throws into the catch and changes nothing.
         */
        public void toggleSelected(int pos) {
            try {
                if (selectionStates != null) {
                    ItemState state = selectionStates[pos];
                    state.checked = !state.checked;
                    notifyDataSetChanged();
                    activity.updateSelectionCount( getSelectedCount(), getItemCount());
                }
            } catch (Exception e) {

            }
        }

        public void ensureItemsLoaded() {
            if (selectionStates != null) return;
            loadItems(getCursor());
        }

        /**
         * Builds one ItemState per row: an AudioCursor supplies items directly, leaving durations
         * 0, while other cursors are walked with the adapter's data, display-name and duration
         * columns and their position restored. A failure resets the states to null.
         */
        public void loadItems(final Cursor cursor) {
            selectionStates = null;
            if (cursor == null)
                return;
            final int count = cursor.getCount();
            if (count == 0)
                return;
            selectionStates = new ItemState[count];
            try {
                int audioIdColumn;
                try {
                    audioIdColumn = cursor.getColumnIndexOrThrow("audio_id");
                } catch (IllegalArgumentException ex) {
                    audioIdColumn = cursor.getColumnIndex("_id");
                }
                // Rows are read only when an id column exists.
                if (audioIdColumn >= 0) {
                    if (cursor instanceof AudioCursor) {
                        AudioCursor jCursor = (AudioCursor) cursor;
                        for (int i = 0; i < count; i++) {
                            ItemState objState = new ItemState();
                            objState.track = jCursor.getItem(i);
                            selectionStates[i] = objState;
                        }
                    } else {
                        int pos = cursor.getPosition();
                        cursor.moveToFirst();
                        for (int i = 0; i < count; i++) {
                            ItemState objState = new ItemState();
                            objState.track = new MediaItem(cursor.getLong(audioIdColumn),
                                    cursor.getString(dataColumn), cursor.getString(displayNameColumn));
                            objState.duration = cursor.getInt(durationColumn);
                            selectionStates[i] = objState;
                            cursor.moveToNext();
                        }
                        cursor.moveToPosition(pos);
                    }
                }
            } catch (Exception e) {
                selectionStates = null;
            }
        }

        /**
         * The adapter's filter path: runs getTrackCursor with content false and the constraint as
         * search text, returning the cursor directly, or null on failure.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            try {
                Logger.log("Query: runQueryOnBack: " + constraint);
                String filterText;
                if (!TextUtils.isEmpty(constraint))
                    filterText = constraint.toString();
                else
                    filterText = "";
                return activity.getTrackCursor(queryHandler, filterText, false);

            } catch (Exception e) {

            }
            return null;
        }

        /**
         * The preference defaults to true. Swiping is turned off regardless of the preference when
         * PermissionUtils.hasStoragePermission fails.
         */
        public void loadSwipeSetting() {
            try {
                hasSwipe = activity.prefs.getBoolean("browser_use_swipe_buttons", true);
                if (!PermissionUtils.hasStoragePermission(activity))
                    hasSwipe = false;
            } catch (Exception e) {

            }
        }
		public Context context;
		public final String unknownArtistName;
		public final String unknownAlbumName;

        /**
         * isNowPlayingList is fixed here from playlistId, so resolveCollectionId must run first,
         * as onCreate does.
         */
        public TrackListAdapter(TrackBrowserActivity activity, int layout, Cursor cursor) {
            super(activity, layout, cursor);
            this.activity = activity;
            this.context = activity;
            this.isNowPlayingList = activity.playlistId == -4L;
            this.unknownArtistName = activity.getString(R.string.unknown_artist_name);
            this.unknownAlbumName = activity.getString(R.string.unknown_album_name);
            this.queryHandler = new TrackQueryHandler(activity.getContentResolver());
            if (cursor != null) {
                setColumnIndices(cursor);
            }
            loadSwipeSetting();
        }

        /** The row's identity for its swipe buttons (read back by readSwipeTag and onClose). */
        public final void bindSwipeActions(ViewHolder holder, Cursor cursor, long trackId, String path) {
            if (holder.swipeLayout != null) {
                // The tag holds the cursor position at bind time, which onClose later passes as
                // the row.
                holder.swipeLayout.setTag(R.id.swipe_play, new TrackEntry(cursor.getPosition(), trackId, path));
            }
            // as the row's item menu: download for a network track, else copy
            if (holder.downloadButton != null)
                holder.downloadButton.setVisibility(FileUtils.isNetworkPath(path) ? View.VISIBLE : View.GONE);
            if (holder.actionButton10 != null)
                holder.actionButton10.setVisibility(!FileUtils.isNetworkPath(path) && FeatureFlags.isFileCopyEnabled() ? View.VISIBLE : View.GONE);
        }

        /** Row height (list) or icon size (grid) and the text sizes the screen chose; 0 keeps the layout's. */
        public final void applyItemSize(ViewHolder holder, int viewType) {
            if (itemSize > 0) {
                // Lists size the whole row's height; grids make the icon area square.
                View sized = viewType == 0 ? holder.itemLayout : holder.iconArea;
                if (sized != null && sized.getLayoutParams() != null) {
                    sized.getLayoutParams().height = itemSize;
                    if (viewType != 0) sized.getLayoutParams().width = itemSize;
                }
            }
            if (titleTextSize > 0) {
                holder.line1.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
                holder.line2.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize);
                holder.duration.setTextSize(TypedValue.COMPLEX_UNIT_PX, durationTextSize);
                if (holder.currentNumber != null)
                    holder.currentNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberTextSize);
            }
            holder.line1.setMaxLines(multiLineTitles ? 3 : 2);
        }

        /** The check box shows in multi-select mode, tagged with its row and checked from its state. */
        public final void bindCheckBox(Context context, ViewHolder holder, Cursor cursor, int viewType) {
            if (holder.check == null) return;
            int pos = cursor.getPosition();
            holder.check.setTag(pos);
            holder.check.setVisibility(isMultiSelect ? View.VISIBLE : View.GONE);
            if (isMultiSelect && selectionStates != null && pos < selectionStates.length) {
                holder.check.setChecked(selectionStates[pos].checked);
            }
        }

		/**
		 * Fills a row: swipe tag, sizes, title, artist and album line, duration, position number,
		 * check box, art request and the now-playing styling. Each try block is separate, so a
		 * failure in one part leaves the others drawn.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			ViewHolder holder = (ViewHolder)view.getTag();
			long currentId = cursor.getLong(audioIdColumn);
			String data = cursor.getString(dataColumn);
			String displayName = cursor.getString(displayNameColumn);
			bindSwipeActions(holder,cursor,currentId,data);
			int viewType = MediaActions.getLayoutType(activity.browseMode);
			applyItemSize(holder,viewType);

			String artist = "";
			SpannableString artistNameColorRed = null;
			String album = "";
			String duration = "";
			// the track position is shown only when the row text was bound without error
			boolean showPosition = false;

			try{
				// Rows whose path FileUtils.isUnknownPath accepts skip the tag text and keep only
				// the position number.
				if( ! activity.canBrowsePath(data) )
				{
					showPosition = true;
				} else {
					String title = TextHelper.fixMojibakeTrimmed(cursor.getString(titleColumn), activity.characterSet);
					holder.line1.setText(title);
					if( FeatureFlags.isHighlightEnabled() )
					{
						MediaItem item = new MediaItem(currentId, data, displayName);
						if( currentTrack != null && currentTrack.isSameItem(item) )
						{
							DisplayUtils.highlight(holder.line1);
							currentTrack = null;
						}
					}

					artist = cursor.getString(artistColumn);
					artist = TextHelper.repairEncodingOrDefaultTrimmed(artist,unknownArtistName,activity.characterSet);

					album = cursor.getString(albumColumn);
					album = TextHelper.repairEncodingOrDefaultTrimmed(album,unknownAlbumName, activity.characterSet);

					// List layout with a known album shows "artist    album" with the album part
					// coloured; e.g. "A" and "B" give a 6-character string with the span from
					// index 5 to 6.
					if( viewType == 0 && !TextUtils.equals(album,unknownAlbumName) )
					{
						String full = artist + "    " + album;
						artistNameColorRed = new SpannableString(full);
						ForegroundColorSpan fcs = new ForegroundColorSpan(ThemeUtils.getSecondaryTextColor());
						int pos = artistNameColorRed.length() - album.length();
						artistNameColorRed.setSpan(fcs, pos, artistNameColorRed.length(), 0);
					}

					// A duration of 0 leaves the text empty.
					int time = cursor.getInt(durationColumn);
					if (time != 0)
						duration = SizeFormatter.formatDuration(time, false);
					showPosition = true;
				}
			}catch(Exception e){}

			/*
			 * display track position in the list
			 */
			if( showPosition )
			{
				try{
					if(holder.currentNumber != null)
					{
						holder.currentNumber.setText(String.format("%d",(cursor.getPosition()+1)));
						holder.currentNumber.setVisibility(View.VISIBLE);
					}
				}catch(Exception e){}
			}
			bindCheckBox(context,holder,cursor,viewType);

			try {
				boolean editmode = activity.isEditing;
				long albumId = cursor.getLong(albumIdColumn);
				long artistId = -1;
				if(artistIdColumn >= 0) artistId = cursor.getLong(artistIdColumn);

				if( artistNameColorRed != null )
					holder.line2.setText(artistNameColorRed);
				else
					holder.line2.setText(artist);
				holder.duration.setText(duration);

				// The view is recycled, so its earlier art request is cancelled before a new one
				// starts.
				if( holder.albumArtHolder != null )
				{
					holder.albumArtHolder.cancel();
					holder.albumArtHolder = null;
				}

				ArtworkRequest aah = null;
				// While isEditing, path rows show their display name and file art, and MediaStore
				// rows request album art by ids; otherwise path rows show the file name and
				// request only text, and MediaStore rows hide the icon.
				if(editmode) {
					if( viewType != 0 ) holder.icon.setVisibility(View.VISIBLE);
					else holder.iconArea.setVisibility(View.VISIBLE);
					if( activity.isValidTrack(data, currentId) )
					{
						int type;
						// Type 13 or 14 for network paths, 6 or 7 for local ones; the second of
						// each pair for layout type 1.
						if( FileUtils.isNetworkPath(data) ) type = viewType == 1 ? 14 : 13;
						else type = viewType == 1 ? 7 : 6;
						holder.line1.setText(displayName);
						if( ! activity.canBrowsePath(data) )
						{
							loadDefaultArt(context, type, holder.icon, data);
						} else
						{
							aah = new ArtworkRequest(type,data,holder.icon,-1,-1,-1,holder.line2,"",holder.duration,"");
						}
					} else
					{
						// Names are attached only when both artist and album are known.
						aah = new ArtworkRequest(0,data,holder.icon,currentId, albumId, artistId, null,"",null,"");
						if( ! TextUtils.equals(artist,unknownArtistName) && !TextUtils.equals(album,unknownAlbumName) )
						{
							aah.artistName = artist;
							aah.albumName = album;
							Logger.log("CACHE: start request: "+aah.artistName+" / "+aah.albumName);
						}
						aah.backgroundView=holder.iconArea;
						aah.mode = 1;
					}
				}else{
					if(activity.isValidTrack(data, currentId)) {
						int type;
						if (FileUtils.isNetworkPath(data)) type = viewType == 1 ? 14 : 13;
						else type = viewType == 1 ? 7 : 6;
						holder.line1.setText(FileUtils.getFileName(data, true));
						aah = new ArtworkRequest(type, data, holder.line2,"",holder.duration,"");
					} else {
						if (viewType != 0) holder.icon.setVisibility(View.GONE);
						else holder.iconArea.setVisibility(View.GONE);
					}
				}
				if( aah != null )
				{
					holder.albumArtHolder = aah;
					activity.albumArtLoader.loadImageAsync(aah);
				}
			}catch(Exception e) {}

			// Now-playing styling: in the queue the row at the service's queue position, elsewhere
			// the row whose item isSameItem the current one.
			MediaItem item;
			MediaPlaybackService s;
			try
			{
				item = new MediaItem(currentId, data, displayName);
				s = MediaActions.service;
			}catch(Exception e)
			{
				return;
			}
			MediaItem i = null;
			int pos = -1;
			if( s != null )
			{
				try
				{
					if( isNowPlayingList == false )
					{
						i = s.getCurrentItem();
					}else{
						pos = s.getQueuePosition();
					}
				}catch(Exception e)
				{
					i = null;
				}
			}

			try
			{
				// Both branches give user playlists the same grip or plain styling; only the
				// number colours and icon backgrounds depend on playing.
				if( isNowPlayingList ? (pos == cursor.getPosition()) : (i != null && i.isSameItem(item)) )
				{
					if( holder.currentNumber != null )
					{
						holder.currentNumber.setBackgroundDrawable(ThemeUtils.getCurrentNumberBackground());
						holder.currentNumber.setTextColor(ThemeUtils.getCurrentNumberTextColor());
					}
					if( activity.isAlbumGroup() == false )
					{
						switch( viewType )
						{
							case 0: {
							}break;
							case 1: {
								holder.iconArea.setBackgroundDrawable(ThemeUtils.getCurrentIconBackground());
								holder.backAreaBottom.setBackgroundDrawable(ThemeUtils.getCurrentBackAreaBackground());
							}break;
							default: {
								holder.iconArea.setBackgroundDrawable(ThemeUtils.getCurrentIconBackground());
							}
						}
					}else{
						if(activity.isReordering()){
							final int swipeHandleWidth = this.context.getResources().getDimensionPixelSize(R.dimen.track_edit_grip_width);
							holder.itemLayout.setBackgroundResource(ThemeUtils.getEditGripBackground());
							holder.itemLayout.setPadding(swipeHandleWidth, 0, 0, 0);
						}else{
							holder.itemLayout.setBackgroundResource(android.R.color.transparent);
							holder.itemLayout.setPadding(0, 0, 0, 0);
						}
					}
				}else{
					if( holder.currentNumber != null )
					{
						holder.currentNumber.setBackgroundResource(R.drawable.shape_round_rect_track_curpos_normal);
						holder.currentNumber.setTextColor(ThemeUtils.getNumberTextColor());
					}
					if( activity.isAlbumGroup() == false )
					{
						switch( viewType )
						{
							case 0: {
								view.setBackgroundColor(ThemeUtils.getListItemBackgroundColor());
							}break;
							case 1: {
								holder.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
								holder.backAreaBottom.setBackgroundDrawable(ThemeUtils.getBackAreaBackground());
							}break;
							default: {
								holder.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
							}
						}
					} else {
						if(activity.isReordering()){
							final int swipeHandleWidth = this.context.getResources().getDimensionPixelSize(R.dimen.track_edit_grip_width);
							holder.itemLayout.setBackgroundResource(ThemeUtils.getEditGripBackground());
							holder.itemLayout.setPadding(swipeHandleWidth, 0, 0, 0);
						}else{
							holder.itemLayout.setBackgroundResource(android.R.color.transparent);
							holder.itemLayout.setPadding(0, 0, 0, 0);
						}
					}
				}
			}catch(Exception e){}
		}

		/**
		 * Inflates through the base class and builds a ViewHolder: text, icon and area views, the
		 * check box handler, the expander and context-menu buttons and the swipe row.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View v = super.newView(context, cursor, parent);
			try{
				ViewHolder holder = new ViewHolder();
				holder.itemLayout = v.findViewById(R.id.track_list_item);
				holder.icon = (ImageView)v.findViewById(R.id.icon);
				holder.line1 = (TextView) v.findViewById(R.id.line1);
				holder.line2 = (TextView) v.findViewById(R.id.line2);
				holder.duration = (TextView) v.findViewById(R.id.duration);
				holder.currentNumber = (TextView) v.findViewById(R.id.currentnumber);
				holder.iconArea = v.findViewById(R.id.icon_area);
				holder.infoArea = v.findViewById(R.id.info_area);
				holder.backArea = v.findViewById(R.id.back_area);
				holder.backAreaBottom = v.findViewById(R.id.back_area_bottom);
				JRoundCheckBox check = (JRoundCheckBox)v.findViewById(R.id.check);
				holder.check = check;
				if( check!= null ) {
					// -1 until bindCheckBox tags the real position; the click handler ignores tags
					// out of range.
					check.setTag(-1);
					check.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try
							{
								JRoundCheckBox c = (JRoundCheckBox)v;
								if (c != null) {
									// The box is toggled here and the new state written to the row
									// its tag names.
									c.toggle();
									int pos = (Integer) c.getTag();
									ItemState[] states = TrackListAdapter.this.selectionStates;
									if (states != null && pos >= 0 && pos < states.length) {
										states[pos].checked = c.isChecked();
									}

									activity.updateSelectionCount(getSelectedCount(), getItemCount());
								}
							}catch(Exception e){}
						}

					});
				}

				holder.horzExpander = (ImageView)v.findViewById(R.id.horz_expander);
				if( holder.horzExpander != null )
				{
					holder.horzExpander.setVisibility(View.VISIBLE);
					holder.horzExpander.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v)
						{
							try
							{
								activity.openContextMenu(v);
							} catch(Exception e)
							{
							}
						}
					});
				}

				holder.contextMenu = (ImageView)v.findViewById(R.id.context_menu);
				if(holder.contextMenu!=null) {
					// The menu button gets the side paddings of albumArtLoader, keeping its own
					// top padding for top and bottom.
					int paddingLeft = activity.albumArtLoader.paddingLeft;
					int paddingRight = activity.albumArtLoader.paddingRight;
					int paddingTop = holder.contextMenu.getPaddingTop();
					holder.contextMenu.setPadding(paddingLeft, paddingTop, paddingRight, paddingTop);
					holder.contextMenu.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								activity.openContextMenu(v);
							} catch (Exception e) {
							}
						}
					});
				}
				holder.line1.setSelected(true);
				holder.line2.setSelected(true);

				// Grid-only views, looked up outside user playlists.
				if( !activity.isAlbumGroup()
						&& MediaActions.getLayoutType(activity.browseMode) != 0 )
				{
					holder.gridItemLayout = v.findViewById(R.id.grid_item_layout);
					holder.infoAreaTag = v.findViewById(R.id.info_area_tag);
				}

				activity.applyGrayscaleFilter(holder.icon);
				initSwipeRow(v, holder);
				v.setTag(holder);
			}catch(Exception e)
			{
			}
			return v;
		}

		/**
		 * Forwards content-change notices to the activity's base handler.
		 */
		@Override
		public void onContentChanged()
		{
			try{
				Browser_Base base = activity;
				if(base != null) base.handleContentChanged();
			}catch(Exception e){}

		}

		/**
		 * Runs MediaStore queries either directly or through AsyncQueryHandler; asynchronous
		 * results are turned into ItemStates in a BackgroundTask before onCursorLoaded.
		 */
		public class TrackQueryHandler extends AsyncQueryHandler
		{

			public TrackQueryHandler(ContentResolver res)
			{
				super(res);
			}

			// Runs the query in the background when async is set, otherwise returns the cursor directly.
			public Cursor query(Uri uri, String[] projection,
									   String selection, String[] selectionArgs, String sortOrder, boolean async)
			{
				if( async )
				{
					// Token 0 with no cookie takes the single-query path in onQueryComplete.
					startQuery(0, null, uri, projection, selection, selectionArgs, sortOrder);
					return null;
				}

				return MediaActions.query(context,uri,projection,selection,selectionArgs,sortOrder);
			}

			@Override
			public void onQueryComplete(int token, Object cookie, Cursor cursor)
			{
				// A QueryArgs cookie means a second query follows: the first cursor is delivered
				// at once and the second started with token 1.
				boolean hasFollowUpQuery = cookie != null;

				try
				{
					if( activity != null )
					{
						if( hasFollowUpQuery )
						{
							activity.onCursorLoaded(cursor);

							QueryArgs args = (QueryArgs) cookie;
							startQuery(1, null, args.uri, args.projection, args.selection,
									args.selectionArgs, args.sortOrder);
						} else
							BackgroundTask.execute(activity,true,new BackgroundTask.TaskCallback(){
								@Override
								public boolean doInBackground() {
									Logger.trace();
									// Column indices are set first, so loadItems reads the new
									// cursor's columns.
									TrackListAdapter.this.setColumnIndices(cursor);
									TrackListAdapter.this.loadItems(cursor);
									Logger.log("DBG: updateSongItems: " + cursor.getCount());
									// Marks the states as fresh, so clearItemsUnlessKept, reached
									// from handleCursor during onCursorLoaded, keeps them.
									TrackListAdapter.this.hasSelection = true;
									return true;
								}
								@Override
								public void onPostExecute(boolean canceled) {
									activity.onCursorLoaded(cursor);
								}
							});
					}
				}catch(Exception e){}
			}

			// Arguments of a follow-up query, passed as the cookie of the first one
			public class QueryArgs
			{
				public Uri uri;
				public String[] projection;
				public String selection;
				public String[] selectionArgs;
				public String sortOrder;
			}
		}
    }
	public long selectedAudioId;
	public long lastUpdateTime;
}
