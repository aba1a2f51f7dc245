/*
 * Holds one audio track's tags, duration, album art, palette and resume bookmark. These are filled
 * either from a MediaStore row, when the id is positive, or from a path through stored,
 * network-cached or freshly read tag info. setFromMediaId and setFromStream set the identity
 * fields and then call loadTrackData, which clears the art caches, dispatches to
 * loadFromMediaStore or loadTagInfo, and derives a 250x250 thumbnail and a color palette. Every
 * art getter funnels through buildArt, which chooses the thumbnail, a resized copy or default art
 * and applies effects through two per-effect caches. The context must be set before any load. Load
 * failures are caught, so fields keep whatever values were set before the failure.
 */
package unnamed;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudio.media_library.JNetworkCacheContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * TrackInfo represents metadata for a single media track.
 */
public class TrackInfo {

  public long mediaId = -1;           // _id in the MediaStore or -1 if not available
  public long albumId = -1;           // album_id in the MediaStore
  public long artistId = -1;          // artist_id in the MediaStore
  public long genreId = -1;           // genre_id in the MediaStore
  public String contentUri;            // Content URL
  public String title = "";            // title tag
  public String genre = "";            // genre tag
  public String year = "";             // year tag
  public String artist = "";           // artist tag
  public String album = "";            // album tag
  public String albumArtist = "";      // album artist tag
  public String composer = "";         // composer tag
  public String filePath;              // path or URL of the track
  public String sourceUrl;             // source name used for the default title of non-MediaStore tracks
  /**
   * Taken from setFromStream's fileSize argument; MediaStore loads leave it unchanged.
   */
  public long sourceSize = 0;
  public byte[] lyrics;
  public Bitmap albumArt;              // album art image
  public Bitmap thumbnail;             // thumbnail image
  /**
   * Two slots indexed by effect id (0 grayscale, 1 contrast -20), filled lazily by getResizedArt
   * and cleared by reset and loadTrackData.
   */
  public Bitmap[] artCache = new Bitmap[2];
  /**
   * Same slot layout as artCache, but filled by applyEffect from the thumbnail.
   */
  public Bitmap[] effectCache = new Bitmap[2];
  public int duration;                 // duration of the track in milliseconds
  public int[] palette;                // color palette derived from album art
  public boolean isPodcast = false;    // whether the track is a podcast
  public boolean timeLimited = false;  // whether the track is time-limited
  public long bookmark = 0;            // saved bookmark (for podcast or time-limited track)
  public boolean tagsLoaded = false;   // true if tags were loaded successfully
  public boolean artFallback;          // true when falling back to the default album art
  /**
   * Required by every loader and by storeDuration; it is assigned by setFromMediaId and
   * setFromStream.
   */
  public Context context = null;
  public int state = 0;

  /**
   * Creates an empty TrackInfo object.
   */
  public TrackInfo() {
  }

  /**
   * Creates a TrackInfo object from the given media item.
   *
   * @param context     The application context.
   * @param tagSource   The tag source for reading metadata.
   * @param mediaItem   The media item to load.
   * @param networkOk   True if network access is allowed.
   */
  public TrackInfo(Context context, MediaPlaybackService.TagSource tagSource, MediaItem mediaItem, boolean networkOk) {
    // A null item leaves every field at its default, with context still null.
    if (mediaItem == null) return;
    if (mediaItem.hasMediaId()) {
      setFromMediaId(context, mediaItem.getId());
    } else {
      // The same path serves as both filePath and sourceUrl, so the default title comes from that
      // path's file name.
      setFromStream(context, tagSource, mediaItem.getPath(), mediaItem.getPath(), mediaItem.getSourceSize(), networkOk);
    }
  }


