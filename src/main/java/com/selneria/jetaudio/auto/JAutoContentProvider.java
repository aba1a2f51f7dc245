/*
 * Serves images for media items through openFile: the request path names an album, artist, song,
 * playlist, genre, folder, file, network shortcut, album artist, composer or notification image.
 * For each kind it opens album art through AlbumArtLoader or falls back to a bundled drawable.
 * Drawables are copied once into the cache directory by openCachedResource and served from there.
 * saveBitmapToCache writes bitmaps into the same cache directory, where a notification/bitmap path
 * can return them by name. The other ContentProvider operations either throw or return null.
 */
package com.selneria.jetaudio.auto;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudioplut.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import unnamed.AlbumArtLoader;
import unnamed.FileDeleter;
import unnamed.FileUtils;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.TextHelper;

public class JAutoContentProvider extends ContentProvider {
  /**
   * Base URI whose path openFile parses; appending, say, /album/42 requests the art for album 42.
   */
  public static final Uri contentUri = Uri.parse("content://com.selneria.jetaudioplut.auto.JAutoContentProvider");

  /**
   * The cache file is named after the resource entry name, so each drawable maps to one fixed file
   * such as <cacheDir>/defimage_album_200 and is copied only on its first request. The method is
   * synchronized so that two calls on this provider do not write the same file at once.
   */
  public final synchronized ParcelFileDescriptor openCachedResource(Context context, int resId) throws FileNotFoundException {
    String str = context.getResources().getResourceEntryName(resId);
    File file = new File(context.getCacheDir(), str);
    InputStream inputStream = null;
    BufferedInputStream bufferedInputStream = null;
    FileOutputStream fileOutputStream = null;
    BufferedOutputStream bufferedOutputStream = null;
    try {
      // Copy the drawable into the cache once so it can be served as a file
      if (!file.exists()) {
        // Reads the raw drawable through the android.resource scheme, building the path from the
        // entry name found above.
        inputStream = context.getContentResolver().openInputStream(Uri.parse("android.resource://com.selneria.jetaudioplut/drawable/" + str));
        bufferedInputStream = new BufferedInputStream(inputStream);
        fileOutputStream = new FileOutputStream(file);
        bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        FileDeleter.copyStream(bufferedInputStream, bufferedOutputStream);
      }
    } catch (Exception exception) {
      // A copy that failed half-way is not left behind to be served on every later call.
      file.delete();
      throw new FileNotFoundException(file.getAbsolutePath());
    } finally {
      // The cached file is opened even when copying failed
      try {
        if (bufferedInputStream != null)
          bufferedInputStream.close();
        if (bufferedOutputStream != null)
          bufferedOutputStream.close();
        if (inputStream != null)
          inputStream.close();
        if (fileOutputStream != null)
          fileOutputStream.close();
        // The descriptor comes from the cache file, so the caller receives a plain file rather
        // than a resource stream.
        return context.getContentResolver().openFileDescriptor(Uri.fromFile(file), "r");
      } catch (Exception exception) {
        // The cache file is deleted here only if the output stream had been created, that is, only
        // if this call had started writing it.
        if (bufferedOutputStream != null)
          file.delete();
        throw new FileNotFoundException(file.getAbsolutePath());
      }
    }
  }

  /**
   * Writes the bitmap as PNG into the cache directory under fileName, replacing any file with that
   * name. openFile can later return it through a notification/bitmap/<fileName> path. Failures
   * while writing or closing come out as FileNotFoundException naming the file.
   */
  public static void saveBitmapToCache(Context context, Bitmap bitmap, String fileName) throws FileNotFoundException {
    File file = new File(context.getCacheDir(), fileName);
    FileOutputStream fileOutputStream = null;
    BufferedOutputStream bufferedOutputStream = null;
    try {
      fileOutputStream = new FileOutputStream(file);
      bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
      // PNG is lossless, so the platform ignores the quality argument of 90.
      bitmap.compress(Bitmap.CompressFormat.PNG, 90, bufferedOutputStream);
    } catch (Exception exception) {
      throw new FileNotFoundException(file.getAbsolutePath());
    } finally {
      try {
        if (bufferedOutputStream != null)
          bufferedOutputStream.close();
        if (fileOutputStream != null)
          fileOutputStream.close();
      } catch (Exception exception) {
        throw new FileNotFoundException(file.getAbsolutePath());
      }
    }
  }

