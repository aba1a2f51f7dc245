package com.selneria.jetaudio.folderBrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.selneria.jetaudio.Browser_Base;
import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.dialog.CreatePlaylistDialog;
import com.selneria.jetaudio.media_library.JMediaContentProvider;
import com.selneria.jetaudioplut.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import unnamed.AddToPlaylistDialog;
import unnamed.AlbumArtCache;
import unnamed.ImageLoader;
import unnamed.AlbumArtLoader;
import unnamed.BackgroundTask;
import unnamed.BitmapBackground;
import unnamed.BrowserEntry;
import unnamed.ColorUtils2;
import unnamed.FeatureFlags;
import unnamed.FileDeleter;
import unnamed.FileTypeUtil;
import unnamed.FileUtils;
import unnamed.FolderCopyDialog;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.PlaylistIds;
import unnamed.PlaylistTask;
import unnamed.SearchDialog;
import unnamed.SizeFormatter;
import unnamed.TextHelper;
import unnamed.ThemeUtils;
import unnamed.TrackListAdapter;
import unnamed.PermissionUtils;

/**
 * Activity built on Browser_Base; prefs, playbackService, isPaused, isPaused2, isConnected,
 * characterSet, albumArtBw, lifecycleState and the title and toolbar views used below come from
 * the base class, not from this one.
 */
public class JFolderBrowserWnd extends Browser_Base {
   /**
    * Folder art bitmap, kept only when the blur path in applyBackground accepted it;
    * onBackgroundSettingChanged, the receiver and onResume reuse it, and every loadBackgroundImage
    * call clears it before looking up new art.
    */
   public Bitmap backgroundBitmap = null;

   public GridView gridView;

   /**
    * Path set by context action 7; the callback in onFilterTextChanged scrolls to its song row
    * after the next filtered reload, and both branches of onFilterTextChanged reset it to null, so
    * it serves one reload at most.
    */
   public String pendingFilterTarget = null;

   /**
    * Row whose context menu was opened last, or -1. createContextMenuItems sets it;
    * onActivityResult request 4, onContextItemSelected and runSearchAction read it, and
    * onSaveInstanceState keeps it across re-creation of the activity.
    */
   public int selectedPosition;

   /**
    * Folder on screen. loadFolder's background task sets it only after listFolder returns a
    * listing, and onPostExecute puts the previous value back when the load fails, so it is null
    * only before the first successful load.
    */
   public File currentFolder = null;
   /**
    * Folder being left when going up; loadFolder turns it into the canonical path whose row gets
    * marked through restoreIndex and then clears it, so it affects a single load.
    */
   public File lastFolder = null;
   /**
    * Holds the ".." row while updateParentEntry has taken it out of items; null whenever the row
    * is in the list or the folder has none.
    */
   public BrowserEntry parentEntry;
   /**
    * Saved grid scroll state per absolute folder path; saveScrollState writes an entry before a
    * folder is left or reloaded, and restoreScrollState reads it once and removes it.
    */
   public HashMap<String, Parcelable> scrollStates = null;

   /**
    * Index in items of the row for the folder just left, or -1; found during loadFolder's
    * background step and passed to adapter.setPlayingPosition in onPostExecute.
    */
   public int restoreIndex = -1;
   /**
    * Layout style read from the orientation-dependent preference key; MediaActions.getLayoutType
    * of it picks the single-column list (type 0) or the auto-fit grid, here and in
    * applyBottomInset.
    */
   public int layoutStyle8;
   public int textSize;
   /**
    * 0 for ascending and 1 for descending, as the two buttons of the sort dialog set it; persisted
    * under sortOrderKey and passed with sortMode to every song lookup.
    */
   public int sortOrder = 0;
   public static String sortOrderKey = "file_sort_order";
   /**
    * Index of the sort dialog row whose value equals sortMode; 0 when no row matches. Only
    * onSortClicked uses it.
    */
   public int sortChoice = 0;

   /**
    * Sort value passed to listFileEntries and getSongsInFolder; the default 2 is the value the
    * sort dialog lists first, next to the file-name label. Persisted under sortModeKey.
    */
   public int sortMode = 2;
   public static String sortModeKey = "file_sort_mode";

   /**
    * Current filter text; empty means unfiltered. It is passed to listFolder and listFileEntries
    * on every load, so reloads keep filtering until onFilterTextChanged or a folder tap clears it.
    */
   public String filterQuery = "";
   /**
    * Row of the last find-dialog match; the next search starts after it, and a search without a
    * match resets it to -1 so the next one starts over from the song rows.
    */
   public int lastSearchIndex = -1;

   public TrackListAdapter adapter;

   /**
    * Rows on screen: folder rows occupy [0, folderListing.folderCount) and songs follow. Each load
    * builds a new list and assigns it here instead of changing the old one in place.
    */
   public ArrayList<BrowserEntry> items = new ArrayList<BrowserEntry>();

   /**
    * Listing behind the folder rows; its folderCount is the boundary between folder rows and song
    * rows in items, and updateParentEntry adjusts it when the ".." row is moved.
    */
   public FolderListing folderListing;

   /**
    * One folder row before it becomes a BrowserEntry. count is -1 for the ".." row, the scanned
    * song count for folders under a storage root or the virtual music root, and 0 elsewhere;
    * duration is the scanned total length, 0 when not scanned.
    */
   public static class FolderEntry {
      public FolderEntry(File f, int c, long d) {
         file = f;
         count = c;
         duration = d;
      }
      public File file;
      public int count;
      public long duration; 
   }

   /**
    * Result of listFolder or loadSongListFolder. Both raise folderCount each time they add an
    * entry, so folderCount equals entries.size() until updateParentEntry changes it.
    */
   public static class FolderListing {
      public ArrayList<FolderEntry> entries;
      public int folderCount = 0;
      /**
       * True while the ".." entry sits at index 0; updateParentEntry clears it when it takes that
       * row out.
       */
      public boolean hasParentEntry = false;
   }

   /**
    * Row that onContextItemSelected2 acts on; set by createContextMenuItems when a menu opens and
    * by handleContextAction when an action runs without a menu.
    */
   public BrowserEntry currentItem;

   /**
    * Delivers the songs gathered from the checked rows plus a map of counts; withSelectedItems
    * hands it to FolderScanTask, and deleteOrEditTags uses a non-empty map to fall back to
    * deleting folder rows when no songs were found.
    */
   public interface ListCallback {
      void onItemsReady(ArrayList<MediaItem> paths, HashMap<String,Integer> folderCounts);
   }

   /**
    * Completion hook of loadFolder and loadSongListFolder; success is false for a missing adapter,
    * a missing or unreadable folder, or a failed background step.
    */
   public interface FolderCallback {
      void onResult(boolean success);
   }