    /**
     * Loads cached media information for a given content URL.
     * Returns null if cache is disabled or no cached data is found.
     */
    public static MediaInfo loadCachedInfo(Context context, String contentUrl) {
        // Lookups are made only for network URLs, when caching is enabled and
        // JNetworkCacheContentProvider.getCachedCount returns a positive value; any failure returns null.
        if (!FeatureFlags.isNetworkCacheEnabled()) return null;
        if (!FileUtils.isNetworkPath(contentUrl)) return null;
        if(JNetworkCacheContentProvider.getCachedCount(context) <= 0) return null;
        try {
            return JNetworkCacheContentProvider.loadInfo(context, contentUrl, 0);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Saves cached media information for a given content URL.
     */
    public static void saveCachedInfo(Context context, String contentUrl, MediaInfo info) {
        // Uses the same gates as loadCachedInfo, plus info.isPlaying(). Saving happens only when
        // the provider already reports a positive cached count, and any exception is dropped.
        if (!FeatureFlags.isNetworkCacheEnabled()) return;
        if (!FileUtils.isNetworkPath(contentUrl)) return;
        if (!info.isPlaying()) return;
        if(JNetworkCacheContentProvider.getCachedCount(context) <= 0) return;
        try {
            JNetworkCacheContentProvider.saveInfo(context, contentUrl, info, 0);
        } catch (Exception e) {
        }
    }

  public void setFromMediaId(Context context, long podcastId) {
    // The id becomes mediaId. contentUri is the external audio content URI followed by "/" and the
    // id; for example, id 42 ends in "/42".
    this.context = context;
    mediaId = podcastId;
    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + mediaId;
    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId);
    // Cleared so that loadFromMediaStore fills it from the DATA column; without a positive id
    // nothing refills it.
    filePath = null;
    loadTrackData(null, true);
  }

  public void setFromStream(Context context, MediaPlaybackService.TagSource tagSource, String fileLocation, String streamFile, long fileSize, boolean networkOk) {
    // mediaId -1 sends loadTrackData down the tag path. contentUri equals the path and is the key
    // used for bookmark lookups.
    this.context = context;
    mediaId = -1;
    filePath = fileLocation;
    sourceUrl = streamFile;
    sourceSize = fileSize;
    contentUri = fileLocation;
    loadTrackData(tagSource, networkOk);
  }

  public boolean hasMediaId() {
    // Zero and negative ids both count as having no MediaStore entry.
    return mediaId > 0;
  }

  public boolean isTimeLimited() {
    return timeLimited;
  }

  public boolean isPodcast() {
    return isPodcast;
  }

  public boolean isSameTrack(TrackInfo other) {
    // Matches by mediaId when this track has one, otherwise by filePath. A track with an empty
    // path never matches, and any exception yields false.
    if (other == null) return false;
    if (!isValid()) return false;
    try {
      if (hasMediaId()) {
        return mediaId == other.mediaId;
      }
      return filePath.equals(other.filePath);
    } catch (Exception ignore) {
      return false;
    }
  }

  // checks if the tags and the duration are both present.
  public boolean hasTagsAndDuration() {
    // Both conditions are needed; tags loaded with a duration of 0 still yield false.
    return tagsLoaded && duration > 0;
  }

  // checks if the track contains valid content.
  // return true if valid, otherwise false.
  public boolean isValid() {
    // The result depends only on a non-empty filePath; for MediaStore tracks that path comes from
    // the DATA column.
    boolean valid = false;
    if (mediaId > 0) {
      valid = !TextUtils.isEmpty(filePath);
    } else {
      valid = !TextUtils.isEmpty(filePath);
    }
    return valid;
  }

  // reset track info (release resources)
  public void reset() {
    // Clears the identity, art and caches, but leaves tags, duration, palette and bookmark as they
    // were.
    mediaId = -1;
    filePath = null;
    albumArt = null;
    thumbnail = null;
    for (int i = 0; i < artCache.length; i++) artCache[i] = null;
    for (int i = 0; i < effectCache.length; i++) effectCache[i] = null;
    tagsLoaded = false;
    state = 0;
  }

  // store duration if needed
  public void storeDuration(int newDuration, boolean storeDuration) {
    // Only a duration still at 0 is replaced, so a value read from tags or MediaStore is never
    // overwritten. When storeDuration is true and stored info exists for the path, the duration is
    // written into its position field and saved.
    if (duration == 0) {
      duration = newDuration;
      if (storeDuration && !TextUtils.isEmpty(filePath)) {
        MediaInfo info = MediaInfo.load(context, filePath);
        if (info != null) {
          info.position = duration;
          info.save(context, filePath);
          Logger.log("SMB: taginfo: store: " + filePath +
              ", title: " + info.title + ", artist: " + info.artist);
        }
      }
    }
  }

  // reads track metadata from disk or network
  public void loadTrackData(MediaPlaybackService.TagSource tagAccessor, boolean networkOk) {
    try {
      // Art and caches are cleared first so a previous track's images never survive a reload. The
      // catch also covers OutOfMemoryError, so an oversized bitmap leaves the art unset instead of
      // crashing.
      albumArt = null;
      thumbnail = null;
      artFallback = false;
      for (int i = 0; i < effectCache.length; i++) effectCache[i] = null;
      for (int i = 0; i < artCache.length; i++) artCache[i] = null;

      // MediaStore wins when the id is positive; otherwise a non-empty path goes to the tag
      // reader, and with neither the tags stay untouched.
      if (hasMediaId()) {
        loadFromMediaStore();
      } else if (!TextUtils.isEmpty(filePath)) {
        loadTagInfo(tagAccessor, networkOk);
      }

      if (albumArt != null) {
        // The fixed 250x250 thumbnail is what buildArt returns for small requests. Without art,
        // the palette comes from 64x64 default art instead.
        thumbnail = BitmapCompressor.scale(albumArt, 250, 250);
        palette = BitmapColors.getPaletteColors(thumbnail);
      } else {
        palette = BitmapColors.getPaletteColors(AlbumArtLoader.getDefaultArt(context,64,64,true));
      }
      isValid();
    } catch (OutOfMemoryError | Exception e) {
    }
  }

  // extract track info using tag accessor or fallback
  public void loadTagInfo(MediaPlaybackService.TagSource tagAccessor, boolean networkOk) {
    try {
      MediaInfo tagInfo = null;
      // The file name of sourceUrl is the fallback title, kept when no tag title is found.
      title = FileUtils.getFileName(sourceUrl, true);
      boolean hasStoredInfo = false;
      tagInfo = MediaInfo.load(context, filePath);
      if (tagInfo != null) {
        hasStoredInfo = true;
        Logger.log("SMB: stored taginfo: " + filePath + ", title: " + tagInfo.title +
        ", artist: " + tagInfo.artist);
      }
      // Sources are tried in order: per-path stored info, then the network cache, then reading the
      // tags.
      if (!hasStoredInfo) {
        tagInfo = loadCachedInfo(context, filePath);
      }
      // A network path with networkOk false and nothing cached leaves tagInfo null. Tags are then
      // read from the streaming tag source for a network path with a streaming accessor, or else
      // from the file, with art at artSize and charset "8859_1".
      if (tagInfo == null && (!FileUtils.isNetworkPath(filePath) || networkOk)) {
        if (FileUtils.isNetworkPath(filePath) && tagAccessor != null && tagAccessor.isStreaming()) {
          tagInfo = AlbumArtLoader.readTrackInfoFromTagSource(context, tagAccessor, filePath, AlbumArtLoader.artSize, AlbumArtLoader.artSize, 0, false, "8859_1");
        } else if (tagInfo == null) {
          tagInfo = AlbumArtLoader.readTrackInfo(context, filePath, AlbumArtLoader.artSize, AlbumArtLoader.artSize, 0, false, "8859_1");
        }
      }
      if (tagInfo != null) {
        tagsLoaded = true;
        // An empty tag title keeps the file-name default.
        if (!TextUtils.isEmpty(tagInfo.title)) title = tagInfo.title;
        artist = tagInfo.artist;
        album = tagInfo.album;
        year = Logger.formatYearFromInfo(tagInfo.source);
        duration = tagInfo.position;
        albumArt = tagInfo.thumbnail;
        lyrics = tagInfo.extra;
        // Info that was not already stored is saved per path and to the network cache, so the next
        // load finds it at the first step.
        if (!hasStoredInfo) {
          tagInfo.save(this.context, this.filePath);
          Logger.log("SMB: taginfo: store: " + this.filePath + ", title: " + tagInfo.title + ", artist: " + tagInfo.artist);
          saveCachedInfo(context, filePath, tagInfo);
        }
      }

      // podcast_Time_Value is in seconds. For example, a value of 1800 with duration 2,400,000 ms
      // gives 2400 > 1800, so the track becomes time-limited and loads its bookmark by contentUri.
      // A non-numeric setting makes Integer.valueOf throw, which is logged below.
      if (duration > 0) {
        SharedPreferences settings = context.getSharedPreferences(MediaActions.getPrefsName(context), 0);
        timeLimited = false;
        bookmark = 0;
        int podcastTimeLimit = Integer.valueOf(settings.getString("podcast_Time_Value", "0"));
        if (podcastTimeLimit > 0 && duration / 1000 > podcastTimeLimit) {
          timeLimited = true;
          bookmark = BookmarkStore.loadBookmark(context, getContentUri());
        }
      }
    } catch (Exception e) {
      Logger.error("SMB: taginfo: crash: " + e.toString());
    }
  }

  // load track info from MediaStore
  public void loadFromMediaStore() {
    // Queries the external audio table for the row whose _ID equals mediaId. The two genre columns
    // are appended only when FeatureFlags.supportsGenre().
    Cursor c = null;
    String[] cols = new String[]{
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.ARTIST_ID,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.YEAR,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.ALBUM_ARTIST,
        MediaStore.Audio.Media.COMPOSER,
        MediaStore.Audio.Media.IS_PODCAST,
        MediaStore.Audio.Media.BOOKMARK};
    if (FeatureFlags.supportsGenre()) {
      List<String> colList = new ArrayList<String>(Arrays.asList(cols));
      colList.add(MediaStore.Audio.Media.GENRE);
      colList.add(MediaStore.Audio.Media.GENRE_ID);
      cols = colList.toArray(new String[colList.size()]);
    }
    try {
      String where = MediaStore.Audio.Media._ID + "=" + mediaId;
      c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, where, null, null);
      // A null or empty cursor leaves tagsLoaded false and every field unchanged.
      if (c != null && c.getCount() > 0) {
        tagsLoaded = true;
        SharedPreferences settings = context.getSharedPreferences(MediaActions.getPrefsName(context), 0);
        c.moveToFirst();
        filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        artistId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
        albumId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
        if (FeatureFlags.supportsGenre()) {
          // getColumnIndex returns -1 for an absent column, so genre fields are skipped instead of
          // throwing.
          int index = c.getColumnIndex(MediaStore.Audio.Media.GENRE_ID);
          if (index >= 0) genreId = c.getLong(index);
          index = c.getColumnIndex(MediaStore.Audio.Media.GENRE);
          if (index >= 0) genre = c.getString(index);
        }
        title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
        album = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
        year = Logger.format("%d", c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR)));
        duration = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
        albumArtist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ARTIST));
        composer = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.COMPOSER));
        isPodcast = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_PODCAST)) > 0;
        timeLimited = false;
        bookmark = 0;
        int podcastTimeLimit = Integer.valueOf(settings.getString("podcast_Time_Value", "0"));
        // Uses the same time-limit rule as loadTagInfo. The stored bookmark takes priority, with
        // MediaStore's BOOKMARK column used when it is 0 or less.
        if (podcastTimeLimit > 0 && duration / 1000 > podcastTimeLimit) {
          timeLimited = true;
          bookmark = BookmarkStore.loadBookmark(context, getContentUri());
          if (bookmark <= 0) {
            bookmark = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.BOOKMARK));
          }
        }
        albumArt = AlbumArtLoader.resolveArt(context, filePath, mediaId, albumId, artistId, AlbumArtLoader.artSize, AlbumArtLoader.artSize, 0, false);
      }
    } catch (Exception crashy) {
    } finally {
      // The cursor is closed even when a column lookup throws partway through.
      if (c != null) c.close();
    }
  }

  // helper: apply effect to an image
  public final Bitmap applyEffect(Bitmap bitmap, int effectId) {
    // Effect id -1 means no effect; 0 gives grayscale and 1 lowers contrast by 20. The first
    // result per id is cached, so later calls return it even for a different bitmap. Ids outside
    // 0..1 end in the catch and return the input.
    if (bitmap == null) return null;
    if (effectId == -1) return bitmap;
    try {
      Bitmap effectBitmap = effectCache[effectId];
      if (effectBitmap != null) {
        return effectBitmap;
      }
      if (effectId == 0) {
        effectCache[effectId] = BitmapCompressor.toGrayscale(bitmap);
      } else if (effectId == 1) {
        effectCache[effectId] = BitmapCompressor.adjustContrast(bitmap, -20);
      }
      if (effectCache[effectId] != null) {
        effectBitmap = effectCache[effectId];
        return effectBitmap;
      }
    } catch (Exception crashy) {
    }
    return bitmap;
  }

  // helper: resize album art based on scaling flag
  public final Bitmap getResizedArt(Bitmap bitmap, boolean exact, int effectType) {
    // Uses the same id scheme as applyEffect, with the artCache slots. With exact set, the art is
    // scaled to 500x500 before the effect. Effect -1 returns the input unscaled.
    if (bitmap == null) return null;
    if (effectType == -1) return bitmap;
    try {
      Bitmap resized = artCache[effectType];
      if (resized != null) {
        return resized;
      }
      if (exact) {
        int origW = bitmap.getWidth();
        int origH = bitmap.getHeight();
        bitmap = BitmapCompressor.scale(bitmap, 500, 500);
        Logger.log(String.format("BMP: makeAlbumArt500_ex: resized: %dx%d -> %dx%d", origW, origH, bitmap.getWidth(), bitmap.getHeight()));
      }
      if (effectType == 0) {
        artCache[effectType] = BitmapCompressor.toGrayscale(bitmap);
      } else if (effectType == 1) {
        artCache[effectType] = BitmapCompressor.adjustContrast(bitmap, -20);
      }
      if (artCache[effectType] != null) {
        resized = artCache[effectType];
        return resized;
      }
    } catch (Exception crashy) {
    }
    return bitmap;
  }

  // main art builder
  public Bitmap buildArt(int desiredWidth, int desiredHeight, int fallbackType, boolean exact, int effectType) {
    // Missing album art with fallbackType > 0 yields default art, passing true only for
    // fallbackType 1. Otherwise, for positive sizes: an exact 250x250 request uses the thumbnail,
    // an exact artSize request uses getResizedArt, and any other exact size is scaled directly. A
    // non-exact request with both sides at most 375 uses the thumbnail, and a larger one uses
    // getResizedArt. artFallback ends true whenever the result is null.
    Bitmap art = albumArt;
    if (art == null && fallbackType > 0) {
      artFallback = true;
      art = AlbumArtLoader.getDefaultArt(context, desiredWidth, desiredHeight, fallbackType == 1 ? true : false);
    } else {
      if (desiredWidth > 0 && desiredHeight > 0) {
        if (exact) {
          if (desiredWidth == 250 && desiredHeight == 250) {
            art = applyEffect(thumbnail, effectType);
          } else if (desiredWidth == AlbumArtLoader.artSize && desiredHeight == AlbumArtLoader.artSize) {
            art = getResizedArt(art, exact, effectType);
          } else {
            art = BitmapCompressor.scale(art, desiredWidth, desiredHeight);
          }
        } else {
          if (desiredWidth <= 375.0 && desiredHeight <= 375.0) {
            art = applyEffect(thumbnail, effectType);
          } else {
            art = getResizedArt(art, exact, effectType);
          }
        }
      }
      artFallback = (art == null);
    }
    return art;
  }

  /** Basic getters **/

  public String getAlbum() {
    return album;
  }

  public Bitmap getArt(int fallbackType) {
    // A non-exact 250x250 request with effect -1, so it returns the thumbnail as is.
    return buildArt(250, 250, fallbackType, false, -1);
  }

  public Bitmap getArtScaled(int fallbackType, int effectType) {
    return buildArt(250, 250, fallbackType, false, effectType);
  }

  public Bitmap getDefaultArt(int fallbackType) {
    // With album art present this returns that art, not the default. The default image appears
    // only when album art is missing and fallbackType > 0.
    return buildArt(AlbumArtLoader.artSize, AlbumArtLoader.artSize, fallbackType, false, -1);
  }

  public Bitmap getArtWithOptions(int fallbackType, boolean exact, int effectType) {
    return buildArt(AlbumArtLoader.artSize, AlbumArtLoader.artSize, fallbackType, exact, effectType);
  }

  public boolean isArtFallback() {
    return artFallback;
  }

  public String getAlbumArtist() {
    return albumArtist;
  }

  public long getAlbumId() {
    return albumId;
  }

  public String getArtist() {
    return artist;
  }

  public long getArtistId() {
    return artistId;
  }

  public long getBookmark() {
    return bookmark;
  }

  public long getResumePosition() {
    // -1 means no resume position. For podcasts or time-limited tracks, a bookmark of at least
    // 10000 ms is backed up by 5 seconds; for example, 65000 gives 60000, while 8000 stays 8000.
    long resume = -1;
    if (isPodcast() || isTimeLimited()) {
      resume = getBookmark();
      if (resume >= 10000) resume -= 5000;
    }
    return resume;
  }

  public String getComposer() {
    return composer;
  }

  public String getContentUri() {
    return contentUri;
  }

  public int[] getPalette() {
    return palette;
  }

  public int getDuration() {
    return duration;
  }

  public String getStreamUrl() {
    return sourceUrl;
  }

  public String getFilePath() {
    return filePath;
  }

  public long getSourceSize() {
    return sourceSize;
  }

  public long getGenreId() {
    return genreId;
  }

  public byte[] getLyrics() {
    return lyrics;
  }

  public String getTitle() {
    return title;
  }

  public long getMediaId() {
    return mediaId;
  }

  public String getYear() {
    return year;
  }

  public boolean canResume() {
    // The comparison is strict, so a bookmark of exactly 10000 gives false even though
    // getResumePosition returns 5000.
    return (isPodcast() || isTimeLimited()) && (getBookmark() > 10000);
  }

}