  /**
   * Only logs. No state is prepared, because each openFile call derives everything from its own
   * URI.
   */
  @Override
  public boolean onCreate() {
    Logger.log("AUTO: content provider: create");
    return false;
  }

  /**
   * The provider has no table: update, insert, query and delete all throw for any URI.
   */
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new IllegalArgumentException("Unknown URI " + uri);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new IllegalArgumentException("Unknown URI " + uri);
  }

  /**
   * Resolves a path in a fixed priority: album art, then artist art, then song art when those ids
   * are set. Otherwise it tries playlist, genre, folder, file, net shortcut, album artist,
   * composer and notification cases in turn, ending with the default track image. The mode
   * argument is not consulted, and every descriptor is opened read-only.
   */
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    try {
      Context context = getContext();
      ContentResolver contentResolver = context.getContentResolver();
      Logger.log("AUTO: icon: openFile: " + uri.getPath());
      String path = uri.getPath();
      // The leading slash yields an empty first segment: /album/42 splits into "", "album", "42",
      // so the loop sets albumId to 42 and steps past the id.
      String[] segments = path.split("/");
      String notificationFileName = "auto_content_provider_image_notification.png";
      // -1 marks the album, artist, song and genre ids as absent, since their checks below require
      // zero or more.
      long artistId = -1L;
      String[] albumArtistAlbumIds = null;
      long albumId = -1L;
      long songId = -1L;
      // Playlists use -99 as the unset value because some negative playlist ids select their own
      // icons below.
      long playlistId = -99L;
      long genreId = -1L;
      String[] composerAlbumIds = null;
      String folderPath = "";
      String filePath = "";
      String netShortcut = "";
      boolean notificationBitmap = false;
      // Path segments name the kind of item, followed by its id or path
      for (int i = 0; i < segments.length; i++) {
        if (segments[i].equals("album")) {
          if (segments.length > i + 1) {
            // A non-numeric id makes Long.valueOf throw, and the outer catch turns that into
            // FileNotFoundException. If a keyword repeats, the later value wins.
            albumId = Long.valueOf(segments[i + 1]);
            i++;
          }
          continue;
        }
        if (segments[i].equals("artist")) {
          if (segments.length > i + 1) {
            artistId = Long.valueOf(segments[i + 1]);
            i++;
          }
          continue;
        }
        if (segments[i].equals("song")) {
          if (segments.length > i + 1) {
            songId = Long.valueOf(segments[i + 1]);
            i++;
          }
          continue;
        }
        if (segments[i].equals("playlist")) {
          if (segments.length > i + 1) {
            playlistId = Long.valueOf(segments[i + 1]);
            i++;
          }
          continue;
        }
        if (segments[i].equals("genre")) {
          if (segments.length > i + 1) {
            genreId = Long.valueOf(segments[i + 1]);
            i++;
          }
          continue;
        }
        if (segments[i].equals("file_path")) {
          if (segments.length > i + 1)
            filePath = TextHelper.substringAfter(path, "file_path/", false, true).replace(":/", "://");
          break;
        }
        if (segments[i].equals("folder_path")) {
          if (segments.length > i + 1)
            folderPath = TextHelper.substringAfter(path, "folder_path/", false, true).replace(":/", "://");
          break;
        }
        if (segments[i].equals("net_shortcut")) {
          if (segments.length > i + 1)
            netShortcut = TextHelper.substringAfter(path, "net_shortcut/", false, true).replace(":/", "://");
          break;
        }
        if (segments[i].equals("albumartist")) {
          if (segments.length > i + 1) {
            // The segment after albumartist is a comma-separated list of album ids, for example
            // 3,8,15, which are tried for art below.
            albumArtistAlbumIds = segments[i + 1].split(",");
            i++;
          }
          continue;
        }
        if (segments[i].equals("composer")) {
          if (segments.length > i + 1) {
            composerAlbumIds = segments[i + 1].split(",");
            i++;
          }
          continue;
        }
        if (segments[i].equals("notification")) {
          // True only when the next segment is exactly bitmap. For /notification/bitmap/cover.png
          // the flag is set and cover.png becomes the file name; without a third segment the
          // default name above is used.
          notificationBitmap = segments.length > i + 1 && !segments[i + 1].equals("current") && segments[i + 1].equals("bitmap");
          if (segments.length > i + 2)
            notificationFileName = segments[i + 2];
          break;
        }
      }
      ParcelFileDescriptor parcelFileDescriptor;
      if (albumId >= 0L) {
        Uri albumArtUri = AlbumArtLoader.getAlbumArtUri(albumId);
        try {
          parcelFileDescriptor = contentResolver.openFileDescriptor(albumArtUri, "r");
        } catch (Exception exception) {
          // Any failure to open the album art falls back to the bundled album placeholder.
          return openCachedResource(context, R.drawable.defimage_album_200);
        }
      } else if (artistId >= 0L) {
        if (albumId < 0L) {
          // The artist's art is borrowed from its albums: at most the first 20 ids are tried, and
          // a failed open on any of them is ignored.
          long[] albumIds = MediaActions.getAlbumIdsForArtist(context, artistId);
          if (!ListUtils.isEmpty(albumIds)) {
            // Use the art of the first of the artist's albums that has one
            for (int i = 0; i < Math.min(albumIds.length, 20); i++) {
              Uri albumArtUri = AlbumArtLoader.getAlbumArtUri(albumIds[i]);
              try {
                ParcelFileDescriptor albumArt = contentResolver.openFileDescriptor(albumArtUri, "r");
                if (albumArt != null)
                  return albumArt;
              } catch (Exception exception) {}
            }
            return openCachedResource(context, R.drawable.defimage_artist_200);
          }
          // With no albums there is no descriptor, so the null check after the branches throws
          // FileNotFoundException.
          parcelFileDescriptor = null;
        } else {
          Uri albumArtUri = AlbumArtLoader.getAlbumArtUri(albumId);
          try {
            parcelFileDescriptor = contentResolver.openFileDescriptor(albumArtUri, "r");
          } catch (Exception exception) {
            return openCachedResource(context, R.drawable.defimage_artist_200);
          }
        }
      } else {
        if (songId < 0L) {
          // A few negative ids pick dedicated icons and any other id gets the generic list icon; a
          // playlist request never returns album art.
          if (playlistId != -99L) {
            int i;
            if (playlistId == -1L) {
              i = R.drawable.ic_mp_playlist_recently_added_200;
            } else if (playlistId == -10L) {
              i = R.drawable.ic_mp_playlist_recently_played_200;
            } else if (playlistId == -11L) {
              i = R.drawable.ic_mp_playlist_most_played_200;
            } else if (playlistId == -12L) {
              i = R.drawable.ic_mp_playlist_favorite_200;
            } else if (playlistId == -3L) {
              i = R.drawable.ic_mp_playlist_podcast_200;
            } else {
              i = R.drawable.ic_mp_playlist_list_200;
            }
            return openCachedResource(context, i);
          }
          // Genre and folder requests always get a fixed placeholder.
          if (genreId >= 0L)
            return openCachedResource(context, R.drawable.defimage_genre_200);
          if (!TextUtils.isEmpty(folderPath))
            return openCachedResource(context, R.drawable.defimage_folder_200);
          if (!TextUtils.isEmpty(filePath)) {
            try {
              // Paths accepted by FileUtils.isDavPath get their own track image; if that check
              // throws, the plain track image is used instead.
              if (FileUtils.isDavPath(filePath))
                return openCachedResource(context, R.drawable.defimage_track_200_dav);
              return openCachedResource(context, R.drawable.defimage_track_200);
            } catch (Exception exception) {
              return openCachedResource(context, R.drawable.defimage_track_200);
            }
          }
          if (!TextUtils.isEmpty(netShortcut)) {
            // The shortcut's prefix before the colon selects a matching folder icon, and any other
            // prefix gets the dav variant.
            if (netShortcut.startsWith("dbx:"))
              return openCachedResource(context, R.drawable.defimage_netfolder_300_gray_dbx);
            if (netShortcut.startsWith("ms:"))
              return openCachedResource(context, R.drawable.defimage_netfolder_300_gray_ms);
            if (netShortcut.startsWith("box:"))
              return openCachedResource(context, R.drawable.defimage_netfolder_300_gray_box);
            if (netShortcut.startsWith("gd:"))
              return openCachedResource(context, R.drawable.defimage_netfolder_300_gray_gd);
            if (netShortcut.startsWith("pc:"))
              return openCachedResource(context, R.drawable.defimage_netfolder_300_gray_pc);
            return openCachedResource(context, R.drawable.defimage_netfolder_300_dav);
          }
          if (!ListUtils.isEmpty(albumArtistAlbumIds)) {
            // This is the same first-20 scan as for artists. A non-numeric id here throws out of
            // the loop, because Long.valueOf runs before the try, and ends in the outer catch.
            for (int i = 0; i < Math.min(albumArtistAlbumIds.length, 20); i++) {
              Uri albumArtUri = AlbumArtLoader.getAlbumArtUri(Long.valueOf(albumArtistAlbumIds[i]));
              try {
                ParcelFileDescriptor albumArt = contentResolver.openFileDescriptor(albumArtUri, "r");
                if (albumArt != null)
                  return albumArt;
              } catch (Exception exception) {}
            }
            return openCachedResource(context, R.drawable.defimage_albumartist_200);
          }
          if (!ListUtils.isEmpty(composerAlbumIds)) {
            for (int i = 0; i < Math.min(composerAlbumIds.length, 20); i++) {
              Uri albumArtUri = AlbumArtLoader.getAlbumArtUri(Long.valueOf(composerAlbumIds[i]));
              try {
                ParcelFileDescriptor albumArt = contentResolver.openFileDescriptor(albumArtUri, "r");
                if (albumArt != null)
                  return albumArt;
              } catch (Exception exception) {}
            }
            return openCachedResource(context, R.drawable.defimage_artist_200);
          }
          if (notificationBitmap) {
            File cacheDir = context.getCacheDir();
            File file = new File(cacheDir, notificationFileName);
            // Canonical paths resolve "." and ".." and links, so a name such as ".." that points
            // at the cache directory's parent is refused.
            if (!isInsideDirectory(cacheDir, file))
              throw new FileNotFoundException(uri.getPath());
            return context.getContentResolver().openFileDescriptor(Uri.fromFile(file), "r");
          }
          // Nothing matched, for example an empty path or an unknown keyword, so the default track
          // image is returned.
          return openCachedResource(context, R.drawable.defimage_track_200);
        }
        // Song art is looked up per media item rather than per album.
        Uri mediaArtUri = AlbumArtLoader.getMediaAlbumArtUri(songId);
        try {
          parcelFileDescriptor = contentResolver.openFileDescriptor(mediaArtUri, "r");
        } catch (Exception exception) {
          return openCachedResource(context, R.drawable.defimage_track_200);
        }
      }
      // Only the album, artist and song branches reach this check; a null descriptor from the
      // resolver is reported as missing.
      if (parcelFileDescriptor == null)
        throw new FileNotFoundException(uri.getPath());
      return parcelFileDescriptor;
    } catch (Exception exception) {
      // Any exception, including a FileNotFoundException thrown by a fallback, is rethrown as
      // FileNotFoundException carrying only the URI path.
      throw new FileNotFoundException(uri.getPath());
    }
  }

  /**
   * Compares canonical paths as plain strings. Appending the separator keeps a sibling such as
   * cache2/x from passing as inside cache, because "cache2/x" does not start with "cache/".
   */
  private static boolean isInsideDirectory(File dir, File file) throws java.io.IOException {
    String dirPath = dir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    throw new IllegalArgumentException("Unknown URI " + uri);
  }

  @Override
  public String getType(Uri uri) {
    // No MIME type is reported for any URI.
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new IllegalArgumentException("Unknown URI " + uri);
  }
}
