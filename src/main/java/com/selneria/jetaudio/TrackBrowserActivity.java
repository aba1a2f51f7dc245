package com.selneria.jetaudio;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import com.selneria.jetaudio.ui_component.TouchInterceptor;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import unnamed.FeatureFlags;
import unnamed.AlbumArtCache;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.NowPlayingCursor;
import unnamed.PlaylistIds;
import unnamed.PlaylistUtils;
import unnamed.WhereClause;

public class TrackBrowserActivity
   extends Browser_Base
   implements View.OnCreateContextMenuListener
{

   public interface TrackListCallback
   {
      void onTracksLoaded(ArrayList<MediaItem> tracks);

      void onCursorLoaded(Cursor cursor, ArrayList<MediaItem> tracks);
   }

    public static final String[] TRACK_PROJECTION = {"_id", "title", "artist", "album", "artist_id", "album_id", "duration", "_data", "_display_name"};
    public static final String[] TRACK_PROJECTION_WITH_DATE = {"_id", "title", "artist", "album", "artist_id", "album_id", "duration", "_data", "_display_name", "date_modified"};
    public static final String[] PLAYLIST_PROJECTION = {"_id", "play_order", "audio_id", "title", "artist", "album", "artist_id", "album_id", "duration", "_data", "_display_name"};
    public String artistName;
    public String albumName;
    public String genreName;
    public int browseMode;
    public int selectedIndex;
    public boolean contentChanged2;
    public boolean dragDropEnabled;
    public boolean initialized;
    public int selectedTab;
    public boolean canPlayAll;
    public String currentArtist;
    public String currentAlbum;
    public String selectedPath;
    public AbsListView listView5;
    public int scrollPosition;
    public int scrollOffset;
    public int displayMode;
    public AlbumArtCache albumArtLoader;
    public boolean isPlaylistMode;
    public boolean showAlbumArt;
    public Bitmap albumArtBitmap;
    public String layoutStylePrefKey;
    public String albumArtPrefKey;
    public String largeAlbumArtPrefKey;
    public Cursor trackCursor;
    public String searchText;
    public TrackListAdapter trackAdapter;
    public boolean adapterDetached;
    public String artistFilter;
    public String albumFilter;
    public String genreFilter;
    public String sortPrefKey;
    public String playlistName;
    public String playlistTitle;
    public long artistId;
    public int queryMode;
    public long albumId;
    public long genreId;
    public long currentAlbumId;
    public String folderPath;
    public String emptyText;
    public long folderId;
    public MediaItem currentTrack;
    public int nowPlayingId;
    public ArrayList<MediaItem> trackList;
    public final Runnable refreshTask;
    public TouchInterceptor.DropListener dragListener;
    public BroadcastReceiver trackListReceiver;
    public BroadcastReceiver nowPlayingReceiver;
    public int lastTouchPosition;
    public int currentSortOrder;
    public int highlightPosition;
    public Runnable pendingAction;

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
            if(trackAdapter != null)
            {
                refreshCursor();
            }
         }
      };
      dragListener = new TouchInterceptor.DropListener() {
         @Override
         public void drop(int i, int j)
         {
                // Multi-select is hidden before the no-move check, so even a drop onto the same
                // row leaves multi-select closed.
                hideMultiSelect();
            if(i == j)
            {
                return;
                            }
                        else if(trackCursor instanceof NowPlayingCursor)
            {
               MediaActions.markPlaylistModified(TrackBrowserActivity.this, -4L);
               ((NowPlayingCursor)trackCursor).moveItem(i, j);
                   trackAdapter.notifyDataSetChanged();
               listView5.invalidateViews();
                   // Tells the next queuechanged broadcast that this cursor already shows the new
                   // order, so it is reused rather than rebuilt.
                   contentChanged2 = true;
            } else
            {
               try
               {
                  // A playlistName that is not a number throws here, and the catch below drops the
                  // move without any message.
                  long l = Long.valueOf(playlistName).longValue();
                  if(PlaylistIds.isFilePlaylist(l))
                  {
                      PlaylistUtils.moveItem(TrackBrowserActivity.this, l, i, j, false);
                  } else
                  {
                      MediaStore.Audio.Playlists.Members.moveItem(getContentResolver(), l, i, j);
                  }
                  MediaActions.markPlaylistModified(TrackBrowserActivity.this, l);
                  // After a playlist move the list is requeried; if the query returns null the
                  // adapter keeps its old cursor and order.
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
            // With the flag off, every broadcast redraws the list; with it on, only metachanged
            // does.
            if(!FeatureFlags.invalidateOnMetaChangeOnly())
            {
                listView5.invalidateViews();
            }
            String s = intent.getAction();
            Logger.log((new StringBuilder()).append("TrackBrowser: TrackListListener: ")
                    .append(s).toString());
            if(s.equals("com.selneria.jetaudioplut.metachanged"))
            {
               if(FeatureFlags.invalidateOnMetaChangeOnly())
               {
                   listView5.invalidateViews();
               }
                updateNowPlaying(true, true);
               // Background art is applied at once only when lifecycleState is 3; otherwise
               // isPaused2 is set so the work is left for later.
               if(lifecycleState == 3)
               {
                   applyBackgroundArt(false, albumArtBitmap);
               } else
               {
                      isPaused2 = true;
               }
            } else
            {
                updateNowPlaying(false, true);
            }
         }
      };
      nowPlayingReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            try {
                String s = intent.getAction();
                Logger.log("TrackBrowser: NowPlayingListener: " + s);
                if(s.equals("com.selneria.jetaudioplut.metachanged")) {
                    // The list is refreshed only when the service's queue position differs from
                    // nowPlayingId; nowPlayingId is then reset to -1, so the next metachanged
                    // always refreshes.
                    if (MediaActions.service.getQueuePosition() != nowPlayingId) {
                        updateNowPlaying(true, true);
                        listView5.invalidateViews();
                        if (lifecycleState == 3) {
                            applyBackgroundArt(false, albumArtBitmap);
                        } else {
                            isPaused2 = true;
                        }
                    }
                    nowPlayingId = -1;
                } else if (s.equals("com.selneria.jetaudioplut.playstatechanged")) {
                    updateNowPlaying(false, true);
                    listView5.invalidateViews();
                } else if (s.equals("com.selneria.jetaudioplut.queuechanged")) {
                    // Set by a drag in the now-playing list: the flag is cleared and the existing
                    // cursor is handled again, because a rebuild would only repeat the move
                    // already made.
                    if (contentChanged2) {
                        contentChanged2 = false;
                        handleCursor(trackCursor);
                        updateNowPlaying(false, true);
                    } else {
                        if (MediaActions.service == null) {
                            finish();
                            return;
                        }

                        if (trackAdapter != null) {
                            Cursor cursor = new NowPlayingCursor(
                                    TrackBrowserActivity.this, MediaActions.service, getTrackProjection());
                            // An empty queue leaves nothing to show, so the new cursor is closed
                            // and the screen finishes.
                            if (cursor.getCount() == 0) {
                                cursor.close();
                                finish();
                                return;
                            }
                            trackAdapter.onCursorChanged(cursor);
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
 * Returns the projection with date_modified, not TRACK_PROJECTION.
 */
public static String[] getTrackProjection() { return TRACK_PROJECTION_WITH_DATE; }

/**
 * A negative id means "no filter". For the sort choice album wins over artist, and artist over
 * genre. genreId only picks the sort; the query below is never limited to that genre.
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
         int sortMode = prefs.getInt(AlbumBrowserActivity.sortModePrefKeyFor(10), AlbumBrowserActivity.defaultSortType(10));
         int sortOrder = prefs.getInt(AlbumBrowserActivity.sortOrderPrefKeyFor(10), 0);

         // Artist view: sort mode 0 orders by album then track number (type 3); any other mode
         // orders by year then track number (type 11).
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
 * Returns null when the query throws, so callers must handle null as well as an empty cursor.
 */
public static Cursor queryTracksFull(Context context, String[] projection, long artistId, long albumId, String sortOrder, boolean useFilter, String searchText, WhereClause extraWhere)
{
   try
   {
       Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
       WhereClause whereClause = new WhereClause();
       // Comes first so that every later fragment can begin with " AND".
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

       // Without preferences the genre list sorts by plain title_key, with no COLLATE.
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
 * Null or empty search text adds nothing. Otherwise the matches are wrapped in parentheses so
 * their ORs cannot loosen the ANDs already in the clause.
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
 * sortOrder 0 gives ascending order and any other value gives descending. Only the first key takes
 * that direction; every tie-breaker is always ascending. A sortType with no case returns null,
 * which leaves the query unordered.
 */
public static String buildSortClause(int sortType, int sortOrder)
{
   String resultClause = null;

   String direction;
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

       // With castTrackNumber on, track is compared as an integer, so track "10" comes after "9"
       // instead of after "1".
       case 2:
           resultClause = "artist" + direction + ", " + "album COLLATE UNICODE ASC" + ", " + (FeatureFlags.castTrackNumber() ? "CAST (track AS INTEGER)" :
                    "track") + " COLLATE UNICODE ASC" + ", " + "title COLLATE UNICODE ASC";
           break;

       // Example: buildSortClause(3, 1) with the flag off gives "album COLLATE UNICODE DESC, track
       // COLLATE UNICODE ASC, title COLLATE UNICODE ASC".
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

       // play_order is a column of playlist member tables, so this mode only suits playlist
       // queries.
       case 10:
           resultClause = "play_order" + direction;
           break;

       case 11:
           resultClause = "year" + direction + ", " + (FeatureFlags.castTrackNumber() ? "CAST (track AS INTEGER)" : "track") + " COLLATE UNICODE ASC" + ", " + "title COLLATE UNICODE ASC";
           break;
       // Returns a direction marker rather than SQL, so its result must never be passed as an
       // ORDER BY.
       case -1:
           // Sort direction marker only: "A" for ascending, "D" for descending.
           resultClause = sortOrder == 0 ? "A" : "D";
           break;
   }

   return resultClause;
}

public static String getSortClauseFromPrefs(Context context, String sortModeKey, int defaultMode, String sortOrderKey, int defaultOrder)
{
   SharedPreferences prefs = context.getSharedPreferences(MediaActions.getPrefsName(context), 0);
   return buildSortClause(prefs.getInt(sortModeKey, defaultMode), prefs.getInt(sortOrderKey, defaultOrder));
}

public static String getAlbumSortClause(Context context)
{
   SharedPreferences prefs = context.getSharedPreferences(MediaActions.getPrefsName(context), 0);
   // Album lists default to sort mode 4, track number ascending.
   return buildSortClause(prefs.getInt(getAlbumSortModeKey(), 4), prefs.getInt(getAlbumSortOrderKey(), 0));
}

public static String getGenreSortClause(Context context)
{
   SharedPreferences prefs = context.getSharedPreferences(MediaActions.getPrefsName(context), 0);
   return buildSortClause(prefs.getInt("track_sort_mode_for_genre", 0), prefs.getInt("track_sort_order_for_genre", 0));
}

}