   /**
    * Lists the sub folders of a folder; the ".." entry comes first if the parent folder can be read.
    */
   public static FolderListing listFolder(Context context, File folder, boolean failIfUnreadable, final String filter) {
      // Entries are added in display order: ".." first, then the sorted sub-folders, with
      // folderCount growing by one for each.
      FolderListing listing = new FolderListing();
      listing.entries = new ArrayList<FolderEntry>();
      File parentFile = folder.getParentFile();
      // A parent whose listFiles returns null or an empty array gets no ".." entry, so the
      // filesystem root and unreadable parents offer no way up. The File named ".." is only a
      // marker: going up uses currentFolder.getParentFile(), not this file.
      if (parentFile != null) {
         File[] parentFiles = parentFile.listFiles();
         if (parentFiles != null && parentFiles.length > 0) {
            File upFolder = new File("..");
            listing.entries.add(new FolderEntry(upFolder, -1, 0L));
            listing.folderCount++;
            listing.hasParentEntry = true;
         }
      }
      // With a non-empty filter only names that TextHelper.containsAccentFreeIgnoreCase accepts
      // are listed; a null or empty filter lists everything. Sub-folders whose names miss the
      // filter are hidden here whatever they contain.
      File[] files = TextUtils.isEmpty(filter) ? folder.listFiles() : folder.listFiles(new FilenameFilter() {
         @Override
         public boolean accept(File dir, String name) {
            if (TextHelper.containsAccentFreeIgnoreCase(name, filter)) {
               return true;
            }
            return false;
         }
      });
      // listFiles returns null when the folder can't be read. With failIfUnreadable the call
      // fails; otherwise a listing holding only ".." is still returned so there is a way up, and
      // without ".." it fails as well. loadFolder treats null as a failed load.
      if (files == null) {
         if (failIfUnreadable) {
            return null;
         }
         if (listing.entries.size() > 0) {
            return listing;
         }
         return null;
      }
      if (files.length > 0) {
         try {
            // FileNameComparator is a type of this package; a throw from the sort is logged and
            // the order from listFiles is kept.
            Arrays.sort(files, new FileNameComparator());
         } catch (Exception e) {
            Logger.error("SORT: " + e.toString());
         }
         // song counts are only collected for the storage roots
         boolean isStorageRoot = ListUtils.indexOf(FileDeleter.getStorageRoots(context), folder.getAbsolutePath()) >= 0;
         // Only visible directories become entries; plain files are left to listFileEntries in
         // loadFolder. At a storage root each folder is scanned and dropped when it holds no
         // songs, so a root shows only folders with music; elsewhere every folder is kept with
         // count 0.
         for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory() && !files[i].isHidden()) {
               String name = files[i].getName();
               // Names starting with a dot, and lost.dir and BackupPlus in any letter case, are
               // skipped.
               if (!name.startsWith(".") && !name.equalsIgnoreCase("lost.dir") && !name.equalsIgnoreCase("BackupPlus")) {
                  if (isStorageRoot) {
                     // scanFolder runs once per sub-folder on the calling thread; the caller in
                     // this file is the background task of loadFolder.
                     PlaylistIds info = MediaActions.scanFolder(context, files[i], false, false, false, false, false);
                     int count = info.count;
                     if (count > 0) {
                        listing.folderCount++;
                        listing.entries.add(new FolderEntry(files[i], count, info.totalLength));
                     }
                  }
                  else {
                     listing.folderCount++;
                     listing.entries.add(new FolderEntry(files[i], 0, 0L));
                  }
               }
            }
         }
      }
      return listing;
   }

   @Override
   public boolean onExtraMenuItem(int option) {
      // Ids match the options menu of onCreateOptionsMenu: 1 add to playlist, 28 add to now
      // playing, 58 insert into now playing, 60 shuffle all, 61 play all. For 1, 28 and 58 the id
      // lands in playListFrom's position argument, which only action 1 reads; 60 and 61 start from
      // -1, meaning no particular song.
      boolean handled = true;
      switch (option) {
      case 1:
         playListFrom(option, false, false, false, 4);
         break;
      case 28:
         playListFrom(option, false, false, false, 3);
         break;
      case 58:
         playListFrom(option, false, false, false, 2);
         break;
      case 60:
         playAllFromHere(-1L, false, true);
         break;
      case 61:
         playAllFromHere(-1L, false, false);
         break;
      default:
         // Returning false leaves every other id to the caller.
         handled = false;
      }
      return handled;
   }
   
   /**
    * Adds the copy action to the multi-select menu.
    */
   @Override
   public void addMultiSelectMenuItems(Menu menu) {
      // Any exception while adding the item is swallowed, so the menu simply lacks the copy entry.
      try {
         if (FeatureFlags.isFileCopyEnabled()) {
            menu.add(2, R.id.idMultiSelect2_copy, 19, this.getString(R.string.eq_copy) + "...").setIcon(R.drawable.ic_menu_file_copy);
         }
      }
      catch (Exception e) {
      }
   }

   /**
    * Called when the activity is first created.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Logger.log("FolderBrowser : onCreate()\n");

      // Binds to the playback service; the connection arrives later in onServiceConnected, which
      // is where the playback broadcast receiver gets registered.
      this.playbackController = MediaActions.bindToService(this, this);

      scrollStates = new HashMap<String, Parcelable>();
      // A fresh start has no context row; after re-creation the row saved by onSaveInstanceState
      // is read back.
      if (savedInstanceState == null) {
         selectedPosition = -1;
      }
      else {
         selectedPosition = savedInstanceState.getInt("selected_position", -1);
      }

      // Layout preferences are stored as strings; Integer.valueOf throws NumberFormatException on
      // a non-numeric value, which would propagate out of onCreate.
      layoutStyle8 = Integer.valueOf(prefs.getString(getLayoutStylePrefKey(), "1"));
      textSize = Integer.valueOf(prefs.getString("layout_textsize", "0"));
      applyDisplayMode(Integer.valueOf(prefs.getString("layout_theme_preferences", "0")), layoutStyle8);

      // The adapter exists before the grid is set up, but it is attached to the grid only in
      // loadFolder's onPostExecute, so the grid stays empty until a folder loads.
      adapter = new TrackListAdapter(JFolderBrowserWnd.this, layoutStyle8);

      setContentView(R.layout.media_picker_activity_grid);

      ThemeUtils.applyTheme(this);

      // Setup tabs
      setupTabBar(R.id.filefoldertab);

      // setupGridView needs the layout inflated above and layoutStyle8 read earlier to choose the
      // column count and attach the click listener.
      setupGridView();
      refreshMenus();

      // Sort settings must be read before openInitialFolder, because the first load passes them to
      // listFileEntries and getSongsInFolder.
      sortMode = prefs.getInt(sortModeKey, 2);
      sortOrder = prefs.getInt(sortOrderKey, 0);

      setupLayout(false, 0);

      setTitleFromResource(R.string.folder_menu);
      setActionBarSubtitle(" ");

      // Only the single-column layout gets its insets applied here; grid layouts get them through
      // handlePreferenceChange and the base class.
      if (MediaActions.getLayoutType(layoutStyle8) == 0)
         applyBottomInset();

      adapter.setEncoding(characterSet);
      adapter.setDisplayOptions(prefs.getBoolean("ShowAlbumartOnFolderTab", true),
            prefs.getBoolean("ShowAlbumartOnFolderTab_folder", true), albumArtBw);
      adapter.setDisplayMode(sortMode);
      adapter.setSwipeEnabled(prefs.getBoolean("browser_use_swipe_buttons", true));

      // Without storage permission no folder is loaded here; onSettingsChanged2 with a true flag
      // can call openInitialFolder later.
      if (PermissionUtils.hasStoragePermission(this)) {
         openInitialFolder();
      }

      // A negative interval makes loadMediaStoreCursor observe the media store with its default
      // 2000 ms delay.
      loadMediaStoreCursor(-1L);
   }

   public final void openInitialFolder() {
      // Start folder, in order: the saved last_path; without one, the first music folder with
      // songs, then the first storage root with songs, and the external storage directory as the
      // last fallback.
      String lastPath = Environment.getExternalStorageDirectory().getAbsolutePath();
      String savedPath = prefs.getString("last_path", null);
      if (savedPath == null || savedPath.isEmpty()) {
         String existingPath = findExistingFolder(FileDeleter.getMusicFolders(this));
         if (existingPath == null)
            existingPath = findExistingFolder(FileDeleter.getStorageRoots(this));
         if (existingPath != null)
            lastPath = existingPath;
      }
      else {
         lastPath = savedPath;
      }
      File folder = new File(lastPath);
      // The virtual music root has no directory behind it, so it skips the existence walk and
      // loadFolder routes it to loadSongListFolder.
      if (lastPath.equals("/$$_music_root_$$")) {
         loadFolder(folder, false, true, null);
      }
      else {
         // Other paths walk up to the nearest existing directory. Example: a saved
         // /sdcard/Music/Old that was deleted loads /sdcard/Music.
         while (!folder.exists() || !folder.isDirectory()) {
            folder = folder.getParentFile();
         }
         loadFolder(folder, false, true, null);
      }
   }

   public final String findExistingFolder(String[] paths) {
      // Returns the first path, in array order, that exists, is a directory and has a nonzero song
      // count from countSongs; null when none qualifies or the array is empty.
      for (int i = 0; i < paths.length; i++) {
         File folder = new File(paths[i]);
         if (folder.exists() && folder.isDirectory() && MediaActions.countSongs(this, folder, false) != 0) {
            return paths[i];
         }
      }
      return null;
   }

   @Override
   public void handlePreferenceChange(String key, Intent paramIntent) {
      super.handlePreferenceChange(key, paramIntent);
      // Each key is compared without letter case; any exception ends handling silently and leaves
      // the display as it was.
      try {
         if (key.equalsIgnoreCase("CharacterSetChange")) {
            // Cached images are dropped before the rows are redrawn with the new character set.
            ImageLoader.clearMemoryCache();
            adapter.setEncoding(characterSet);
            adapter.notifyDataSetChanged();
         } else if (key.equalsIgnoreCase("LayoutStyleChange")) {
            // The new style comes from an extra under the orientation-dependent key; -1 means it
            // was not sent. Column count follows the same rule as setupGridView, and
            // applyBottomInset recomputes item size before resetAdapter rebinds the rows.
            int paramStyle = paramIntent.getIntExtra(getLayoutStylePrefKey(), -1);
            if (paramStyle >= 0) {
               layoutStyle8 = paramStyle;
               adapter.setViewMode(paramStyle);
               applyBottomInset();
               if (MediaActions.getLayoutType(layoutStyle8) == 0) {
                  gridView.setNumColumns(1);
               } else {
                  gridView.setNumColumns(GridView.AUTO_FIT);
               }
               resetAdapter(gridView, adapter, false);
            }
            // Text size is handled separately from the style; one intent may carry both, and each
            // present value triggers its own inset pass and rebind.
            int textSizeVal = paramIntent.getIntExtra("layout_textsize", -1);
            if (textSizeVal >= 0) {
               this.textSize = textSizeVal;
               applyBottomInset();
               resetAdapter(gridView, adapter, true);
            }
         } else if (key.equalsIgnoreCase("ShowAlbumart")) {
            // The value in the intent wins over the stored preference when the extra is present.
            boolean showAlbumart = paramIntent.hasExtra("ShowAlbumartOnFolderTab")
                  ? paramIntent.getBooleanExtra("ShowAlbumartOnFolderTab", true)
                  : prefs.getBoolean("ShowAlbumartOnFolderTab", true);
            adapter.setDisplayOptions(showAlbumart, prefs.getBoolean("ShowAlbumartOnFolderTab_folder", true), albumArtBw);
            ImageLoader.clearMemoryCache();
            resetAdapter(gridView, adapter, true);
         } else if (key.equalsIgnoreCase("browser_albumart_bw")) {
            adapter.setDisplayOptions(prefs.getBoolean("ShowAlbumartOnFolderTab", true),
                  prefs.getBoolean("ShowAlbumartOnFolderTab_folder", true), albumArtBw);
            ImageLoader.clearMemoryCache();
            resetAdapter(gridView, adapter, true);
         } else if (key.equalsIgnoreCase("TagChanged")) {
            adapter.notifyDataSetChanged();
         } else if (key.equalsIgnoreCase("BackgroundFlagChange")) {
            // Reloads the folder art background for the folder on screen.
            loadBackgroundImage(currentFolder);
         }
         else if (key.equalsIgnoreCase("browser_use_swipe_buttons")) {
            adapter.setSwipeEnabled(prefs.getBoolean("browser_use_swipe_buttons", true));
            resetAdapter(gridView, adapter, true);
         }
      } catch (Exception e) {
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      boolean refreshFolder = true;
      // Lets request 10 skip the final reload when a folder deletion already reloads on its own.
      switch (requestCode) {
      case 4:
         // Result of CreatePlaylistDialog, started by onContextItemSelected for id 4. The new
         // playlist's id is the last path segment of the returned URI; a segment that is not a
         // number throws and the exception is swallowed.
         if (resultCode == Activity.RESULT_OK) {
            try {
               final Uri playlist = data.getData();
               if (playlist != null) {
                  boolean recursive = false;
                  // The target is the row recorded by the last context menu; an out-of-range
                  // position adds nothing.
                  if (selectedPosition >= 0 && selectedPosition < items.size()) {
                     BrowserEntry item = items.get(selectedPosition);

                     if (item.isFolder()) {
                        // Both the plain list (false) and the list with sub-folders (true) are
                        // fetched on the UI thread; the user is asked only when their sizes
                        // differ. Example: 5 songs in the folder and 3 in a sub-folder give 5 and
                        // 8, so the dialog appears; 5 and 5 add at once.
                        final ArrayList<MediaItem> songs_not = MediaActions.getSongsInFolder(this, new File(item.getPath()), false, sortMode, sortOrder);

                        int songCountWoSubfolder = 0;
                        songCountWoSubfolder = songs_not == null ? 0 : songs_not.size();

                        final ArrayList<MediaItem> songs_inc = MediaActions.getSongsInFolder(this, new File(item.getPath()), true, sortMode, sortOrder);

                        int songCount = 0;
                        songCount = songs_inc == null ? 0 : songs_inc.size();
                        recursive = songCount != songCountWoSubfolder;

                        if (recursive) {
                           // Yes adds songs_inc, which was fetched with true; No adds songs_not,
                           // which was fetched with false.
                           new AlertDialog.Builder(this).setTitle(this.getString(R.string.inc_subfolder_title))
                                 .setMessage(this.getString(R.string.inc_subfolder_msg))
                                 .setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                       MediaActions.addToPlaylist(JFolderBrowserWnd.this, Long.valueOf(playlist.getLastPathSegment()), songs_inc, false);
                                    }
                                 }).setNegativeButton(this.getString(R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                       MediaActions.addToPlaylist(JFolderBrowserWnd.this, Long.valueOf(playlist.getLastPathSegment()), songs_not, false);
                                    }
                                 }).show();

                        } else {
                           MediaActions.addToPlaylist(this, Long.valueOf(playlist.getLastPathSegment()), songs_inc, false);
                        }

                     } else {
                        // A song row is added as a one-item list without asking.
                        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
                        list.add(new MediaItem(item));
                        MediaActions.addToPlaylist(this, Long.valueOf(playlist.getLastPathSegment()), list, false);
                     }
                  }
               }
            } catch (Exception e) {
            }
         }
         break;
      case 10:
         Logger.log("SCOPED: Delete File Request: " + resultCode);
         // Request 10 is the system delete request; onDeleteResult reports whether it already
         // showed an outcome, in which case the folder step below is skipped.
         boolean actionShown = MediaActions.onDeleteResult(this, resultCode, false);
         if (resultCode == Activity.RESULT_OK) {
            // Cached thumbnails of the current folder are dropped so deleted items aren't drawn
            // from memory.
            ImageLoader.evictFromMemory(currentFolder.getAbsolutePath());
            // pendingDeleteFlag comes from MediaActions.deleteItems in deleteSelectedItems or from
            // setPendingDeleteFlag. A single pending folder goes through deleteFolder; otherwise
            // the checked folder rows in pendingDeleteIds are deleted. Both routes reload on their
            // own once the deletion runs or is declined, so the extra reload is skipped.
            if (!actionShown && pendingDeleteFlag) {
               if (pendingDeleteFile != null) {
                  deleteFolder(pendingDeleteFile);
                  exitMultiSelectMode();
                  refreshFolder = false;
               }
               else {
                  if (deleteSelectedFolders(pendingDeleteIds) > 0) {
                     exitMultiSelectMode();
                     refreshFolder = false;
                  }
               }
            }
            if (refreshFolder) {
               reloadFolder(new FolderCallback() {
                  @Override
                  public void onResult(boolean success) {
                  }
               });
            }
         }
         // Cleared for every result code so a later request can't reuse it.
         pendingDeleteFile = null;
         break;
      case 1030:
         if (resultCode == Activity.RESULT_OK) {
            try {
               // Songs arrive as an id array in the song_ids extra; a missing or empty array adds
               // nothing.
               Uri playlist = data.getData();
               if (playlist != null) {
                  long[] ids = data.getLongArrayExtra("song_ids");
                  if (ids != null && ids.length > 0) {
                     MediaActions.addToPlaylist(this, Long.valueOf(playlist.getLastPathSegment()), ids, false);
                  }
               }
            } catch (Exception e) {
            }
         }
         break;
      }
   }

   /**
    * Handles the three playback broadcasts registered in onServiceConnected.
    * FeatureFlags.invalidateOnMetaChangeOnly decides whether rows are redrawn on every broadcast
    * or only on a metadata change; all exceptions are swallowed.
    */
   public BroadcastReceiver metaChangeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         try {
            if (!FeatureFlags.invalidateOnMetaChangeOnly())
               gridView.invalidateViews();
            String action = intent.getAction();
            Logger.log("FolderBrowser: TrackListListener: " + action);
            if (action.equals("com.selneria.jetaudioplut.metachanged")) {
               if (FeatureFlags.invalidateOnMetaChangeOnly())
                  gridView.invalidateViews();
               // On a metadata change the blurred background is redrawn at once when
               // lifecycleState is 3; otherwise isPaused2 defers the redraw to onResume.
               updateNowPlaying(true, true);

               if (lifecycleState == 3) {
                  applyBlurBackground(gridView, layoutStyle8, backgroundBitmap);
               }
               else {
                  isPaused2 = true;
               }
            } else {
               updateNowPlaying(false, true);
            }
         } catch (Exception e) {
         }
      }
   };

   @Override
   public void onDestroy() {
      Logger.log("FolderBrowser : onDestroy");

      // Order matters: the receiver is removed first so no broadcast reaches the grid while it is
      // torn down, and multi-select is left while the adapter still exists.
      Logger.unregisterReceiver(this, metaChangeReceiver);

      exitMultiSelectMode();

      // remove playbackService
      playbackService = null;

      // After this the adapter is null; loadFolder checks for that and reports failure instead of
      // touching it.
      adapter.clearArtwork();

      if (gridView != null)
         gridView.setAdapter(null);
      adapter = null;

      super.onDestroy();
   }

   // main option menu creation code
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);

      // The base class adds its items through the two addMenuItems calls, before and after the
      // local ones.
      addMenuItems(menu, true);

      // The multi-select entry (id 32) is only added while the action bar isn't ready.
      if (!isActionBarReady()) {
         menu.add(0, 32, 0, R.string.multi_select).setIcon(getTabDrawable(R.drawable.ic_menu_multi_select));
      }
      // Ids 58, 28, 61, 60 and 1 are the ones onExtraMenuItem handles; 63, 33 and 62 are handled
      // in onOptionsItemSelected.
      menu.add(0, 58, 0, R.string.insertToNowPlayingPlaylist_contextmenu).setIcon(getTabDrawable(R.drawable.ic_menu_play_next));
      menu.add(0, 28, 0, R.string.addToNowPlayingPlaylist_contextmenu).setIcon(getTabDrawable(R.drawable.ic_menu_add_to_list));
      menu.add(0, 61, 0, R.string.play_all).setIcon(getTabDrawable(R.drawable.ic_menu_play));
      menu.add(0, 60, 0, R.string.shuffle_all).setIcon(getTabDrawable(R.drawable.ic_menu_shuffle));
      menu.add(0, 1, 0, R.string.add_to_playlist).setIcon(getTabDrawable(R.drawable.ic_menu_add_playlist));
      menu.add(1, 63, 0, this.getString(R.string.find) + "...").setIcon(getTabDrawable(R.drawable.ic_menu_search));
      menu.add(1, 33, 0, R.string.SortMenuTitle).setIcon(getTabDrawable(R.drawable.ic_menu_sort));
      menu.add(1, 62, 0, R.string.goto_default_music_folder).setIcon(getTabDrawable(R.drawable.ic_menu_music_folder));
      addMenuItems(menu, false);
      return true;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The base class gets the first chance; ids not handled here fall through to a second call
      // to it at the end.
      if (super.onOptionsItemSelected(item)) {
         return true;
      }
      int id = item.getItemId();
      boolean handled = true;

      switch (id) {
      case 33:
         onSortClicked();
         break;
      case 62:
         showGotoDefaultFolderDialog();
         break;
      case 63:
         showSearchDialog2();
         break;
      default:
         handled = false;
         break;
      }

      if (handled)
         return true;

      return super.onOptionsItemSelected(item);
   }

   /**
    * Only schedules loadBackgroundImage 50 ms later through the grid; loadFolder calls it after
    * the adapter has been set.
    */
   public final void postRestoreScroll(final File folder) {
      gridView.postDelayed(new Runnable() {
         @Override
         public void run() {
            loadBackgroundImage(folder);
         }
      }, 50L);
   }

   public final void loadBackgroundImage(File folder) {
      Bitmap bmp = null;
      // The kept bitmap is dropped before the lookup, so a folder without art, or with the
      // background preference off, ends with no kept bitmap and a plain or blur background.
      backgroundBitmap = null;
      if (folder != null && prefs.getBoolean("albumwindow_setbackground_FLAG", true)) {
         try {
            // Art is looked up by canonical path; any failure leaves bmp null.
            bmp = AlbumArtLoader.findFolderArt(folder.getCanonicalPath());
         } catch (Exception e) {
         }
      }
      applyBackground(bmp);
   }

   public final void applyBackground(Bitmap bmp) {
      if (bmp != null) {
         // Only a bitmap taken by the blur path is kept, for reuse by onBackgroundSettingChanged and the
         // deferred redraw in onResume.
         boolean handled = applyBlurBackground(gridView, layoutStyle8, bmp);
         if (handled) {
            this.backgroundBitmap = bmp;
         }
         else {
            // Fallback when the blur path declines: the bitmap is drawn with the theme's blend of
            // background and accent colour, at opacity 0 when black-and-white art is set and 0.4
            // otherwise, and it is not kept.
            int effectiveColor = ColorUtils2.blend(ThemeUtils.getBackgroundColor(), ThemeUtils.getAccentColor());
            float opacity = albumArtBw ? 0.0f : 0.4f;
            BitmapBackground.applyBackground(this, gridView, bmp, false, 0, opacity, ThemeUtils.getBackgroundBlendMode(), 1, null, effectiveColor, 0);
         }
      } else {
         // Without art the blur path is still tried with null, and the plain theme background
         // colour is the fallback.
         if (!applyBlurBackground(gridView, layoutStyle8, null)) {
            gridView.setBackgroundColor(ThemeUtils.getBackgroundColor());
         }
      }
   }

   @Override
   public void onMultiSelectToolbarCreated(View root) {
      try {
         // Shows the delete button of the multi-select toolbar; a missing view only throws into
         // the empty catch.
         ImageButton deleteButton = (ImageButton) root.findViewById(R.id.idMultiSelect2_delete);
         deleteButton.setVisibility(View.VISIBLE);
      } catch (Exception e) {
      }
   }

   @Override
   public void onBackgroundSettingChanged() {
      super.onBackgroundSettingChanged();
      // Reapplies the bitmap kept by applyBackground; null gives the plain or blur background.
      applyBackground(backgroundBitmap);
   }

   @Override
   public void onServiceConnected(ComponentName name, IBinder service) {
      super.onServiceConnected(name, service);

      // The receiver is registered only after the service connects, and onDestroy removes it.
      IntentFilter f = new IntentFilter();
      f.addAction("com.selneria.jetaudioplut.metachanged");
      f.addAction("com.selneria.jetaudioplut.queuechanged");
      f.addAction("com.selneria.jetaudioplut.playstatechanged");
      Logger.registerReceiver(this, metaChangeReceiver, f);
   }

   public final void setupGridView() {
      gridView = (GridView) findViewById(R.id.list);
      // Layout type 0 is a one-column list; every other type lets the grid fit as many columns as
      // the width allows.
      if (MediaActions.getLayoutType(layoutStyle8) == 0) {
         gridView.setNumColumns(1);
      } else {
         gridView.setNumColumns(GridView.AUTO_FIT);
      }
      gridView.setOnItemClickListener(itemClickListener);
      super.setListView(gridView, true);
   }

   public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
         try {
            // When clearListFilter reports that it acted, the tap is used up.
            if (clearListFilter())
               return;

            // id is the adapter's row id and is used as an index into items; ids past the end are
            // ignored.
            if (items == null || id >= items.size())
               return;

            // hasEntries is true only when a listing exists and has no ".." row; in selection mode
            // it lets row 0 be toggled.
            boolean hasEntries = folderListing == null || folderListing.hasParentEntry ? false : true;
            if (adapter == null || !adapter.isSelectionMode()) {
               // Row 0 with a ".." entry navigates up while hasSavedState is false. lastFolder
               // lets the new listing mark the row just left. loadFolder gets failIfUnreadable
               // true, so an unreadable parent fails and the callback reloads the folder that was
               // shown; success stores the new path.
               if (!hasSavedState() && id == 0 && folderListing != null && folderListing.hasParentEntry) {
                  final File a = currentFolder;
                  lastFolder = currentFolder;
                  File parent1 = currentFolder.getParentFile();
                  if (parent1 != null) {
                     loadFolder(parent1, true, false, new FolderCallback() {
                        @Override
                        public void onResult(boolean success) {
                           if (!success) {
                              loadFolder(a, false, false, null);
                           }
                           else {
                              saveLastPath();
                           }
                        }
                     });
                  }
                  return;
               }

               try {
                  final BrowserEntry entry = items.get((int) id);
                  if (entry.isFolder()) {
                     // For a folder row the filter is cleared, the scroll position of the folder
                     // being left is saved for the way back, and after loading the view scrolls to
                     // the playing song and the new path is stored.
                     adapter.onRefresh();
                     File list = entry.getFile();
                     if (list != null) {
                        filterQuery = "";
                        setSearchQuery(filterQuery, true);
                        saveScrollState();
                        loadFolder(list, false, false, new FolderCallback() {
                           @Override
                           public void onResult(boolean success) {
                              onLayoutChanged(true, -1);
                              saveLastPath();
                           }
                        });
                     }
                  }
                  else {
                     // A song tap opens the play choice dialog unless isDoubleTap(position)
                     // returns true; playListFrom turns the row id into a song index.
                     if (isDoubleTap(position))
                        return;
                     playFromPosition(id);
                  }
               }
               catch (Exception e) {
                  e.printStackTrace();
               }
            }
            else if (FeatureFlags.hidesParentEntry() || id != 0 || hasEntries) {
               adapter.toggleItem((int) id);
               return;
            }
         } catch (Exception e) {
         }
      }
   };

   /**
    * Builds the top status bar, where initTopStatusBar shows the sort button, and the multi-select
    * toolbar.
    */
   public final void refreshMenus() {
      initTopStatusBar();
      initMultiSelectToolbar();
   }

   @Override
   public void toggleMultiSelectMode() {
      super.toggleMultiSelectMode();
      try {
         // Entering multi-select turns on the adapter's selection mode; leaving it is handled by
         // exitMultiSelectMode.
         if (isMultiSelectMode()) {
            adapter.setSelectionMode(true);
            adapter.isSelectionMode();
         }
      } catch (Exception e) {
      }
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      // With contextActionsEnabled set the menu is left entirely to the base class.
      if (contextActionsEnabled)
         return;
      try {
         AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
         // createContextMenuItems fills the menu and records the row; null (root path or error)
         // leaves the menu without header and without the extra options.
         String[] title = createContextMenuItems(menu, v.getId(), info.position, info.id);
         if (title != null) {
            menu.setHeaderTitle(title[0]);
            populateOptionsMenu(menu);
         }
      } catch (Exception e) {
      }
   }

   @Override
   public String[] createContextMenuItems(Menu menu, int id, int position, long itemId) {
      try {
         // Side effects come first: selectedPosition and currentItem are recorded here, and both
         // menu handlers and onActivityResult request 4 read them later.
         selectedPosition = position;
         currentItem = items.get(position);
         String path = currentItem.getPath();

         // The root path "/" gets no items at all.
         if (path.contentEquals("/")) {
            return null;
         }

         boolean isFolder = currentItem.isFolder();
         // Rows that are neither folder nor track load their details first, so the checks below
         // see filled fields.
         if (!currentItem.isFolder() && !currentItem.isTrack()) {
            currentItem.loadDetails();
         }

         menu.add(0, 61, 0, R.string.play_all_from_this);
         menu.add(0, 58, 0, R.string.insertToNowPlayingPlaylist_contextmenu);
         menu.add(0, 28, 0, R.string.addToNowPlayingPlaylist_contextmenu);
         // Play-selection has two ids: 5 for songs, which plays the single entry, and 200 for
         // folders, which plays the folder with the false flag; folders also get 60 for shuffled
         // folder playback.
         if (!isFolder) {
            menu.add(0, 5, 0, R.string.play_selection);
         } else {
            menu.add(0, 200, 0, R.string.play_selection);
            menu.add(0, 60, 0, R.string.play_shuffle);
         }

         if (!isFolder) {
            // The favourites label follows the current favourite state; both variants use id 82,
            // which toggles.
            if (JMediaContentProvider.isFavorite(this, new MediaItem(currentItem))) {
               menu.add(1, 82, 0, R.string.remove_from_favorites);
            }
            else {
               menu.add(1, 82, 0, R.string.add_to_favorites);
            }
         }

         // Add to playlist is disabled only when the flag is off and the row is neither a track
         // nor a folder.
         menu.add(1, 1, 0, R.string.add_to_playlist).setEnabled(FeatureFlags.canAddAnyItemToPlaylist() || currentItem.isTrack() || currentItem.isFolder());
         if (!isFolder) {
            // Go to (id 7) appears only while hasSavedState is true.
            if (hasSavedState()) {
               menu.add(1, 7, 0, R.string.go_to);
            }
         }

         if (FeatureFlags.isFileCopyEnabled()) {
            // Copy and delete are enabled from the path alone, through FileUtils.canCopy and
            // FileUtils.isDeletable.
            menu.add(2, 105, 0, this.getString(R.string.eq_copy) + "...").setIcon(R.drawable.ic_menu_file_copy).setEnabled(FileUtils.canCopy(path));
         }
         menu.add(2, 10, 0, R.string.delete_item).setEnabled(FileUtils.isDeletable(path, false));
         if (!isFolder) {
            menu.add(2, 52, 0, R.string.action_item_edit_tag).setEnabled(FileTypeUtil.isTagEditable(path));
            menu.add(3, 51, 0, R.string.action_item_youtube_search);
            menu.add(3, 50, 0, R.string.action_item_download_albumart);
            
            if (FeatureFlags.isShareEnabled()) {
               menu.add(3, 19, 0, getString(R.string.share) + "...").setIcon(R.drawable.ic_menu_share);
            }
            menu.add(3, 15, 0, getString(R.string.search_title) + "...");
            if (FeatureFlags.isGotoEnabled()) {
               menu.add(3, 102, 0, getString(R.string.goto_artist));
               menu.add(3, 103, 0, getString(R.string.goto_album));
            }

            // The ringtone item is offered only for tracks whose id is not blocked; its label
            // shows set or unset according to isRingtone.
            if (currentItem.isTrack() && MediaActions.isRingtoneBlocked(this, currentItem.getId()) == false) {
               if (MediaActions.isRingtone(this, currentItem.getId())) {
                  menu.add(4, 2, 0, R.string.ringtone_unset_menu);
               } else {
                  menu.add(4, 2, 0, R.string.ringtone_menu_short);
               }
            }

            menu.add(4, 27, 0, R.string.file_info);
         }
         else {
            if (FeatureFlags.isShareEnabled()) {
               menu.add(2, 19, 0, R.string.share);
            }
            if (FeatureFlags.isFolderArtEnabled()) {
            	menu.add(2, 99, 0, this.getString(R.string.albumart) + "...").setIcon(getTabDrawable(R.drawable.ic_menu_albumart_mode));
            }
         }

         // Only the first slot of the two-element array is filled, and callers read only that
         // slot.
         String[] title = new String[2];
         title[0] = currentItem.getName();
         return title;
      } catch (Exception e) {
         return null;
      }
   }

   @Override
   public boolean onContextItemSelected2(int resourceId) {
      // The base class handles its ids first. entry is captured once, so the dialogs below act on
      // this row even if currentItem changes before they are answered. Any exception returns
      // false.
      if (super.onContextItemSelected2(resourceId)) {
         return true;
      }
      boolean handled = true;
      try {
         final BrowserEntry entry = currentItem;
         switch (resourceId) {
         default:
            handled = false;
            break;
         case 1:
            // The dialog's append flag becomes addToTop of addEntryToPlaylist.
            new AddToPlaylistDialog(JFolderBrowserWnd.this, false, new AddToPlaylistDialog.Listener() {
               @Override
               public void onSelected(PlaylistIds p, boolean append) {
                  addEntryToPlaylist(p.getId(), entry, append);
               }
            }, false).show();
            break;
         case 2:
            MediaActions.toggleRingtone(this, entry.getId());
            break;
         case 5:
            try {
               // Id 5 also covers folders, playing them with the false flag like id 200.
               if (!entry.isFolder()) {
                  playSingleEntryWithChoice(entry);
               } else {
                  playFolder(new File(entry.getPath()), false, sortMode, sortOrder, false);
               }
            } catch (Exception e) {
            }
            break;
         case 7:
            // onFilterTextChanged scrolls to this path after the next filter reload and then clears
            // it.
            pendingFilterTarget = entry.getPath();
            collapseSearchView();
            break;
         case 10:
            deleteEntryFolder(entry);
            break;
         // The chosen row maps 0 to artist (34), 1 to album (35) and anything else to track (36).
         // runSearchAction reads the row at selectedPosition, not entry, so it follows the last
         // opened context menu.
         case 15: {
            List<CharSequence> values = new ArrayList<CharSequence>();
            values.add(MediaActions.makeMenuItem(this, R.string.search_artist, R.drawable.ic_menu_artist));
            values.add(MediaActions.makeMenuItem(this, R.string.search_album, R.drawable.ic_menu_album));
            values.add(MediaActions.makeMenuItem(this, R.string.search_track, R.drawable.ic_menu_track));
            CharSequence chararray[] = values.toArray(new CharSequence[0]);
            new AlertDialog.Builder(this).setTitle(R.string.search_title).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
               }
            }).setItems(chararray, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  if (which == 0) {
                     runSearchAction(selectedPosition, 34);
                  }
                  else if (which == 1) {
                     runSearchAction(selectedPosition, 35);
                  }
                  else {
                     runSearchAction(selectedPosition, 36);
                  }
               }
            }).create().show();
            break;
         }
         case 19:
            // A folder is shared as the songs of that folder without sub-folders, in unsorted
            // order (mode -1), under its decoded name.
            if (entry.isFolder()) {
               String[] info = MediaActions.decodeNames(this, entry.getName(), null, characterSet);
               ArrayList<MediaItem> list = MediaActions.getSongsInFolder(this, new File(entry.getPath()), false, -1, 0);
               MediaActions.shareTracks(this, info[0], list);
            }
            else {
               // Four share choices, in order: the audio file, album art with audio, album art
               // alone, and text only. They match ids 22, 23, 21 and 20 in onContextItemSelected.
               CharSequence[] labels = new CharSequence[] { MediaActions.makeMenuItem(this, R.string.audiofile_attachment, R.drawable.ic_menu_track),
                     MediaActions.makeMenuItem(this, R.string.albumart_audio_attachment, R.drawable.ic_menu_track),MediaActions.makeMenuItem(this, R.string.albumart_attachment, R.drawable.ic_menu_background_mode),
                     MediaActions.makeMenuItem(this, R.string.nothing_attachment, R.drawable.ic_menu_empty) };
               new AlertDialog.Builder(this).setTitle(R.string.share).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                  }
               }).setItems(labels, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     String[] info = MediaActions.decodeNames(JFolderBrowserWnd.this, entry.getArtist(), entry.getTitle(), characterSet);
                     switch (which) {
                     case 0:
                        MediaActions.shareAudioFile(JFolderBrowserWnd.this, info[0], info[1], entry.getPath(), true);
                        break;
                     case 1:
                        new PlaylistTask(JFolderBrowserWnd.this, true, info[0], info[1], entry.getId(), entry.getAlbumId(), entry.getPath()).execute(new Void[0]);
                        break;
                     case 2:
                        new PlaylistTask(JFolderBrowserWnd.this, false, info[0], info[1], entry.getId(), entry.getAlbumId(), entry.getPath()).execute(new Void[0]);
                        break;
                     case 3: {
                        MediaActions.shareText(JFolderBrowserWnd.this, info[0], info[1]);
                        break;
                     }
                     }
                  }
               }).create().show();
            }
            break;
         case 27:
            // Tracks show info by media id; other files by path and name; folders show nothing.
            if (!entry.isFolder()) {
               if (entry.isTrack()) {
                  showFileInfo(entry.getId());
               }
               else {
                  showFileInfoDialog(entry.getPath(), entry.getName());
               }
            }
            break;
         case 28:
            // Ids 28 and 58 pass destinations 3 and 2, the same modes playListFrom uses for these
            // ids in the options menu.
            addEntryWithSubfolders(entry, 3);
            break;
         case 37:
            try {
               // The highlight step runs only while playback is active; onLayoutChanged runs
               // either way and scrolls when it can find the playing song.
               if (playbackService != null && adapter != null && playbackService.isPlaybackActive()) {
                  MediaItem item = playbackService.getCurrentItem();
                  // The playing item is highlighted unless FileUtils.isNetworkPath holds for its path;
                  // the view then follows the playing song.
                  if (!FileUtils.isNetworkPath(item.getPath())) {
                     adapter.setPendingKey(item.getPath());
                  }
               }
               onLayoutChanged(true, -1);
            } catch (Exception e) {
            }
            break;
         case 50:
            // Downloading album art needs the feature permission; otherwise a notice is shown and
            // nothing is searched.
            if (!FeatureFlags.isAlbumArtDownloadAllowed(this)) {
               MediaActions.showFeatureUnavailable(this, this.getString(R.string.action_item_download_albumart));
               break;
            }
            searchAndPlay(entry, 0);
            break;
         case 51:
            searchAndPlay(entry, 1);
            break;
         case 52:
            editTagsForSong(entry.getId(), entry.getPath());
            break;
         case 58:
            addEntryWithSubfolders(entry, 2);
            break;
         case 60:
            // Shuffled folder playback: the last argument makes playFolderContents shuffle the
            // list before playing it.
            playFolder(new File(entry.getPath()), false, sortMode, sortOrder, true);
            break;
         case 61:
            // askBeforePlay shows the replace-or-enqueue choice only while playback is active;
            // otherwise the folder or song replaces the queue.
            if (FeatureFlags.askBeforePlay()) {
               playEntryWithChoice(entry);
            }
            else {
               playFromEntry(entry, true);
            }
            break;
         case 82:
            toggleFavorite(new MediaItem(entry), entry.getArtist());
            break;
         case 99:
            if (entry.isFolder())
               showAlbumArtOptions(entry.getPath(), "folder_", entry.getName());
            break;
         case 200:
            // 200 and 201 differ only in the third argument, passed on as getSongsInFolder's flag;
            // true is the value onActivityResult uses for the list with sub-folders.
            playFolder(new File(entry.getPath()), false, sortMode, sortOrder, false);
            break;
         case 201:
            playFolder(new File(entry.getPath()), true, sortMode, sortOrder, false);
            break;
         case 102:
            // Artist and album jumps need a positive id and do nothing otherwise.
            if (entry.getArtistId() > 0)
               openArtist(entry.getArtistId());
            break;
         case 103:
            if (entry.getAlbumId() > 0)
               openAlbum(entry.getAlbumId());
            break;
         case 105:
            // A single row goes through the same copy dialog as a multi-selection.
            ArrayList<BrowserEntry> list = new ArrayList<BrowserEntry>();
            list.add(entry);
            copyItems(list);
            break;
         }
      } catch (Exception e) {
         handled = false;
      }
      return handled;
   }

   public final void searchAndPlay(final BrowserEntry entry, int action) {
      boolean success = false;
      // Searches online by the entry's title, album, artist, id and path, with -1 for the two
      // numeric arguments after the artist; action 0 comes from menu id 50 and 1 from id 51. A
      // false result shows a no-result toast.
      success = searchOnline(entry.getTitle(), entry.getAlbum(), entry.getArtist(), -1L, -1L, entry.getId(), entry.getPath(), action, null);
      if (!success) {
         Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
      }
   }

   public void runSearchAction(int selectedPosition, int option) {
      BrowserEntry item = items.get(selectedPosition);
      String trackName = item.getTitle();
      String albumName = item.getAlbum();
      String artistName = item.getArtist();
      // Option 34 searches by artist, 35 by artist and album, 36 by artist and track; any other
      // value does nothing. Each shows a toast when its search reports no result. The row index
      // must be within items.
      switch (option) {
      case 34:
         if (!searchMediaArtist(artistName)) {
            Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
         }
         break;
      case 35:
         if (!searchMediaAlbum(artistName, albumName)) {
            Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
         }
         break;
      case 36:
         if (!launchMediaSearch(artistName, trackName)) {
            Toast.makeText(this, R.string.auto_playback_state_no_search_result, Toast.LENGTH_SHORT).show();
         }
         break;
      }
   }

   public final void copyItems(final ArrayList<BrowserEntry> items) {
      FolderCopyDialog dlg = new FolderCopyDialog(JFolderBrowserWnd.this, "copy_folder", true, true, new FolderCopyDialog.OnFolderSelectedListener() {
         @Override
         public void onFolderSelected(String dstDirPath) {
            // Copying into the folder on screen is ignored; the compare ignores letter case.
            if (currentFolder.getAbsolutePath().equalsIgnoreCase(dstDirPath)) {
               return;
            }
            ArrayList<MediaItem> medlist = new ArrayList<MediaItem>();
            for (BrowserEntry item : items) {
               medlist.add(new MediaItem(item));
            }
            // Rows are converted to MediaItems before copying; multi-select is left when copyFiles
            // reports completion, whatever the reverted flag, and progress reports are ignored.
            FileDeleter.copyFiles(JFolderBrowserWnd.this, medlist, dstDirPath, new FileDeleter.CopyCallback() {
               @Override
               public void onCopyDone(boolean reverted) {
                  exitMultiSelectMode();
               }

               @Override
               public void onCopyProgress(String destFolderDisplay) {
               }
            });
         }
      });
      dlg.show();
   }

   public boolean handleContextAction(int id, BrowserEntry entry) {
      // Runs a context action on a row without opening the menu: currentItem is replaced,
      // selectedPosition is not.
      currentItem = entry;
      return onContextItemSelected2(id);
   }

   public final void addEntryToPlaylist(final long playlistId, final BrowserEntry entry, final boolean addToTop) {
      final ArrayList<MediaItem> songs_inc;
      if (entry.isFolder()) {
         // Both lookups run on the calling thread before any dialog is shown.
         final ArrayList<MediaItem> songs_not_inc = MediaActions.getSongsInFolder(JFolderBrowserWnd.this, entry.getFile(), false, sortMode, sortOrder);
         songs_inc = MediaActions.getSongsInFolder(JFolderBrowserWnd.this, entry.getFile(), true, sortMode, sortOrder);

         // A null list counts as 0 songs, and the user is asked only when the two lookups differ.
         // Yes adds songs_inc and No adds songs_not_inc.
         if ((songs_not_inc == null ? 0 : songs_not_inc.size()) != (songs_inc != null ? songs_inc.size() : 0)) {
            new AlertDialog.Builder(JFolderBrowserWnd.this).setTitle(R.string.inc_subfolder_title).setMessage(R.string.inc_subfolder_msg)
                  .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        MediaActions.addToPlaylist(JFolderBrowserWnd.this, playlistId, songs_inc, addToTop);
                     }
                  }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        MediaActions.addToPlaylist(JFolderBrowserWnd.this, playlistId, songs_not_inc, addToTop);
                     }
                  }).show();
         } else {
            MediaActions.addToPlaylist(JFolderBrowserWnd.this, playlistId, songs_inc, addToTop);
         }
      } else {
         // A song row is added as a one-item list without asking.
         songs_inc = new ArrayList<MediaItem>();
         songs_inc.add(new MediaItem(entry));
         MediaActions.addToPlaylist(JFolderBrowserWnd.this, playlistId, songs_inc, addToTop);
      }
   }

   public final int findItemIndex(String targetPath) {
      int index = -1;
      // Only song rows are searched, from folderListing.folderCount on; paths compare without
      // letter case. Returns -1 when the path is not shown. Needs folderListing to be set.
      for (int i = folderListing.folderCount; i < items.size(); i++) {
         if (items.get(i).getPath().equalsIgnoreCase(targetPath)) {
            index = i;
            break;
         }
      }
      return index;
   }

   public final void addEntryWithSubfolders(final BrowserEntry entry, final int dest) {
      try {
         // Folders go to CheckSubfoldersTask in a background task with the same destination; a
         // song is enqueued at once. Exceptions are swallowed.
         if (entry.isFolder()) {
            BackgroundTask.execute(JFolderBrowserWnd.this, true, new CheckSubfoldersTask(JFolderBrowserWnd.this, entry, dest));
         }
         else {
            ArrayList<MediaItem> list = new ArrayList<MediaItem>();
            list.add(new MediaItem(entry));
            MediaActions.enqueueTracks(this, list, dest);
         }
      } catch (Exception e) {
      }
   }

   public final void playEntryWithChoice(final BrowserEntry entry) {
      try {
         // With nothing playing, the entry replaces the queue. Otherwise the choice dialog
         // decides: 1 enqueues, 2 replaces, any other answer does nothing. playAllFromHere,
         // playFolder, playSingleEntryWithChoice and playAllInFolder follow the same pattern.
         if (!playbackService.isPlaybackActive()) {
            playFromEntry(entry, true);
         }
         else {
            MediaActions.showPlayChoiceDialog(this, false, new MediaActions.ChoiceListener() {
               @Override
               public void onChoice(int item) {
                  if (item == 1) {
                     playFromEntry(entry, false);
                  }
                  else if (item == 2) {
                     playFromEntry(entry, true);
                  }
               }
            });
         }
      } catch (Exception e) {
      }
   }

   public final void playFromEntry(final BrowserEntry entry, final boolean openNew) {
      try {
         if (entry.isFolder()) {
            // Runs in a background task; failures are swallowed and the task reports success
            // regardless.
            BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback() {
               @Override
               public boolean doInBackground() {
                  try {
                     // The list is built from currentFolder and its sub-folders, not from the entry.
                     ArrayList<MediaItem> list = MediaActions.getSongsInFolder(JFolderBrowserWnd.this, currentFolder, true, sortMode, sortOrder);
                     int startIndex = -1;
                     if (!ListUtils.isEmpty(list)) {
                        int index = 0;
                        for (MediaItem item : list) {
                           // Start is the first song whose parent path, with a trailing slash,
                           // contains the entry's path. Example: entry /sdcard/Music/A and song
                           // /sdcard/Music/A/x.mp3 give /sdcard/Music/A/, which contains it. With
                           // no match startIndex stays -1.
                           if (FileUtils.appendSeparator(FileUtils.getParentPath(item.getPath()), "/").contains(entry.getPath())) {
                              startIndex = index;
                              break;
                           }
                           index++;
                        }
                     }
                     // openNew replaces the queue; otherwise the list goes in through
                     // enqueueTracksAt with mode 1 and the same start index.
                     if (openNew) {
                        MediaActions.playTracks(JFolderBrowserWnd.this, list, startIndex, false);
                     }
                     else {
                        MediaActions.enqueueTracksAt(JFolderBrowserWnd.this, list, 1, startIndex, false);
                     }
                  } catch (Exception e) {
                  }
                  return true;
               }

               @Override
               public void onPostExecute(boolean success) {
               }
            });
         }
         else {
            BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback() {
               @Override
               public boolean doInBackground() {
                  try {
                     // The song is looked up in the list of currentFolder, which its row belongs to.
                     // The index is -1 when the song is not in that list.
                     File parentFolder = currentFolder;
                     // Nothing happens while no folder is shown.
                     if (parentFolder != null) {
                        ArrayList<MediaItem> list = MediaActions.getSongsInFolder(JFolderBrowserWnd.this, parentFolder, false, sortMode, sortOrder);
                        int index = -1;
                        if (!ListUtils.isEmpty(list)) {
                           index = MediaItem.indexOf(list, new MediaItem(entry));
                        }
                        if (openNew) {
                           MediaActions.playTracks(JFolderBrowserWnd.this, list, index, false);
                        }
                        else {
                           MediaActions.enqueueTracksAt(JFolderBrowserWnd.this, list, 1, index, false);
                        }
                     }
                  } catch (Exception e) {
                  }
                  return true;
               }

               @Override
               public void onPostExecute(boolean success) {
               }
            });
         }
      } catch (Exception e) {
      }
   }

   public final void playAllFromHere(final long position, final boolean playFlag, final boolean shuffle) {
      try {
         // position -1 from onExtraMenuItem means no start song; shuffle is passed through to both
         // choices.
         if (!playbackService.isPlaybackActive()) {
            playFromList(position, playFlag, shuffle, true);
         }
         else {
            MediaActions.showPlayChoiceDialog(this, shuffle, new MediaActions.ChoiceListener() {
               @Override
               public void onChoice(int item) {
                  if (item == 1) {
                     playFromList(position, playFlag, shuffle, false);
                  }
                  else if (item == 2) {
                     playFromList(position, playFlag, shuffle, true);
                  }
               }
            });
         }
      } catch (Exception e) {
      }
   }

   /**
    * Action 1 of playListFrom: the folder's songs are played from the song at position, or
    * enqueued when openNew is false.
    */
   public final void playFromList(long position, boolean playFlag, boolean shuffle, boolean openNew) {
      playListFrom(position, playFlag, shuffle, openNew, 1);
   }

   /**
    * Plays or queues the songs of the current folder; the sub folder entries are skipped.
    */
   public final void playListFrom(long position, boolean playFlag, boolean shuffle, boolean openNew, int action) {
      try {
         // Needs a listing and a non-empty items list; otherwise nothing happens.
         if (folderListing != null && items != null && items.size() > 0) {
            ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
            // Song rows start at folderListing.folderCount, so folder rows and ".." are skipped.
            for (int i = folderListing.folderCount; i < items.size(); i++) {
               BrowserEntry item = items.get(i);
               mediaItems.add(new MediaItem(item));
            }
            // Shuffling happens before the start index is computed, so the index then points into
            // the shuffled order.
            if (shuffle)
               Collections.shuffle(mediaItems);
            // The row position becomes a song index. Example: folderCount 3 (".." plus two
            // folders) and position 5 give start 2, the third song. A negative position or a
            // folder row gives -1.
            int startIndex = (int) position - folderListing.folderCount;
            if (position < 0 || startIndex < 0)
               startIndex = -1;
            // Action 1 plays or enqueues with mode 1; actions 2 and 3 enqueue with that mode and
            // ignore the start; action 4 opens AddToPlaylistDialog when there are songs.
            switch (action) {
            case 1:
               if (openNew) {
                  MediaActions.playTracks(this, mediaItems, startIndex, playFlag);
               }
               else {
                  MediaActions.enqueueTracks(this, mediaItems, 1);
               }
               break;
            case 2:
            case 3:
               MediaActions.enqueueTracks(this, mediaItems, action);
               break;
            case 4:
               if (!ListUtils.isEmpty(mediaItems))
                  new AddToPlaylistDialog(this, mediaItems, null, null, false).show();
               break;
            }
         }
      } catch (Exception e) {
      }
   }

   public final void playFromPosition(final long position) {
      try {
         // Unlike the other play helpers, this one shows the choice dialog even when nothing is
         // playing. Both answers replace the queue and start at the tapped song; answer 2 passes
         // true as playFlag, answer 1 false.
         MediaActions.showPlayChoiceDialog(this, false, new MediaActions.ChoiceListener() {
            @Override
            public void onChoice(int item) {
               if (item == 1) {
                  playFromList(position, false, false, true);
               }
               else if (item == 2) {
                  playFromList(position, true, false, true);
               }
            }
         });
      } catch (Exception e) {
      }
   }

   public final void playFolder(final File folder, final boolean itemsOnly, final int mode, final int order, final boolean scopeAll) {
      try {
         // itemsOnly and scopeAll pass through unchanged; scopeAll is also the shuffle flag given
         // to the choice dialog.
         if (!playbackService.isPlaybackActive()) {
            playFolderContents(folder, itemsOnly, mode, order, scopeAll, true);
         }
         else {
            MediaActions.showPlayChoiceDialog(this, scopeAll, new MediaActions.ChoiceListener() {
               @Override
               public void onChoice(int item) {
                  if (item == 1) {
                     playFolderContents(folder, itemsOnly, mode, order, scopeAll, false);
                  }
                  else if (item == 2) {
                     playFolderContents(folder, itemsOnly, mode, order, scopeAll, true);
                  }
               }
            });
         }
      } catch (Exception e) {
      }
   }

   public final void playSingleEntryWithChoice(final BrowserEntry entry) {
      try {
         if (!playbackService.isPlaybackActive()) {
            playSingleEntry(entry, true);
         }
         else {
            MediaActions.showPlayChoiceDialog(this, false, new MediaActions.ChoiceListener() {
               @Override
               public void onChoice(int item) {
                  if (item == 1) {
                     playSingleEntry(entry, false);
                  }
                  else if (item == 2) {
                     playSingleEntry(entry, true);
                  }
               }
            });
         }
      } catch (Exception e) {
      }
   }
   
   public final void playSingleEntry(final BrowserEntry entry, final boolean openNew) {
      try {
         ArrayList<MediaItem> list = new ArrayList<MediaItem>();
         list.add(new MediaItem(entry));
         if (list.size() > 0) {
            // Enqueueing uses mode 1; a new queue starts at index 0, the only item.
            if (!openNew) {
               MediaActions.enqueueTracks(this, list, 1);
            }
            else {
               MediaActions.playTracks(this, list, 0, false);
            }
         } else {
            String message = String.format(this.getResources().getString(R.string.error_while_playback), entry.getName());
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
         }
      } catch (Exception e) {
      }
   }

   public final void playFolderContents(final File folder, final boolean itemsOnly, final int mode, final int order, final boolean scopeAll, final boolean openNew) {
      try {
         // The song list is fetched and handed to playback inside doInBackground; list is a field
         // of the task so onPostExecute can see it.
         BackgroundTask.execute(JFolderBrowserWnd.this, true, new BackgroundTask.TaskCallback() {
            public ArrayList<MediaItem> list = null;
            @Override
            public boolean doInBackground() {
               try {
                  list = MediaActions.getSongsInFolder(JFolderBrowserWnd.this, folder, itemsOnly, mode, order);
                  if (!ListUtils.isEmpty(list)) {
                     // scopeAll shuffles the list before it is played or enqueued.
                     if (scopeAll)
                        Collections.shuffle(list);
                     if (openNew) {
                        MediaActions.playTracks(JFolderBrowserWnd.this, list, -1, false);
                     }
                     else {
                        MediaActions.enqueueTracks(JFolderBrowserWnd.this, list, 1);
                     }
                  }
               } catch (Exception e) {
               }
               return true;
            }

            @Override
            public void onPostExecute(boolean success) {
               // A null or empty list, including one left null by an exception, shows a toast
               // whose text depends on itemsOnly.
               if (ListUtils.isEmpty(list)) {
                  String message = itemsOnly ? getResources().getString(R.string.no_song_in_folder) : getResources().getString(R.string.no_song_in_sub_folder);
                  Toast.makeText(JFolderBrowserWnd.this, message, Toast.LENGTH_SHORT).show();
               }
            }
         });
      } catch (Exception e) {
      }
   }

   public final void playAllInFolder(final boolean itemsOnly, final boolean shuffleAll) {
      try {
         // Acts on the checked rows: playShuffledAll collects them through withSelectedItems.
         if (!playbackService.isPlaybackActive()) {
            playShuffledAll(itemsOnly, shuffleAll, true);
         }
         else {
            MediaActions.showPlayChoiceDialog(this, shuffleAll, new MediaActions.ChoiceListener() {
               @Override
               public void onChoice(int item) {
                  if (item == 1) {
                     playShuffledAll(itemsOnly, shuffleAll, false);
                  }
                  else if (item == 2) {
                     playShuffledAll(itemsOnly, shuffleAll, true);
                  }
               }
            });
         }
      } catch (Exception e) {
      }
   }

   public void reloadFolder(FolderCallback callback) {
      // Saves the scroll position first so restoreScrollState in loadFolder's onPostExecute
      // returns to it; the filter in filterQuery stays in force.
      saveScrollState();
      loadFolder(currentFolder, false, false, callback);
   }

   public final void loadFolder(final File folder, final boolean sortFlag, final boolean probeSize, final FolderCallback callback) {
      try {
         resetContentObserver();
         // After onDestroy the adapter is null and the load fails at once.
         if (adapter == null) {
            if (callback != null)
               callback.onResult(false);
            return;
         }

         // Unchecks every row, because checked positions index the list that is about to be
         // replaced.
         cancelFilterTask();

         // The virtual music root is not a directory and goes to loadSongListFolder.
         if (folder != null && folder.getPath().equals("/$$_music_root_$$")) {
            loadSongListFolder(folder, callback);
            return;
         }

         // Real folders show the tab icon as a back arrow; loadSongListFolder hides it.
         if (tabIconButton != null) {
            tabIconButton.setVisibility(View.VISIBLE);
            tabIconButton.setImageResource(R.drawable.go_back);
         }

         // Missing folders fail synchronously, before any background work, and currentFolder is
         // left as it was.
         if (folder == null || !folder.exists() || !folder.isDirectory()) {
            if (callback != null) {
               callback.onResult(false);
            }
            return;
         }

         BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback() {
            FolderListing listing = null;
            // startFolder is captured when the task is created, before currentFolder changes, so a
            // failed load can put it back.
            File startFolder = currentFolder;

            @Override
            public boolean doInBackground() {
               try {
                  // sortFlag is passed as failIfUnreadable: going up passes true so an unreadable
                  // parent fails instead of showing only "..".
                  listing = listFolder(JFolderBrowserWnd.this, folder, sortFlag, filterQuery);
                  if (listing == null)
                     return false;

                  // The shared fields are replaced here on the background thread; the grid keeps
                  // showing the old list until onPostExecute calls adapter.setItems.
                  folderListing = listing;
                  currentFolder = folder;
                  items = new ArrayList<BrowserEntry>();
                  restoreIndex = -1;
                  String restoreFilePath = null;
                  // The folder just left is matched by canonical path, and lastFolder is cleared
                  // so only this load uses it.
                  if (lastFolder != null) {
                     restoreFilePath = lastFolder.getCanonicalPath();
                     lastFolder = null;
                  }

                  if (folderListing.entries != null) {
                     for (int i = 0; i < folderListing.entries.size(); i++) {
                        try {
                           FolderEntry folderEntry = folderListing.entries.get(i);
                           File file = folderEntry.file;
                           String filename = file.getName();
                           String filePath = file.getCanonicalPath();
                           if (i < folderListing.folderCount) {
                              // Folder rows get a song-count label only when count is positive;
                              // the ".." row (-1) and folders outside storage roots (0) get an
                              // empty label.
                              int play_count = folderEntry.count;
                              String artist = "";
                              if (play_count > 0) {
                                 try {
                                    artist = TextHelper.formatFileCount(JFolderBrowserWnd.this, play_count);
                                 } catch (Exception e) {
                                 }
                              }

                              BrowserEntry browserEntry = new BrowserEntry(filename, artist, filePath, true);
                              browserEntry.setCount(play_count);
                              browserEntry.setDuration(folderEntry.duration);
                              items.add(browserEntry);
                              if (filePath != null && filePath.equalsIgnoreCase(restoreFilePath)) {
                                 restoreIndex = i;
                              }
                           }
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     }
                  }

                  // Song and file rows of the folder, with the current sort and filter, are
                  // appended after the folder rows.
                  ArrayList<BrowserEntry> addItems = MediaActions.listFileEntries(JFolderBrowserWnd.this, currentFolder, true, sortMode, sortOrder, filterQuery, false);
                  if (addItems != null) {
                     items.addAll(addItems);
                  }

                  // With hidesParentEntry, the ".." row is taken out at once while hasSavedState
                  // holds or a filter is active; updateParentEntry also lowers folderCount.
                  if (FeatureFlags.hidesParentEntry()) {
                     if (hasSavedState() || !TextUtils.isEmpty(filterQuery)) {
                        updateParentEntry(true, true);
                     }
                  }

               } catch (Exception e) {
                  Logger.error(e.toString());
                  return false;
               }
               return true;
            }

            @Override
            public void onPostExecute(boolean success) {
               try {
                  if (success && listing != null) {
                     // The action-bar title uses the folder name; the filesystem root has an empty
                     // name and falls back to the folder_menu label.
                     titleText.setText(currentFolder.getCanonicalPath());
                     if (actionBar != null) {
                        String title = currentFolder.getName();
                        if (TextUtils.isEmpty(title)) {
                           title = getString(R.string.folder_menu);
                        }
                        setStyledTitle(title);
                     }

                     adapter.setItems(items);
                     gridView.setAdapter(adapter);

                     // Songs are the rows after the folder rows.
                     int songCount = items.size() - folderListing.folderCount;
                     String text = TextHelper.formatFileCount(JFolderBrowserWnd.this, songCount);

                     // the total duration is only shown if every song has one
                     long duration = 0;
                     // Folder rows add their scanned durations; a song with duration 0 drops the
                     // total to 0 and stops the loop. Example: songs of 180000 and 0 give 0, so no
                     // duration is shown.
                     for (BrowserEntry item : items) {
                        if (item.isFolder()) {
                           duration += item.getDuration();
                           continue;
                        }
                        if (item.getDuration() == 0) {
                           duration = 0;
                           break;
                        }
                        duration += item.getDuration();
                     }
                     if (duration > 0) {
                        String durStr = SizeFormatter.formatDuration(duration, false);
                        // The duration is inserted before the closing bracket only when the count
                        // text is wrapped in [ and ]; other text is left unchanged.
                        if (text.charAt(0) == '[' && text.charAt(text.length() - 1) == ']') {
                           text = text.substring(0, text.length() - 1) + getString(R.string.albumsongseparator) + durStr + "]";
                        }
                     }

                     // The ".." row does not count as a folder.
                     int folderCount = folderListing.folderCount;
                     if (folderListing.hasParentEntry)
                        folderCount--;

                     // A folder count text replaces the song count only when there are no songs
                     // but some folders.
                     if (songCount == 0 && folderCount > 0) {
                        text = TextHelper.formatFileAndFolderCount(JFolderBrowserWnd.this, songCount, folderCount);
                     }
                     subtitleText.setText(text);
                     setActionBarSubtitle(text);

                     // The no-music message appears only without a filter, with no folders and no
                     // songs, and only for the external storage directory itself.
                     if (TextUtils.isEmpty(filterQuery) && folderCount <= 0 && songCount <= 0 && currentFolder.compareTo(Environment.getExternalStorageDirectory()) == 0) {
                        updateNoMusicMessage(true);
                     }
                     else {
                        updateNoMusicMessage(false);
                     }

                     // Folder art is loaded 50 ms later, after the adapter is set.
                     postRestoreScroll(currentFolder);

                     // Marks the row of the folder just left.
                     if (restoreIndex >= 0) {
                        adapter.setPlayingPosition(restoreIndex);
                     }
                     restoreScrollState();

                     // probeSize (true from openInitialFolder) scrolls to the playing song.
                     // Otherwise isPaused, which the sort dialog sets, triggers
                     // onLayoutChanged(true, 0), scrolling to row 0 when a current item is known;
                     // isPaused is then cleared.
                     if (probeSize) {
                        onLayoutChanged(true, -1);
                     }
                     else {
                        if (isPaused) {
                           onLayoutChanged(true, 0);
                        }
                        isPaused = false;
                     }
                     if (callback != null)
                        callback.onResult(true);
                  } else {
                     // On failure the folder captured at task creation is put back, and the
                     // no-music message shows only when there is no folder at all.
                     currentFolder = startFolder;
                     updateNoMusicMessage(currentFolder == null);

                     if (callback != null)
                        callback.onResult(false);
                  }
               } catch (Exception e) {
                  Logger.error(e.toString());
               }
            }
         });
      } catch (Exception e) {
         Logger.log("Exception in initFileList(): " + e.toString());
      }
   }

   public final void loadSongListFolder(final File folder, final FolderCallback callback) {
      // currentFolder becomes the virtual root before the task runs and is not put back on
      // failure.
      currentFolder = folder;
      try {
         if (tabIconButton != null) {
            // The tab icon that loadFolder shows as a back arrow is hidden here.
            tabIconButton.setVisibility(View.GONE);
         }
         BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback() {
            @Override
            public boolean doInBackground() {
               try {
                  // Each music folder is scanned in the background; only folders with songs become
                  // entries, with their count and total length.
                  String[] folderList = MediaActions.getMusicFolders(JFolderBrowserWnd.this, false);
                  folderListing = new FolderListing();
                  folderListing.entries = new ArrayList<FolderEntry>();
                  for (int i = 0; i < folderList.length; i++) {
                     String path = folderList[i];
                     File file = new File(path);
                     PlaylistIds p = MediaActions.scanFolder(JFolderBrowserWnd.this, file, false, false, false, false, false);
                     if (p.count > 0) {
                        folderListing.folderCount++;
                        folderListing.entries.add(new FolderEntry(file, p.count, p.totalLength));
                     }
                  }
               } catch (Exception e) {
                  Logger.error(e.toString());
                  return false;
               }
               return true;
            }

            @Override
            public void onPostExecute(boolean success) {
               try {
                  if (!success) {
                     if (callback != null)
                        callback.onResult(false);
                     return;
                  }
                  currentFolder = folder;
                  // Rows show the full canonical path as their label, and there are no song rows.
                  titleText.setText("");
                  if (actionBar != null)
                     setTitleFromResource(R.string.folder_menu);

                  items = new ArrayList<BrowserEntry>();
                  int songCount = 0;
                  if (folderListing.entries != null) {
                     for (int i = 0; i < folderListing.entries.size(); i++) {
                        FolderEntry folderEntry = folderListing.entries.get(i);
                        File file;
                        try {
                           file = folderEntry.file;
                           String label = file.getCanonicalPath();
                           String dirPath = file.getCanonicalPath();
                           if (i < folderListing.folderCount) {
                              int play_count = folderEntry.count;

                              // songCount sums the scanned counts; it only feeds the callback
                              // result.
                              if (play_count > 0) {
                                 songCount += play_count;
                              }

                              String artist = "";
                              if (play_count > 0) {
                                 try {
                                    artist = TextHelper.formatFileCount(JFolderBrowserWnd.this, play_count);
                                 } catch (Exception e) {
                                 }
                              }
                              BrowserEntry browserEntry = new BrowserEntry(label, artist, dirPath, true);
                              browserEntry.setCount(play_count);
                              browserEntry.setDuration(folderEntry.duration);
                              items.add(browserEntry);
                           }
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     }
                  }

                  adapter.setItems(items);
                  gridView.setAdapter(adapter);

                  String text = "";
                  int folderCount = folderListing.folderCount;
                  // The subtitle shows only the folder count; with none it is empty and the
                  // no-music message appears unless a filter is set.
                  if (folderCount > 0) {
                     text = TextHelper.formatFileAndFolderCount(JFolderBrowserWnd.this, 0, folderCount);
                  }
                  subtitleText.setText(text);
                  setActionBarSubtitle(text);

                  if (TextUtils.isEmpty(filterQuery) && folderCount <= 0) {
                     updateNoMusicMessage(true);
                  }
                  else {
                     updateNoMusicMessage(false);
                  }

                  if (callback != null)
                     callback.onResult(songCount < 0 ? false : true);
               } catch (Exception e) {
                  Logger.error(e.toString());
                  if (callback != null)
                     callback.onResult(false);
               }
            }
         });
      } catch (Exception e) {
         Logger.log("Exception in initFileList(): " + e.toString());
      }
   }

   public final void showGotoDefaultFolderDialog() {
      try {
         final String[] paths = MediaActions.getMusicFolders(this, true);

         // The dialog appears only with more than one music folder; with one or none the menu item
         // does nothing.
         if (paths != null && paths.length > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.goto_default_music_folder)
                  .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                     }
                  })
                  .setItems(paths, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        File dir = new File(paths[which]);
                        // A picked folder that no longer exists is ignored.
                        if (dir.exists()) {
                           loadFolder(dir, false, false, null);
                        }
                     }
                  });
            AlertDialog dlg = builder.create();
            dlg.show();
         }
      }
      catch (Exception e) {
      }
   }

   /**
    * Finds the next entry whose name, title or artist matches the entered text.
    */
   public final void showSearchDialog2() {
      new SearchDialog(this, new SearchDialog.OnSearchListener() {
         @Override
         public void onSearch(final String query) {
            BackgroundTask.execute(JFolderBrowserWnd.this, true, new BackgroundTask.TaskCallback() {
               public int foundIndex = -1;
               public String foundPath = "";

               @Override
               public boolean doInBackground() {
                  // continue after the last match, starting at the first visible entry if that one is out of view
                  int index = Math.min(Math.max(lastSearchIndex + 1, folderListing.folderCount), items.size() - 1);
                  if (index < gridView.getFirstVisiblePosition() || index > gridView.getLastVisiblePosition()) {
                     index = gridView.getFirstVisiblePosition();
                  }
                  try {
                     // The scan runs to the end without wrapping, testing name, title and artist.
                     // Both returns are false; onPostExecute reads foundIndex and foundPath
                     // instead of the flag.
                     for (; index < items.size(); index++) {
                        BrowserEntry entry = items.get(index);
                        if (TextHelper.containsAccentFreeIgnoreCase(entry.getName(), query) || TextHelper.containsAccentFreeIgnoreCase(entry.getTitle(), query)
                              || TextHelper.containsAccentFreeIgnoreCase(entry.getArtist(), query)) {
                           foundIndex = index;
                           foundPath = entry.getPath();
                           return false;
                        }
                     }
                  } catch (Exception e) {
                  }
                  return false;
               }

               @Override
               public void onPostExecute(boolean success) {
                  try {
                     // A miss stores -1, so the next search starts from the song rows again. A hit
                     // is highlighted by path and scrolled to.
                     lastSearchIndex = foundIndex;
                     if (foundIndex >= 0) {
                        adapter.setPendingKey(foundPath);
                        gridView.invalidateViews();
                        onLayoutChanged(true, foundIndex);
                     }
                  } catch (Exception e) {
                  }
               }
            });
         }
      }).show();
   }

   @Override
   public void onRefreshRequested() {
      // Reloads the folder on screen, keeping scroll position and filter.
      reloadFolder(null);
   }

   public final void deleteEntryFolder(final BrowserEntry entry) {
      // Used by context id 10 for songs and folders alike; DeleteFolderTask does the work in the
      // background.
      BackgroundTask.execute(JFolderBrowserWnd.this, true, new DeleteFolderTask(JFolderBrowserWnd.this, entry));
   }

   public final void deleteFilesInBackground(final ArrayList<File> folderNames) {
      try {
         // A null or empty list does nothing, not even a reload.
         if (!ListUtils.isEmpty(folderNames)) {
            BackgroundTask.execute(this, true, new BackgroundTask.TaskCallback() {
               public boolean accessDenied = false;

               @Override
               public boolean doInBackground() {
                  for (File folder : folderNames) {
                     // Only directories are deleted; other files in the list are skipped. One
                     // failed deletion is enough for a single access-denied message once all have
                     // been tried.
                     if (folder.isDirectory() && !FileDeleter.deleteDirectory(JFolderBrowserWnd.this, folder)) {
                        accessDenied = true;
                     }
                  }
                  return true;
               }

               @Override
               public void onPostExecute(boolean result) {
                  if (accessDenied) {
                     FileDeleter.showAccessDeniedMessage(JFolderBrowserWnd.this);
                  }
                  // The folder is reloaded whether or not every deletion worked.
                  reloadFolder(null);
               }
            });
         }
      } catch (Exception e) {
      }
   }

   public final void deleteFolder(final File folder) {
      try {
         // Non-directories return without deleting or reloading.
         if (!folder.isDirectory()) {
            return;
         }
         String msg = "";
         String[] subfiles = folder.list();
         // A folder with any content needs confirmation; an empty one is deleted at once. The
         // confirm text falls back to a plain question when the format string fails.
         boolean prompt = subfiles != null && subfiles.length > 0;
         if (prompt) {
            msg = getString(R.string.delete_item) + " \"" + folder.getName() + "\"?";
            try {
               msg = String.format(getString(R.string.delete_confirm_file_folder), folder.getName());
            } catch (Exception e) {
            }
         }
         if (prompt) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.delete_item)).setMessage(msg).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                  deleteSingleFolder(folder);
               }
            }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                  // Declining reloads the folder without deleting anything.
                  reloadFolder(null);
               }
            }).show();
         }
         else {
            deleteSingleFolder(folder);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Deletes without asking; deleteFolder and deleteSelectedFolders ask first where a folder has
    * content.
    */
   public final void deleteSingleFolder(final File folder) {
      try {
         if (folder != null && folder.isDirectory()) {
            ArrayList<File> folderNames = new ArrayList<File>();
            folderNames.add(folder);
            deleteFilesInBackground(folderNames);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Targets of a delete that may finish in onActivityResult request 10: the single folder, the
    * flag returned by MediaActions.deleteItems and the checked row positions. The static setters
    * below also fill them.
    */
   public File pendingDeleteFile = null;
   public boolean pendingDeleteFlag = false;
   public Integer[] pendingDeleteIds = null;

   // Accessors for the task and callback classes of this package.
   public static int getSortModeValue(JFolderBrowserWnd wnd) {
      return wnd.sortMode;
   }

   public static int getSortOrderValue(JFolderBrowserWnd wnd) {
      return wnd.sortOrder;
   }

   public static ArrayList<BrowserEntry> getItems(JFolderBrowserWnd wnd) {
      return wnd.items;
   }

   public static File getCurrentFolder(JFolderBrowserWnd wnd) {
      return wnd.currentFolder;
   }

   /**
    * Goes through deleteFolder, so a non-empty folder is confirmed first.
    */
   public static void removeEntry(JFolderBrowserWnd wnd, File folder) {
      wnd.deleteFolder(folder);
   }

   public static void setPendingDeleteFile(JFolderBrowserWnd wnd, File file) {
      wnd.pendingDeleteFile = file;
   }

   public static void setSelectedIds(JFolderBrowserWnd wnd, Integer[] ids) {
      wnd.pendingDeleteIds = ids;
   }

   public static void setPendingDeleteFlag(JFolderBrowserWnd wnd, boolean flag) {
      wnd.pendingDeleteFlag = flag;
   }

   public static void openFolder(JFolderBrowserWnd wnd, File folder, boolean sortFlag, boolean probeSize, FolderCallback callback) {
      wnd.loadFolder(folder, sortFlag, probeSize, callback);
   }

   public static void saveLastPath(JFolderBrowserWnd wnd) {
      wnd.saveLastPath();
   }

   public final void deleteSelectedItems(final ArrayList<MediaItem> selectedItems, final Integer selectedIds[]) {
      String msg = "";
      // With songs in the selection, deletion goes through MediaActions.deleteItems and folder
      // rows follow only after it completes. With no songs only the folder rows are deleted and
      // multi-select is left at once.
      if (selectedItems != null && selectedItems.size() > 0) {
         msg = getString(R.string.delete_item) + "?";
         try {
            msg = String.format(getString(R.string.delete_file_desc), selectedItems.size());
         } catch (Exception e) {
         }

         // Pending fields are filled before the call, so onActivityResult request 10 finds the
         // folder rows if the deletion needs a system request.
         pendingDeleteFile = null;
         pendingDeleteIds = selectedIds;
         pendingDeleteFlag = MediaActions.deleteItems(this, selectedItems, msg, false, new MediaActions.ActionCallback() {
            @Override
            public void onComplete(boolean denied) {
               ImageLoader.evictFromMemory(currentFolder.getAbsolutePath());
               boolean reload = true;
               // When the deletion was not denied and folder rows were queued,
               // deleteSelectedFolders reloads on its own; otherwise the folder is reloaded here
               // and multi-select is left afterwards.
               if (!denied && deleteSelectedFolders(selectedIds) > 0) {
                  exitMultiSelectMode();
                  reload = false;
               }
               if (reload) {
                  reloadFolder(new FolderCallback() {
                     @Override
                     public void onResult(boolean success) {
                        exitMultiSelectMode();
                     }
                  });
               }
            }

            @Override
            public void onCancel() {
               // Cancelling only drops cached thumbnails; the selection stays.
               ImageLoader.evictFromMemory(currentFolder.getAbsolutePath());
            }
         });
      }
      else {
         deleteSelectedFolders(selectedIds);
         exitMultiSelectMode();
      }
   }

   public final int deleteSelectedFolders(Integer[] selectedIds) {
      if (selectedIds != null && selectedIds.length > 0) {
         try {
            final ArrayList<File> folders = new ArrayList<File>();
            boolean prompt = false;
            for (Integer id : selectedIds) {
               // Positions at or past folderCount are song rows and are skipped. Example:
               // folderCount 4 and positions {1, 2, 6} collect rows 1 and 2 when they are
               // directories.
               if (id >= folderListing.folderCount)
                  continue;
               File file = items.get(id).getFile();
               if (file != null && file.isDirectory()) {
                  folders.add(file);
                  String[] subfiles = file.list();
                  // One non-empty folder is enough for a single confirmation covering all
                  // collected folders.
                  if (subfiles != null && subfiles.length > 0) {
                     prompt = true;
                  }
               }
            }

            if (prompt) {
               new AlertDialog.Builder(this).setTitle(getString(R.string.delete_item)).setMessage(getString(R.string.delete_confirm_file_folder2))
                     .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                           deleteFilesInBackground(folders);
                        }
                     }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                           reloadFolder(null);
                        }
                     }).show();
            }
            else {
               deleteFilesInBackground(folders);
            }
            // Returns the number of folders queued, even when the answer is later No; 0 for no
            // positions or an exception. onActivityResult and deleteSelectedItems use a positive
            // count to skip their own reload.
            return folders.size();
         } catch (Exception e) {
            return 0;
         }
      }
      return 0;
   }

   public final void withSelectedItems(final ListCallback callback) {
      try {
         // Nothing happens without checked rows. FolderScanTask receives the checked count and
         // positions and calls back with the gathered songs.
         Integer[] selectedIds = adapter.getCheckedPositions();
         if (selectedIds != null && selectedIds.length > 0) {
            int selCount = adapter.countChecked();
            if (selCount <= 0 && selectedIds.length <= 0)
               return;

            new FolderScanTask(this, JFolderBrowserWnd.this, selCount, selectedIds, callback).execute(new String[0]);
         }
      } catch (Exception e) {
      }
   }

   public final void copySelectedItems() {
      try {
         Integer[] selectedIds = adapter.getCheckedPositions();
         if (selectedIds != null && selectedIds.length > 0) {
            ArrayList<BrowserEntry> itemList = new ArrayList<BrowserEntry>();
            // Folder rows and song rows alike go into the copy.
            for (Integer id : selectedIds) {
               itemList.add(items.get(id.intValue()));
            }
            copyItems(itemList);
         }
      } catch (Exception e) {
      }
   }

   public final void handleListAction(final int action, final boolean includeSubfolder) {
      withSelectedItems(new ListCallback() {
         @Override
         public void onItemsReady(ArrayList<MediaItem> items, HashMap<String,Integer> folderCounts) {
            try {
               // Add-to-now-playing enqueues with mode 3 and play-next with mode 2, matching menu
               // ids 28 and 58; add-to-playlist opens the dialog only when songs were found.
               switch(action) {
               case R.id.idMultiSelect2_addToNowPlaying:
                  MediaActions.enqueueTracks(JFolderBrowserWnd.this, items, 3);
                  break;
               case R.id.idMultiSelect2_addToPlaylist:
                  if (!ListUtils.isEmpty(items))
                     new AddToPlaylistDialog(JFolderBrowserWnd.this, items, null, null, includeSubfolder).show();
                  break;
               case R.id.idMultiSelect2_playNext:
                  MediaActions.enqueueTracks(JFolderBrowserWnd.this, items, 2);
                  break;
               default:
                  break;
               }
            } catch (Exception e) {
            }
         }
      });
   }

   public final void playShuffledAll(final boolean recursive, final boolean shuffleAll, final boolean openNew) {
      withSelectedItems(new ListCallback() {
         @Override
         public void onItemsReady(ArrayList<MediaItem> items, HashMap<String,Integer> folderCounts) {
            try {
               // Shuffles when asked, then replaces the queue with no particular start (-1) or
               // enqueues with mode 1.
               if (shuffleAll)
                  Collections.shuffle(items);
               if (openNew) {
                  MediaActions.playTracks(JFolderBrowserWnd.this, items, -1, false);
               }
               else {
                  MediaActions.enqueueTracks(JFolderBrowserWnd.this, items, 1);
               }
            } catch (Exception e) {
            }
         }
      });
   }

   public final void deleteOrEditTags(final int action) {
      // Checked positions are read now, before the scan runs, and passed on for the folder part of
      // a delete.
      final Integer[] selectedIds = adapter.getCheckedPositions();
      withSelectedItems(new ListCallback() {
         @Override
         public void onItemsReady(ArrayList<MediaItem> items,HashMap<String,Integer> folderCounts) {
            try {
               // With songs, delete covers songs and folder rows, and edit tags uses the song ids.
               // Without songs, delete falls back to the folder rows when the scan counted any
               // folders.
               if (!ListUtils.isEmpty(items)) {
                  long ids[] = MediaItem.toIdArray(items);
                  if (action == R.id.idMultiSelect2_delete) {
                     deleteSelectedItems(items, selectedIds);
                  }
                  else if (action == R.id.idMultiSelect2_editTag) {
                     editTagsForSongs(ids);
                  }
               }
               else {
                  if (action == R.id.idMultiSelect2_delete && folderCounts.size() > 0) {
                     deleteSelectedFolders(selectedIds);
                  }
               }
            } catch (Exception e) {
            }
         }
      });
   }

   /**
    * Sort browser items using selected sort mode
    */
   @Override
   public void onSortClicked() {
      // Multi-select is left first, since the reload replaces the rows.
      exitMultiSelectMode();

      // items holds the labels and vals the sort value at the same index; the dialog returns an
      // index and vals turns it into sortMode.
      List<CharSequence> items = new ArrayList<CharSequence>();
      final List<Integer> vals = new ArrayList<Integer>();
      items.add(getResources().getString(R.string.fileNameSortOrderContextMenu));
      items.add(getResources().getString(R.string.fileExtensionSortOrderContextMenu));
      items.add(getResources().getString(R.string.fileDateSortOrderContextMenu));
      items.add(getResources().getString(R.string.fileSizeSortOrderContextMenu));
      vals.add(Integer.valueOf(2));
      vals.add(Integer.valueOf(3));
      vals.add(Integer.valueOf(0));
      vals.add(Integer.valueOf(1));

      String title = this.getString(R.string.CursorTitleSortOrderContextMenu);
      String artist = this.getString(R.string.CursorArtistSortOrderContextMenu);
      String album = this.getString(R.string.CursorAlbumSortOrderContextMenu);
      String year = this.getString(R.string.AlbumBrowserSortOrderYearContextMenu);

      items.add(title);
      items.add(artist + " / " + title);
      items.add(artist + " / " + album);
      items.add(getResources().getString(R.string.CursorDurationSortOrderContextMenu));
      items.add(getResources().getString(R.string.CursorDateAddedSortOrderContextMenu));
      vals.add(Integer.valueOf(10));
      vals.add(Integer.valueOf(11));
      vals.add(Integer.valueOf(12));
      vals.add(Integer.valueOf(14));
      vals.add(Integer.valueOf(15));

      items.add(artist + " / " + year);
      items.add(year);
      vals.add(Integer.valueOf(16));
      vals.add(Integer.valueOf(17));

      sortChoice = 0;
      // Preselects the row whose value is sortMode. Example: sortMode 12 sits at index 6 (artist /
      // album); an unknown value preselects row 0.
      for (int index = 0; index < vals.size(); index++) {
         if (vals.get(index).intValue() == sortMode) {
            sortChoice = index;
            break;
         }
      }

      final CharSequence chararray[] = items.toArray(new CharSequence[0]);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.SortSubMenuTitle).setNegativeButton(R.string.descending, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            // Both buttons set the direction, persist mode and direction, and reload; isPaused
            // makes the reload scroll to row 0. The adapter's display mode is updated after the
            // reload finishes.
            sortOrder = 1;
            MediaActions.putIntPreference(JFolderBrowserWnd.this, sortModeKey, sortMode);
            MediaActions.putIntPreference(JFolderBrowserWnd.this, sortOrderKey, sortOrder);
            isPaused = true;
            reloadFolder(new FolderCallback() {
               @Override
               public void onResult(boolean success) {
                  adapter.setDisplayMode(sortMode);
                  adapter.notifyDataSetChanged();
               }
            });
         }
      }).setPositiveButton(R.string.ascending, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            sortOrder = 0;
            MediaActions.putIntPreference(JFolderBrowserWnd.this, sortModeKey, sortMode);
            MediaActions.putIntPreference(JFolderBrowserWnd.this, sortOrderKey, sortOrder);
            isPaused = true;
            reloadFolder(new FolderCallback() {
               @Override
               public void onResult(boolean success) {
                  adapter.setDisplayMode(sortMode);
                  adapter.notifyDataSetChanged();
               }
            });
         }
      }).setSingleChoiceItems(chararray, sortChoice, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            // Picking a row only changes sortMode in memory; it is saved and applied when one of
            // the buttons is pressed.
            sortMode = vals.get(which);
         }
      });
      AlertDialog dlg = builder.create();
      dlg.show();
      // The button for the current direction is drawn in bold italic.
      if (sortOrder == 0) {
         dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
      }
      else {
         dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
      }
   }

   @Override
   public boolean onFilterTextChanged(final String filterStr) {
      super.onFilterTextChanged(filterStr);
      Logger.log("Query: Filter: " + filterStr);
      try {
         // Runs only when the text actually changed, compared null-safely; checks are cleared
         // before the filtered reload.
         if (!TextHelper.equalsNullSafe(filterStr, filterQuery)) {
            cancelFilterTask();
            filterQuery = filterStr;
            reloadFolder(new FolderCallback() {
               @Override
               public void onResult(boolean success) {
                  // After the reload, with hasSavedState the list goes to the top; otherwise a
                  // pending go-to target is looked up among the song rows and scrolled to,
                  // highlighted when the highlight flag is set.
                  if (hasSavedState()) {
                     scrollToTop(adapter);
                  }
                  else {
                     if (!TextUtils.isEmpty(pendingFilterTarget)) {
                        int index = findItemIndex(pendingFilterTarget);
                        if (index >= 0) {
                           if (FeatureFlags.isHighlightEnabled()) {
                              adapter.setPendingKey(pendingFilterTarget);
                           }
                           onLayoutChanged(false, index);
                        }
                     }
                  }
                  pendingFilterTarget = null;
               }
            });
         }
         else {
            pendingFilterTarget = null;
         }
      } catch (Exception e) {
      }
      return false;
   }

   public final void cancelFilterTask() {
      try {
         // Unchecks all rows; the selection count is refreshed only in multi-select mode.
         adapter.setAllChecked(false, false);
         if (isMultiSelectMode()) {
            updateSelectionCount(adapter.countChecked(), adapter.countPlayable());
         }
      } catch (Exception e) {
      }
   }

   @Override
   public void exitMultiSelectMode() {
      super.exitMultiSelectMode();
      try {
         // The null check covers calls after onDestroy has dropped the adapter.
         if (adapter != null) {
            adapter.setAllChecked(false, true);
            adapter.setSelectionMode(false);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Reloads the current folder, or its nearest existing parent, after the media store changed.
    */
   @Override
   public void onContentRefresh() {
      super.onContentRefresh();
      try {
         Logger.log("CONTENT: FileBrowser: ContentObserver onChange: initFileList: " + currentFolder);
         ImageLoader.clearMemoryCache(5);
         // A deleted folder is replaced by its nearest existing ancestor, with the public Music
         // directory as the last fallback. Example: /sdcard/Music/A/B gone together with A loads
         // /sdcard/Music.
         if (currentFolder != null) {
            if (!currentFolder.exists()) {
               File parent = null;
               File validFile = currentFolder;
               do {
                  parent = validFile.getParentFile();
                  validFile = parent;
                  if (parent != null) {
                     if (parent.exists() && parent.isDirectory()) {
                        loadFolder(parent, false, false, null);
                        break;
                     }
                  }
               }
               while (parent != null);

               if (parent == null) {
                  loadFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), false, false, new FolderCallback() {
                     @Override
                     public void onResult(boolean success) {
                     }
                  });
               }
            } else {
               // An existing folder is reloaded with its scroll position kept.
               reloadFolder(new FolderCallback() {
                  @Override
                  public void onResult(boolean success) {
                  }
               });
            }
         }
      } catch (Exception e) {
      }
   }

   @Override
   public void onBackPressed() {
      // releaseAlbumArt gets the first chance, then the base class while hasSavedState holds.
      if (releaseAlbumArt()) {
         return;
      }
      else if (hasSavedState()) {
         super.onBackPressed();
      }
      else {
         adapter.onRefresh();
         File fromDir = currentFolder;
         if (fromDir != null) {
            // lastFolder lets the parent listing mark the row of the folder being left.
            // failIfUnreadable is true, and MusicRootScanCallback receives the folder left.
            lastFolder = fromDir;
            File parentDir = fromDir.getParentFile();
            // Nothing happens at the filesystem root, or at the virtual music root.
            if (parentDir != null && !fromDir.getPath().equals("/$$_music_root_$$")) {
               loadFolder(parentDir, true, false, new MusicRootScanCallback(this, fromDir));
            }
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled = super.onContextItemSelected(item);
      if (handled) {
         return true;
      }

      // Id 37 needs no row; every other id needs selectedPosition inside items.
      if (item.getItemId() == 37) {
         onLayoutChanged(true, -1);
         return true;
      }

      if (selectedPosition < 0 || selectedPosition >= items.size()) {
         return false;
      }
      final BrowserEntry entry = items.get(selectedPosition);

      handled = true;
      switch (item.getItemId()) {
      case 3:
         // The playlist id comes from the menu item's intent extra, 0 when absent.
         addEntryToPlaylist(item.getIntent().getLongExtra("playlist", 0L), entry, false);
         break;
      case 4: {
         Intent intent = new Intent();
         intent.setClass(this, CreatePlaylistDialog.class);
         // The result arrives in onActivityResult under request code 4.
         startActivityForResult(intent, 4);
         break;
      }
      // Ids 22, 23, 21 and 20 share the same way as choices 0 to 3 of the share dialog in
      // onContextItemSelected2.
      case 22:
         String[] infoDst = MediaActions.decodeNames(this, entry.getArtist(), entry.getTitle(), characterSet);
         MediaActions.shareAudioFile(this, infoDst[0], infoDst[1], entry.getPath(), true);
         break;
      case 23:
         infoDst = MediaActions.decodeNames(this, entry.getArtist(), entry.getTitle(), characterSet);
         new PlaylistTask(this, true, infoDst[0], infoDst[1], entry.getId(), entry.getAlbumId(), entry.getPath()).execute(new Void[0]);
         break;
      case 21:
         infoDst = MediaActions.decodeNames(this, entry.getArtist(), entry.getTitle(), characterSet);
         new PlaylistTask(this, false, infoDst[0], infoDst[1], entry.getId(), entry.getAlbumId(), entry.getPath()).execute(new Void[0]);
         break;
      case 20:
         infoDst = MediaActions.decodeNames(this, entry.getArtist(), entry.getTitle(), characterSet);
         MediaActions.shareText(this, infoDst[0], infoDst[1]);
         break;
      case 17:
         // Podcast flag 1 marks the song and 0 reverts it; each outcome shows its own toast.
         if (!MediaActions.setPodcastFlag(this, entry.getId(), 1)) {
            Toast.makeText(this, R.string.podcastisertfail, Toast.LENGTH_LONG).show();
         }
         else {
            Toast.makeText(this, R.string.podcastisertsuccess, Toast.LENGTH_LONG).show();
         }
         break;
      case 18:
         if (!MediaActions.setPodcastFlag(this, entry.getId(), 0)) {
            Toast.makeText(this, R.string.podcastrevertfail, Toast.LENGTH_LONG).show();
         }
         else {
            Toast.makeText(this, R.string.podcastrevertsuccess, Toast.LENGTH_LONG).show();
         }
         break;
      case 34:
      case 35:
      case 36:
         runSearchAction(selectedPosition, item.getItemId());
         break;
      default:
         handled = false;
         break;
      }
      return handled;
   }

   @Override
   public void onResume() {
      super.onResume();
      // Redraws the blurred background that the receiver deferred while lifecycleState was not 3.
      if (isPaused2) {
         applyBlurBackground(gridView, layoutStyle8, backgroundBitmap);
      }
      isPaused2 = false;
      // follow is false and index -1, so this scrolls only when isConnected is set.
      onLayoutChanged(false, -1);
   }

   @Override
   public boolean saveListState(boolean focusToTop) {
      boolean flag = super.saveListState(focusToTop);
      // With hidesParentEntry, passing false as forMediaListOnly puts the ".." row back.
      updateAlbumHeader(gridView, 1, focusToTop);
      if (FeatureFlags.hidesParentEntry()) {
         updateParentEntry(focusToTop, false);
      }
      return flag;
   }

   public final void saveScrollState() {
      try {
         // Keyed by absolute path; a second save for the same folder replaces the first.
         if (currentFolder != null && !TextUtils.isEmpty(currentFolder.getAbsolutePath())) {
            String path = currentFolder.getAbsolutePath();
            Parcelable state = gridView.onSaveInstanceState();
            scrollStates.put(path, state);
         }
      } catch (Exception e) {
      }
   }

   public final void restoreScrollState() {
      try {
         if (currentFolder != null && !TextUtils.isEmpty(currentFolder.getAbsolutePath())) {
            String path = currentFolder.getAbsolutePath();
            Parcelable state = scrollStates.get(path);
            // Each saved state is used once and removed, so opening a sub-folder and coming back
            // returns the parent to its old position.
            if (state != null) {
               gridView.onRestoreInstanceState(state);
               scrollStates.remove(path);
            }
         }
      } catch (Exception e) {
      }
   }

   @Override
   public void showWebServerStatus(Intent intent, int interval) {
      super.showWebServerStatus(intent, interval);
      // A non-negative interval observes the media store with a 5000 ms delay; a negative one
      // returns to 2000 ms and posts a content change at once.
      if (interval >= 0) {
         loadMediaStoreCursor(5000L);
      }
      else {
         loadMediaStoreCursor(-1L);
         postContentChangedRunnable(0);
      }
   }

   public final void loadMediaStoreCursor(final long updateInterval) {
      // Negative intervals fall back to a 2000 ms delay.
      if (updateInterval >= 0) {
         observeContentUriWithDelay(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, updateInterval);
      }
      else {
         observeContentUriWithDelay(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2000L);
      }
   }

   @Override
   public void onStart() {
      super.onStart();
      Logger.log("FolderBrowser : onStart()\n");

      // Paired with releaseDownloadReceiver in onStop.
      registerDownloadReceiver2();
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
   }

   @Override
   public void onStop() {
      Logger.log("FolderBrowser : onStop()\n");
      super.onStop();
      // Multi-select is left whenever the window stops.
      exitMultiSelectMode();
      releaseDownloadReceiver();
   }

   @Override
   public void onPause() {
      Logger.log("FolderBrowser : onPause()\n");
      super.onPause();

      // Stores the folder so openInitialFolder reopens it next time.
      saveLastPath();
   }

   /**
    * Returns the preference key of the layout style for the current orientation.
    */
   @Override
   public String getLayoutStylePrefKey() {
      if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
         return "layout_style_preferences_folder2";
      }
      return "layout_style_preferences_folder";
   }

   @Override
   public int getTitleIconResource() {
      int icon = 0;
      try {
         File folder = currentFolder;
         // Returns the SD-card icon when currentFolder is on the SD card; 0 otherwise or on error.
         if (folder != null && !TextUtils.isEmpty(folder.getAbsolutePath()) && FileDeleter.isOnSdCard(this, currentFolder)) {
            icon = R.drawable.filetype_sd_40;
         }
      } catch (Exception e) {
      }
      return icon;
   }

   public final void saveLastPath() {
      if (currentFolder != null) {
         try {
            // Stores the canonical path under last_path; commit writes synchronously, and an
            // IOException skips the save.
            String filepath = currentFolder.getCanonicalPath();
            prefs.edit().putString("last_path", filepath).commit();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   @Override
   public boolean performAction(int id) {
      boolean handled = true;

      switch (id) {
      // Toolbar ids of multi-select mode; unknown ids go to the base class.
      case R.id.idMultiSelect2_copy:
         copySelectedItems();
         break;
      case R.id.idMultiSelect2_play:
         // Play and shuffle act on the checked rows through playAllInFolder.
         playAllInFolder(false, false);
         break;
      case R.id.idMultiSelect2_share:
         withSelectedItems(new ListCallback() {
            @Override
            public void onItemsReady(ArrayList<MediaItem> items,HashMap<String,Integer> folderCounts) {
               try {
                  MediaActions.shareTracks(JFolderBrowserWnd.this, null, items);
               } catch (Exception e) {
               }
            }
         });
         break;
      case R.id.idMultiSelect2_playNext:
      case R.id.idMultiSelect2_addToPlaylist:
      case R.id.idMultiSelect2_addToNowPlaying:
         handleListAction(id, false);
         break;
      case R.id.idMultiSelect2_delete:
         deleteOrEditTags(id);
         break;
      case R.id.idMultiSelect2_selectAll:
         // When isAllSelected() holds every row is checked, otherwise every row is unchecked.
         if (isAllSelected()) {
            adapter.setAllChecked(true, true);
         }
         else {
            adapter.setAllChecked(false, true);
         }
         break;
      case R.id.idMultiSelect2_shuffle:
         playAllInFolder(false, true);
         break;
      case R.id.idMultiSelect2_close:
         FeatureFlags.hidesParentEntry();
         break;
      case R.id.idMultiSelect2_editTag:
         deleteOrEditTags(id);
         break;
      case R.id.multi_select:
         FeatureFlags.hidesParentEntry();
         break;
      default:
         handled = super.performAction(id);
         break;
      }
      return handled;
   }

   /**
    * Takes the ".." entry out of the list, or puts it back at the top.
    */
   public void updateParentEntry(boolean forMediaListOnly, boolean forceUpdate) {
      try {
         if (forMediaListOnly) {
            // Removal needs a listing with a ".." row and a non-empty list; without forceUpdate it
            // is skipped once parentEntry is already held.
            if (folderListing == null || !folderListing.hasParentEntry || items.size() <= 0 || (!forceUpdate && parentEntry != null))
               return;
            // Only a row actually named ".." is removed. folderCount drops by one so song rows
            // still start at folderCount. Example: folderCount 3 with ".." becomes 2, and songs
            // start at index 2.
            if (TextUtils.equals(items.get(0).getName(), "..")) {
               parentEntry = items.get(0);
               items.remove(0);
               folderListing.folderCount--;
               folderListing.hasParentEntry = false;
            }
         }
         else {
            // Putting the row back needs a held row and hasSavedState false; the counts rise again
            // to match.
            if (parentEntry != null && !hasSavedState()) {
               items.add(0, parentEntry);
               parentEntry = null;
               if (folderListing != null) {
                  folderListing.folderCount++;
                  folderListing.hasParentEntry = true;
               }
               adapter.notifyDataSetChanged();
            }
         }
      } catch (Exception e) {
      }
   }

   @Override
   public boolean applyBottomInset() {
      super.applyBottomInset();
      // Returns false only when the adapter is gone; the base insets are applied first either way.
      if (adapter == null)
         return false;

      if (MediaActions.getLayoutType(layoutStyle8) != 0) {
         AlbumArtCache cache = adapter.getStyler();

         int padding = cache.gridMargin;
         // The grid margin preference swaps the normal margin for the wide one.
         if (prefs.getBoolean("layout_style_grid_margin", false)) {
            padding = cache.wideGridMargin;
         }

         // Column width comes from the grid width minus the padding on both sides.
         int colWidth = cache.calculateColumnWidth(gridView.getWidth() - padding * 2, padding);
         adapter.setItemSize(colWidth, false);
         gridView.setColumnWidth(colWidth);

         // The top padding adds the multi-select toolbar height and the bottom padding the content
         // offset, so rows sit clear of both.
         gridView.setPadding(padding, getMultiSelectToolbarHeight() + padding, padding, getContentBottomOffset() + padding);
         gridView.setHorizontalSpacing(padding);
         // Vertical spacing adds one and a half label heights. Example: padding 8 and labelHeight
         // 20 give 8 + 30 = 38.
         gridView.setVerticalSpacing(padding + cache.labelHeight * 3 / 2);
      }
      else {
         // List layouts size rows from layout style and text size and use no spacing.
         int colWidth = MediaActions.getItemHeight(this, layoutStyle8, textSize);

         boolean singleColumn = MediaActions.isWideLayout(this, layoutStyle8);

         adapter.setItemSize(colWidth, singleColumn);
         adapter.setLayoutAndTextSize(layoutStyle8, textSize);

         gridView.setPadding(0, getMultiSelectToolbarHeight(), 0, getContentBottomOffset());
         gridView.setHorizontalSpacing(0);
         gridView.setVerticalSpacing(0);
      }

      return true;
   }

   @Override
   public void onSettingsChanged2(boolean flag) {
      super.onSettingsChanged2(flag);
      // A true flag reopens the start folder chosen by openInitialFolder.
      if (flag) {
         openInitialFolder();
      }
   }

   @Override
   public void initTopStatusBar() {
      super.initTopStatusBar();
      try {
         // Shows the sort button in the top bar; a missing view is ignored.
         topStatusBar.findViewById(R.id.do_sort).setVisibility(View.VISIBLE);
      } catch (Exception e) {
      }
   }

   /**
    * Scrolls to the playing song, or to the folder that holds it.
    */
   @Override
   public void onLayoutChanged(boolean follow, int index) {
      // Runs when isConnected is set, follow is true or an index is given; a given index is
      // scrolled to directly without any search.
      if (isConnected || follow || index >= 0) {
         MediaItem curItem = MediaActions.getCurrentItem();
         if (curItem != null && curItem.isValid() && items != null && folderListing != null) {
            if (index < 0) {
               index = -1;
               try {
                  if (curItem.isValid()) {
                     for (int i = folderListing.folderCount; i < items.size(); i++) {
                        // Only song rows are searched. Rows are matched by id when
                        // curItem.hasMediaId() holds, and by path without case otherwise.
                        if (curItem.hasMediaId() ? items.get(i).getId() == curItem.getId() : items.get(i).getPath().equalsIgnoreCase(curItem.getPath())) {
                           index = i;
                           break;
                        }
                     }
                  }

                  // Fallback when no song row matches: the parent directory of the playing file is
                  // compared, case-sensitively, with the folder rows. Example: playing
                  // /sdcard/Music/A/x.mp3 while /sdcard/Music is shown selects the row of A.
                  String playPath = playbackService.getFilePath();
                  if (index < 0 && !TextUtils.isEmpty(playPath)) {
                     File file = new File(playPath);
                     String path = file.getParent();
                     if (!TextUtils.isEmpty(path)) {
                        for (int i = 0; i < folderListing.folderCount; i++) {
                           if (path.equals(items.get(i).getPath())) {
                              index = i;
                              break;
                           }
                        }
                     }
                  }
               } catch (Exception e) {
               }
            }
            // index stays -1 when neither search found a row.
            scrollToPosition(adapter, index);
         }
      }
      // isConnected is cleared on every call, so each time it is set it triggers at most one
      // scroll.
      isConnected = false;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Read back in onCreate.
      outState.putInt("selected_position", selectedPosition);
   }
}
