/*
 * Finds cover art and tag details for audio tracks. A lookup tries its sources in a fixed order: a
 * JPEG cache in the app's external Pictures folder keyed by track, album or artist id or by file
 * path; pictures embedded in the file's tags through the native tag reader; the media store's
 * album art URIs; image files in the track's folder; and, when the caller asks, a bundled
 * placeholder sized to the request. Folder lookups share a static LRU map from folder path to the
 * chosen image path. The tag-reading and resolving entry points are synchronized on the class, and
 * each tag handle they open is released in a finally block.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.selneria.jetaudio.JFilePlayer;
import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.MediaPlaybackService;
import com.selneria.jetaudioplut.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;

public class AlbumArtLoader {
    /**
     * Default square edge used by the convenience overloads and by folder art: 800 when the device
     * counts as high resolution, else 500.
     */
    public static int artSize = FeatureFlags.isHighResDevice()? 800 : 500;
    /**
     * Maps a folder's absolute path to the image file chosen for it, or to an empty string when
     * the folder had no usable image. It stays null until the first put, which creates it with
     * room for 100 entries, so readers must check for null.
     */
    public static LruCache<String, String> folderCache;
    public static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    
    static { Logger.log("BMP: albumart dim: " + artSize); }
    
    /**
     * The first non-negative id wins, in the order track, album, artist, and the path is used only
     * when all three are negative. Example: track -1, album 42 gives "album_42". All ids negative
     * with an empty path gives null, and callers then skip the cache.
     */
    public static String buildCacheKey(long track, long album, long artist, String path) {
        return track >= 0L ? "music_" + Long.toString(track)
                : album >= 0L ? "album_" + Long.toString(album)
                : artist >= 0L ? "artist_" + Long.toString(artist) : !TextUtils.isEmpty(path) ? FileUtils.toCacheName(path, false) : null;
    }
    
    /**
     * Fills a MediaInfo from one file's tags and, when both w and h are positive, finds its
     * picture. The picture is tried from the path-keyed cache, then from embedded art, then from
     * the placeholder. Exceptions are swallowed, so the caller gets whatever fields were set
     * before the failure, plus the title built from them.
     */
    public static synchronized MediaInfo readTrackInfo(Context context, String filePath, final int w, final int h, final int defaultArt, final boolean scaleBitmap, final String encoding) {
        MediaInfo result = new MediaInfo();
        Bitmap art = null;
        int taghandle = -1;
        try {
            taghandle = JFilePlayer.getTag_Init(filePath);
            if (taghandle >= 0) {
                if (w > 0 && h > 0) {
                    art = loadCachedArt(context, -1L, -1L, -1L, filePath, w, h, scaleBitmap, false);
                    if (FileTypeUtil.hasTags(filePath) && art == null) {
                        // Network paths force the offset to 0, so their art is always read as a
                        // byte blob through the tag handle instead of by seeking into the file. A
                        // negative offset reads no embedded art at all.
                        final int offset = (FileUtils.isNetworkPath(filePath) ? 0 : JFilePlayer.getTag_Int(taghandle, "AlbumArtOffset"));
                        if (offset > 0) {
                            art = decodeArtFromFile(context, filePath, offset, w, h, scaleBitmap, false);
                        }
                        else if (offset == 0) {
                            final byte[] artBytes = JFilePlayer.getTag_Binary(taghandle, "AlbumArt");
                            if (artBytes != null) {
                                art = decodeArtBytes(context, artBytes, w, h, scaleBitmap, false);
                            }
                        }
                    }
                    if (art == null && defaultArt > 0) {
                        // A defaultArt of 1 picks the grid variant of the placeholder, and any
                        // other positive value picks the white variant.
                        art = getDefaultArt(context, w, h, defaultArt == 1);
                        if (scaleBitmap) {
                            art = BitmapCompressor.scale(art, w, h);
                        }
                    }
                }
                result.position = JFilePlayer.getTag_Int(taghandle, "Duration");
                result.title = JFilePlayer.getTag_String(taghandle, "Title", encoding);
                result.artist = JFilePlayer.getTag_String(taghandle, "Artist", encoding);
                result.album = JFilePlayer.getTag_String(taghandle, "Album", encoding);
                result.source = JFilePlayer.getTag_String(taghandle, "Year", encoding);
                result.extra = JFilePlayer.getTag_Binary(taghandle, "Lyric");
            }
            // Reached even when the tag handle failed to open, so an unreadable file still gets
            // the placeholder when a size and defaultArt were given.
            if ((w > 0) && (h > 0) && (art == null) && (defaultArt > 0)) {
                art = getDefaultArt(context, w, h, (defaultArt == 1));
                if (scaleBitmap) {
                    art = BitmapCompressor.scale(art, w, h);
                }
            }
        }
        catch (Exception e) {
        }
        finally {
            if (taghandle >= 0) {
                JFilePlayer.getTag_Done(taghandle);
            }
        }
        // Set after the try, so a thumbnail decoded before an exception is still returned.
        result.thumbnail = art;
        result.buildTitle();
        return result;
    }
    
    public static MediaInfo readTrackInfoWithDefaults(final Context context, final String filePath, final int defaultArt) {
        // Asks for an artSize square, with no extra scaling and the ISO-8859-1 charset name for
        // tag text.
        return readTrackInfo(context, filePath, artSize, artSize, defaultArt, false, "8859_1");
    }
    
    /**
     * Same flow as readTrackInfo, but the tags come from an already opened TagSource rather than a
     * native handle. Embedded art is therefore always read as a byte blob and never by file
     * offset, and no handle has to be released. Failures are logged instead of silently dropped.
     */
    public static synchronized MediaInfo readTrackInfoFromTagSource(final Context context, final MediaPlaybackService.TagSource tagSource, String filePath, final int w, final int h, final int defaultArt, final boolean scaleBitmap, final String encoding) {
        final MediaInfo result = new MediaInfo();
        Bitmap art = null;
        try {
            if (w > 0 && h > 0) {
                art = loadCachedArt(context, -1L, -1L, -1L, filePath, w, h, scaleBitmap, false);
                if (FileTypeUtil.hasTags(filePath) && art == null) {
                    final byte[] artBytes = tagSource.getBinary("AlbumArt");
                    if (artBytes != null) {
                        art = decodeArtBytes(context, artBytes, w, h, scaleBitmap, false);
                    }
                }
                if (art == null && defaultArt > 0) {
                    art = getDefaultArt(context, w, h, defaultArt == 1);
                    if (scaleBitmap) {
                        art = BitmapCompressor.scale(art, w, h);
                    }
                }
            }
            // tag fields are read whether or not a picture size was requested
            result.position = (int)tagSource.getDuration();
            result.title = tagSource.getString("Title", encoding);
            result.artist = tagSource.getString("Artist", encoding);
            result.album = tagSource.getString("Album", encoding);
            result.source = tagSource.getString("Year", encoding);
            result.extra = tagSource.getBinary("Lyric");
            if (w > 0 && h > 0 && art == null && defaultArt > 0) {
                art = getDefaultArt(context, w, h, defaultArt == 1);
                if (scaleBitmap) {
                    art = BitmapCompressor.scale(art, w, h);
                }
            }
        }
        catch (Exception e) {
            Logger.error("SMB: taginfo: crash: " + e.toString());
        }
        result.thumbnail = art;
        result.buildTitle();
        return result;
    }
    
    /**
     * A negative album id returns null without touching the content resolver.
     */
    public static Bitmap loadAlbumArt(final Context context, final long albumId, final int w, final int h, final boolean scaleBitmap) {
        Bitmap art = null;
        if (albumId >= 0L) {
            art = loadArtFromUri(context, getAlbumArtUri(albumId), w, h, scaleBitmap);
        }
        return art;
    }
    
    /**
     * Scaling applies only to art that was found; the placeholder returned when nothing is found
     * is left at its resource size.
     */
    public static Bitmap getArtOrDefault(final Context context, final long trackId, final long albumId, final long artistId, final int w, final int h, final int defaultArt, final boolean scaleBitmap, final boolean highQuality) {
        Bitmap bitmap = null;
        bitmap = getArtByIds(context, trackId, albumId, artistId, w, h, highQuality);
        if (bitmap != null && scaleBitmap) {
            bitmap = BitmapCompressor.scale(bitmap, w, h);
        }
        if (bitmap == null && defaultArt > 0) {
            bitmap = getDefaultArt(context, w, h, defaultArt == 1);
        }
        return bitmap;
    }
    
    /**
     * Order: the cached file for the strongest id, then the album and artist cache files that call
     * did not cover, then the media store art for the track, then the media store art for the
     * album. With all three ids negative it returns null at once.
     */
    public static Bitmap getArtByIds(final Context context, final long trackId, final long albumId, final long artistId, final int w, final int h, final boolean highQuality) {
        if (trackId < 0L && albumId < 0L && artistId < 0L) {
            return null;
        }
        Bitmap bitmap = loadCachedArt(context, trackId, albumId, artistId, null, w, h, false, highQuality);
        if (bitmap == null) {
            bitmap = loadArtByAlbumOrArtist(context, trackId, albumId, artistId, w, h, false, highQuality);
        }
        if (bitmap == null && trackId >= 0L) {
            bitmap = loadAlbumArtForMedia(context, trackId, w, h, highQuality);
        }
        if (bitmap == null && albumId >= 0L) {
            bitmap = loadAlbumArt(context, albumId, w, h, highQuality);
        }
        return bitmap;
    }
    
    public static Bitmap getArtWithDefaultSize(final Context context, final long trackId, final long albumId, final long artistId, final int defaultArt) {
        return getArtOrDefault(context, trackId, albumId, artistId, artSize, artSize, defaultArt, false, false);
    }
    
    /**
     * Returns null when no cache key can be built, when the file is absent or when decoding
     * throws. The decode mode passed on is 2 when alwaysArgb8888 is set and 1 otherwise.
     */
    public static Bitmap loadCachedArt(final Context context, final long trackId, final long albumId, final long artistId, final String filePath, final int w, final int h, final boolean scaleDown, final boolean alwaysArgb8888) {
        final File file = getArtFile(context, trackId, albumId, artistId, filePath);
        Bitmap bitmap = null;
        if (file != null) {
            try {
                if (file.exists()) {
                    bitmap = BitmapCompressor.decodeFile(file.getAbsolutePath(), w, h, alwaysArgb8888 ? 2 : 1);
                    if (bitmap != null && scaleDown) {
                        bitmap = BitmapCompressor.scale(bitmap, w, h);
                    }
                }
            }
            catch (Exception e) {}
        }
        return bitmap;
    }
    
    /**
     * Same as loadCachedArt, but the caller supplies the cache key directly, for example one made
     * by buildCacheKey.
     */
    public static Bitmap loadCachedArtByPath(final Context context, final String cacheKey, final int w, final int h, final boolean scaleDown, final boolean alwaysArgb8888) {
        final File file = getDownloadedArtFile(context, cacheKey);
        Bitmap bitmap = null;
        if (file != null) {
            try {
                if (file.exists()) {
                    bitmap = BitmapCompressor.decodeFile(file.getAbsolutePath(), w, h, alwaysArgb8888 ? 2 : 1);
                    if (bitmap != null && scaleDown) {
                        bitmap = BitmapCompressor.scale(bitmap, w, h);
                    }
                }
            }
            catch (Exception e) {}
        }
        return bitmap;
    }
    
    /**
     * Probes only the cache keys that loadCachedArt with the same ids would have skipped, because
     * buildCacheKey keeps just the strongest id. With a track id, the album and then the artist
     * file are tried. Without one, the album key was already checked, so only the artist file
     * remains, and only when an album id also hid it. An artist id alone was already checked, so
     * nothing is tried here.
     */
    public static Bitmap loadArtByAlbumOrArtist(final Context context, final long trackId, final long albumId, final long artistId, final int w, final int h, final boolean scaleDown, final boolean highQ) {
        Bitmap bitmap = null;
        if (trackId >= 0L) {
            if (albumId >= 0L) {
                bitmap = loadCachedArt(context, -1L, albumId, -1L, null, w, h, scaleDown, highQ);
            }
            if (bitmap == null && artistId >= 0L) {
                bitmap = loadCachedArt(context, -1L, -1L, artistId, null, w, h, scaleDown, highQ);
            }
        }
        else if (albumId >= 0L && artistId >= 0L) {
            bitmap = loadCachedArt(context, -1L, -1L, artistId, null, w, h, scaleDown, highQ);
        }
        return bitmap;
    }
    
    /**
     * Looks for a picture in the folder holding the file, or in the folder itself when the path
     * names a directory. It returns null for an empty path, when folder art is switched off, or
     * when the folder can't be read. A found picture is scaled to artSize on both sides.
     */
    public static Bitmap findFolderArt(final String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        if (!FeatureFlags.isFolderArtEnabled()) {
            return null;
        }
        File anchor;
        // true when the given path is itself a folder
        boolean isFolder = false;
        try {
            anchor = new File(filePath);
            if (!anchor.exists() || !anchor.canRead()) {
                return null;
            }
            if (anchor.isFile()) {
                anchor = anchor.getParentFile();
            }
            else {
                isFolder = true;
            }
        }
        catch (Exception e) {
            return null;
        }
        // getParentFile can return null for a file at the root, so the anchor is checked again
        // here.
        if (anchor == null || !anchor.exists() || !anchor.canRead() || !anchor.isDirectory()) {
            return null;
        }
        final int dim = artSize;
        // Check cache; an empty entry marks a folder without pictures
        Bitmap result = null;
        try {
            if (folderCache != null) {
                final String cached = folderCache.get(anchor.getAbsolutePath());
                // A non-empty entry is decoded directly. If that decode yields null, result stays
                // null and the folder is scanned again below. An empty entry returns null at once
                // without listing the folder, and a missing entry falls through to the scan.
                if (!TextUtils.isEmpty(cached)) {
                    result = BitmapCompressor.decodeFile(cached, dim, dim, 1);
                } else if (cached != null) {
                    return null;
                }
            }
        }
        catch (Exception ex) {
        }
        if (result == null) {
            try {
                final File folder = anchor;
                // Matches on the lowercased name, so "Cover.JPG" passes; only png, jpg and jpeg
                // files are considered.
                final String[] names = folder.list(new FilenameFilter() {
                    @Override
                    public boolean accept(final File dir, final String filename) {
                        final String name = filename.toLowerCase();
                        return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg");
                    }
                });
                if (names != null && names.length > 0) {
                    // A path that is itself a folder gets "folder" names tried first. Otherwise
                    // the order runs from the most specific keyword pair down to any image.
                    // Example: names ["back.jpg", "Cover_Front.JPG"] find no "albumart"+"large"
                    // match, then match "cover"+"front" on Cover_Front.JPG.
                    if (isFolder && result == null) {
                        result = loadArtFromFiles(folder, names, dim, dim, "folder", null);
                    }
                    if (result == null) {
                        result = loadArtFromFiles(folder, names, dim, dim, "albumart", "large");
                    }
                    if (result == null) {
                        result = loadArtFromFiles(folder, names, dim, dim, "cover", "front");
                    }
                    if (result == null) {
                        result = loadArtFromFiles(folder, names, dim, dim, "cover", null);
                    }
                    if (result == null) {
                        result = loadArtFromFiles(folder, names, dim, dim, "front", null);
                    }
                    if (result == null) {
                        result = loadArtFromFiles(folder, names, dim, dim, "folder", null);
                    }
                    if (result == null) {
                        result = loadArtFromFiles(folder, names, dim, dim, "albumart", null);
                    }
                    if (result == null) {
                        result = loadArtFromFiles(folder, names, dim, dim, null, null);
                    }
                }
                // Records the folder as having no picture, so later calls for any file in it
                // return null without listing the directory again.
                if (result == null) {
                    if (folderCache == null) {
                        folderCache = new LruCache<String, String>(100);
                    }
                    folderCache.put(folder.getAbsolutePath(), "");
                }
            }
            catch (Exception ex2) {
            }
        }
        if (result != null) {
            result = BitmapCompressor.scale(result, dim, dim);
        }
        return result;
    }
    
    /**
     * A null or empty keyword matches every name, and extraKeyword, when given, must also appear.
     * Only the first matching name in the array is decoded, so if it fails to decode, later
     * matches are not tried in this call. A successful decode records the folder-to-file mapping
     * in folderCache.
     */
    public static Bitmap loadArtFromFiles(final File folder, final String[] names, final int w, final int h, final String keyword, final String extraKeyword) {
        Bitmap result = null;
        try {
            int index = 0;
            String path = "";
            while (index < names.length) {
                final String name = names[index].toLowerCase();
                boolean match = true;
                if (!TextUtils.isEmpty(keyword)) {
                    match = name.contains(keyword);
                }
                if (match && !TextUtils.isEmpty(extraKeyword)) {
                    match = name.contains(extraKeyword);
                }
                // take the first file whose name matches the keywords
                if (match) {
                    path = names[index];
                    break;
                }
                ++index;
            }
            if (!TextUtils.isEmpty(path)) {
                final String filePath = FileUtils.joinPath(folder.getAbsolutePath(), path);
                result = BitmapCompressor.decodeFile(filePath, w, h, 1);
                if (result != null) {
                    if (folderCache == null) {
                        folderCache = new LruCache<String, String>(100);
                    }
                    folderCache.put(folder.getAbsolutePath(), filePath);
                }
            }
        }
        catch (Exception ex) {}
        return result;
    }
    
    /**
     * Resolves art by path alone, passing all ids as -1, so the first cache lookup inside
     * resolveArt has no key and is skipped.
     */
    public static Bitmap getArtForPath(final Context context, final String filePath, final int w, final int h, final int defaultArt, final boolean scaleBitmap) {
        if (filePath == null) {
            return null;
        }
        Bitmap bm = null;
        try {
            bm = resolveArt(context, filePath, -1L, -1L, -1L, w, h, defaultArt, scaleBitmap);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }
    
    /**
     * A negative track id returns null; otherwise the art comes from the track's albumart sub-URI.
     */
    public static Bitmap loadAlbumArtForMedia(final Context context, final long trackId, final int w, final int h, final boolean highQ) {
        Bitmap bitmap = null;
        if (trackId >= 0L) {
            bitmap = loadArtFromUri(context, getMediaAlbumArtUri(trackId), w, h, highQ);
        }
        return bitmap;
    }
    
    /**
     * Reads only the art embedded in the file's tags, with no cache, folder or placeholder
     * fallback. An offset above 0 decodes straight from the file at that byte position, and 0
     * decodes the blob returned by the tag reader. A negative offset yields null.
     */
    public static Bitmap readEmbeddedArt(final Context context, final String path, final int w, final int h, final boolean scaleDown, final boolean force8888) {
        Bitmap bitmap = null;
        int taghandle = -1;
        byte[] art = null;
        try {
            taghandle = JFilePlayer.getTag_Init(path);
            if (taghandle >= 0) {
                int offset = 0;
                if (!FileUtils.isNetworkPath(path)) {
                    offset = JFilePlayer.getTag_Int(taghandle, "AlbumArtOffset");
                }
                if (offset > 0) {
                    bitmap = decodeArtFromFile(context, path, offset, w, h, scaleDown, force8888);
                }
                else if (offset == 0) {
                    art = JFilePlayer.getTag_Binary(taghandle, "AlbumArt");
                    bitmap = decodeArtBytes(context, art, w, h, scaleDown, force8888);
                }
            }
        }
        catch (Exception ex) {}
        finally {
            if (taghandle >= 0) {
                JFilePlayer.getTag_Done(taghandle);
            }
        }
        return bitmap;
    }
    
    /**
     * Order for files that have tags: id cache, embedded art, album and artist caches, media store
     * art through getArtOrDefault, then folder art. Files without tags skip embedded and media
     * store art. The placeholder comes last and only when defaultArt is above 0. All exceptions
     * end in the bitmap found so far.
     */
    public static synchronized Bitmap resolveArt(final Context context, final String filePath, final long trackId, final long albumId, final long artistId, final int w, final int h, final int defaultArt, final boolean scaleBitmap) {
        Bitmap bitmap = null;
        try {
            // When this stored preference is off, embedded art is read only for files with no
            // track id.
            final boolean preferEmbeddedTags = getPrefBoolean(context, "albumart_load_tag_FLAG_2", false);
            boolean checkedTag = false;
            bitmap = loadCachedArt(context, trackId, albumId, artistId, null, w, h, scaleBitmap, false);
            if (FileTypeUtil.hasTags(filePath)) {
                if (bitmap == null && (preferEmbeddedTags || trackId < 0L) && !TextUtils.isEmpty(filePath)) {
                    checkedTag = true;
                    bitmap = readEmbeddedArt(context, filePath, w, h, scaleBitmap, false);
                }
                if (bitmap == null) {
                    bitmap = loadArtByAlbumOrArtist(context, trackId, albumId, artistId, w, h, scaleBitmap, false);
                }
                // Skipped only when embedded art was already tried and the reader reports tag type
                // 3. defaultArt is passed as 0, so that call can't return the placeholder early,
                // ahead of folder art.
                if (bitmap == null && (!(checkedTag == true) || JFilePlayer.getTagType(filePath) != 3)) {
                    bitmap = getArtOrDefault(context, trackId, albumId, artistId, w, h, 0, scaleBitmap, false);
                }
                if (bitmap == null) {
                    bitmap = findFolderArt(filePath);
                }
            }
            else {
                if (bitmap == null) {
                    bitmap = loadArtByAlbumOrArtist(context, trackId, albumId, artistId, w, h, scaleBitmap, false);
                }
                if (bitmap == null) {
                    bitmap = findFolderArt(filePath);
                }
            }
            if (bitmap == null && defaultArt > 0) {
                bitmap = getDefaultArt(context, w, h, defaultArt == 1);
                if (scaleBitmap) {
                    bitmap = BitmapCompressor.scale(bitmap, w, h);
                }
            }
        }
        catch (Exception ex) {}
        return bitmap;
    }
    
    public static Bitmap getArtWithDefaults(final Context context, final String filePath, final long trackId, final long albumId, final long artistId, final int defaultArt) {
        // Uses an artSize square with no extra scaling.
        return resolveArt(context, filePath, trackId, albumId, artistId, artSize, artSize, defaultArt, false);
    }
    
    /**
     * Null bytes return null. Decode errors are swallowed, and the decode mode is 2 when force8888
     * is set and 1 otherwise.
     */
    public static Bitmap decodeArtBytes(final Context cx, final byte[] imgBytes, final int w, final int h, final boolean scaleDown, final boolean force8888) {
        if (imgBytes == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            final BitmapFactory.Options opt = new BitmapFactory.Options();
            bitmap = BitmapCompressor.decodeBytes(imgBytes, w, h, force8888 ? 2 : 1);
            if (bitmap != null && scaleDown) {
                bitmap = BitmapCompressor.scale(bitmap, w, h);
            }
        }
        catch (Exception ex) {
        }
        return bitmap;
    }
    
    /**
     * Decodes an image stored inside a larger file, starting offset bytes in. It uses two passes:
     * a bounds-only pass to choose a sample size for w by h, then a full decode. Each pass opens
     * its own stream, because the first pass consumes the bytes it reads.
     */
    public static Bitmap decodeArtFromFile(final Context cx, final String filePath, final int offset, final int w, final int h, final boolean scaleDown, final boolean force8888) {
        if (offset <= 0) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            final File imgFile = new File(filePath);
            FileInputStream imgStream = null;
            BufferedInputStream bufStream = null;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // RGB_565 needs half the memory of ARGB_8888 per pixel and is used unless force8888 is
            // set.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            if (force8888) {
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            }
            opt.inDither = false;
            if (w > 0 && h > 0) {
                try {
                    imgStream = new FileInputStream(imgFile);
                    bufStream = new BufferedInputStream(imgStream);
                    opt.inJustDecodeBounds = true;
                    bufStream.skip(offset);
                    BitmapFactory.decodeStream(bufStream, null, opt);
                    opt.inSampleSize = BitmapCompressor.calculateSampleSize(opt, w, h);
                }
                catch (Exception ex2) {
                    // still try the full decode below
                }
                finally {
                    if (bufStream != null) {
                        bufStream.close();
                    }
                    if (imgStream != null) {
                        imgStream.close();
                    }
                }
            }
            else {
                // Without a positive target size the image is decoded at full resolution.
                opt.inSampleSize = 1;
            }
            opt.inJustDecodeBounds = false;
            imgStream = null;
            bufStream = null;
            try {
                imgStream = new FileInputStream(imgFile);
                bufStream = new BufferedInputStream(imgStream);
                bufStream.skip(offset);
                bitmap = BitmapFactory.decodeStream(bufStream, null, opt);
            }
            catch (OutOfMemoryError e) {
            }
            catch (Exception ex3) {
            }
            finally {
                if (bufStream != null) {
                    bufStream.close();
                }
                if (imgStream != null) {
                    imgStream.close();
                }
            }
            if (bitmap != null && scaleDown) {
                bitmap = BitmapCompressor.scale(bitmap, w, h);
            }
        }
        catch (Exception ex4) {}
        return bitmap;
    }
    
    /**
     * Decodes art from a content URI with the same two-pass sampling as decodeArtFromFile. The URI
     * is opened a second time because the bounds pass consumes the first stream. A null stream or
     * any exception gives null, and out-of-memory is caught only on the full decode.
     */
    public static Bitmap loadArtFromUri(final Context context, final Uri uri, final int w, final int h, final boolean scaleBitmap) {
        Bitmap bitmap = null;
        try {
            final ContentResolver res = context.getContentResolver();
            final BitmapFactory.Options opt = new BitmapFactory.Options();
            InputStream in = res.openInputStream(uri);
            if (in != null) {
                if (w > 0 && h > 0) {
                    opt.inJustDecodeBounds = true;
                    in = new BufferedInputStream(in);
                    BitmapFactory.decodeStream(in, null, opt);
                    opt.inSampleSize = BitmapCompressor.calculateSampleSize(opt, w, h);
                }
                else {
                    opt.inSampleSize = 1;
                }
                in.close();
                opt.inJustDecodeBounds = false;
                try {
                    in = res.openInputStream(uri);
                    in = new BufferedInputStream(in);
                    bitmap = BitmapFactory.decodeStream(in, null, opt);
                }
                catch (OutOfMemoryError ex) {}
                finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
        }
        catch (Exception ex2) {}
        return bitmap;
    }
    
    public static Uri getAlbumArtUri(final long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
    }
    
    public static Uri getMediaAlbumArtUri(final long trackId) {
        return Uri.parse("content://media/external/audio/media/" + trackId + "/albumart");
    }
    
    public static boolean getPrefBoolean(final Context context, final String key, final boolean defaultVal) {
        // Mode 0 is Context.MODE_PRIVATE. The preferences file name comes from MediaActions.
        final SharedPreferences prefs = context.getSharedPreferences(MediaActions.getPrefsName(context), 0);
        return prefs.getBoolean(key, defaultVal);
    }
    
    /**
     * Picks the smallest tier that holds both sides: up to 100, 250 or 300, else the 500 image.
     * Example: 120 by 90 gets the 200 tier, since the width passes 100. The bitmap comes from the
     * resource drawable at its own size, so callers scale it when they need an exact fit.
     */
    public static Bitmap getDefaultArt(final Context context, final int w, final int h, final boolean forGrid) {
        int resId;
        if (w <= 100 && h <= 100) {
            resId = (forGrid ? R.drawable.defimage_track_096 : R.drawable.defimage_track_096_white);
        }
        else if (w <= 250 && h <= 250) {
            resId = (forGrid ? R.drawable.defimage_track_200 : R.drawable.defimage_track_200_white);
        }
        else if (w <= 300 && h <= 300) {
            resId = (forGrid ? R.drawable.defimage_track_300 : R.drawable.defimage_track_300_white);
        }
        else {
            resId = (forGrid ? R.drawable.defimage_track_500 : R.drawable.defimage_track_500_white);
        }
        final Resources r = context.getResources();
        return ((BitmapDrawable)r.getDrawable(resId)).getBitmap();
    }
    
    /**
     * Returns null when no cache key can be built, that is, when all ids are negative and the path
     * is empty.
     */
    public static File getArtFile(final Context context, final long trackId, final long albumId, final long artistId, final String filePath) {
        final String cacheKey = buildCacheKey(trackId, albumId, artistId, filePath);
        if (TextUtils.isEmpty(cacheKey)) return null;
        return getDownloadedArtFile(context, cacheKey);
    }
    
    public static File getDownloadedArtFile(final Context context, final String cacheKey) {
        if (TextUtils.isEmpty(cacheKey)) return null;
        // The cache lives in the app's own external Pictures folder. Example: key "album_42" maps
        // to downloaded_album_42.jpg there.
        final File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        final String fileName = "downloaded_" + cacheKey + ".jpg";
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        return new File(dir, fileName);
    }
}
