/*
 * Loads artwork and captions for list rows in the background and shows them on the UI thread. A
 * request first passes processRequest, which serves the static memory cache, and is then queued on
 * _pendingQueue for this loader's LoaderThread. The thread either decodes local or network media
 * by type (decodeByType) or finds stored, disk-cached or online art (resolveCachedImage). Online
 * searches run on a Volley queue whose listeners download the picture, fill the disk and memory
 * caches and display it, or requeue the request in a fallback mode. The static caches are guarded
 * by the memory cache's monitor; the queues and thread belong to each instance.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.media_library.JNetworkCacheContentProvider;
import com.selneria.jetaudio.networkBrowser.JNetworkUtils;
import com.selneria.jetaudioplut.R;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageLoader {

    /**
     * Shared by every loader instance; the code here reads and writes cards through
     * getMemoryCache() under its monitor, and the same monitor guards disk cache creation and
     * encoding changes.
     */
    public static ArtworkMemoryCache _cache = new ArtworkMemoryCache(false, 0);

    /**
     * Created lazily by initDiskCache and null until then, so callers check it again after calling
     * init.
     */
    public static DiskArtCache _diskCache;

    /**
     * Text encoding handed to AlbumArtLoader.readTrackInfo when tags are read; the loader thread
     * takes it under the memory cache lock together with the card lookup.
     */
    public static String _encoding = "8859_1";

    /**
     * The music catalogue's search address; the system property "albumart.search.url", when set,
     * replaces it.
     */
    public static final String SEARCH_URL = System.getProperty("albumart.search.url", "https://api.deezer.com/search");

    /**
     * Maps a request type to a bundled placeholder, picking the light or white variant by theme.
     * Types 5, 20 and 12 share the folder art, type 4 uses one playlist icon for both themes, and
     * any unlisted type gets the track art. Returns null when resources fail or the drawable is
     * not a BitmapDrawable, because the exception is only logged.
     */
    public static Bitmap getDefaultBitmap(Context context, int type) {
        Bitmap bitmap = null;
        try {
            Resources r = context.getResources();
            int id;
            switch (type) {
                case 1:
                    id = ThemeUtils.isLightTheme() ? R.drawable.defimage_album_300 : R.drawable.defimage_album_300_white;
                    bitmap = ((BitmapDrawable) r.getDrawable(id)).getBitmap();
                    break;
                case 3:
                    id = ThemeUtils.isLightTheme() ? R.drawable.defimage_artist_300 : R.drawable.defimage_artist_300_white;
                    bitmap = ((BitmapDrawable) r.getDrawable(id)).getBitmap();
                    break;
                case 2:
                    id = ThemeUtils.isLightTheme() ? R.drawable.defimage_genre_200 : R.drawable.defimage_genre_200_white;
                    bitmap = ((BitmapDrawable) r.getDrawable(id)).getBitmap();
                    break;
                case 5:
                case 20:
                    id = ThemeUtils.isLightTheme() ? R.drawable.defimage_folder_300 : R.drawable.defimage_folder_300_white;
                    bitmap = ((BitmapDrawable) r.getDrawable(id)).getBitmap();
                    break;
                case 15:
                    id = ThemeUtils.isLightTheme() ? R.drawable.defimage_netfolder_300 : R.drawable.defimage_netfolder_300_white;
                    bitmap = ((BitmapDrawable) r.getDrawable(id)).getBitmap();
                    break;
                case 12:
                    id = ThemeUtils.isLightTheme() ? R.drawable.defimage_folder_300 : R.drawable.defimage_folder_300_white;
                    bitmap = ((BitmapDrawable) r.getDrawable(id)).getBitmap();
                    break;
                case 4:
                    id = R.drawable.ic_mp_playlist_list_200;
                    bitmap = ((BitmapDrawable) r.getDrawable(id)).getBitmap();
                    break;
                case 11:
                    id = ThemeUtils.isLightTheme() ? R.drawable.defimage_server_300 : R.drawable.defimage_server_300_white;
                    bitmap = ((BitmapDrawable) r.getDrawable(id)).getBitmap();
                    break;
                case 10:
                    id = ThemeUtils.isLightTheme() ? R.drawable.defimage_workgroup_300 : R.drawable.defimage_workgroup_300_white;
                    bitmap = ((BitmapDrawable) r.getDrawable(id)).getBitmap();
                    break;
                case 30:
                    id = ThemeUtils.isLightTheme() ? R.drawable.defimage_albumartist_300 : R.drawable.defimage_albumartist_300_white;
                    bitmap = ((BitmapDrawable) r.getDrawable(id)).getBitmap();
                    break;
                case 31:
                    id = ThemeUtils.isLightTheme() ? R.drawable.defimage_composer_300 : R.drawable.defimage_composer_300_white;
                    bitmap = ((BitmapDrawable) r.getDrawable(id)).getBitmap();
                    break;
                case 32:
                    id = ThemeUtils.isLightTheme() ? R.drawable.defimage_compilation_300 : R.drawable.defimage_compilation_300_white;
                    bitmap = ((BitmapDrawable) r.getDrawable(id)).getBitmap();
                    break;
                default:
                    id = ThemeUtils.isLightTheme() ? R.drawable.defimage_track_300 : R.drawable.defimage_track_300_white;
                    bitmap = ((BitmapDrawable) r.getDrawable(id)).getBitmap();
            }
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
        return bitmap;
    }

    /**
     * Chooses the playlist icon by id: -1, -10, -11, -12, -4 and -3 each get their own drawable,
     * and every other id gets the generic list icon. Returns null when loading throws.
     */
    public static Bitmap getPlaylistDefaultBitmap(Context context, long id) {
        Bitmap bitmap = null;
        try {
            Resources r = context.getResources();
            int ires = R.drawable.ic_mp_playlist_list_200;
            long pid = id;
            if (pid == -1L) {
                ires = R.drawable.ic_mp_playlist_recently_added_200;
            } else if (pid == -10L) {
                ires = R.drawable.ic_mp_playlist_recently_played_200;
            } else if (pid == -11L) {
                ires = R.drawable.ic_mp_playlist_most_played_200;
            } else if (pid == -12L) {
                ires = R.drawable.ic_mp_playlist_favorite_200;
            } else if (pid == -4L) {
                ires = R.drawable.ic_mp_playlist_nowplaying_200;
            } else if (pid == -3L) {
                ires = R.drawable.ic_mp_playlist_podcast_200;
            }
            bitmap = ((BitmapDrawable) r.getDrawable(ires)).getBitmap();
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
        return bitmap;
    }

    public static File getAlbumArtCacheDir(Context context) {
        return new File(context.getCacheDir(), "albumart_cache");
    }

    /**
     * Synchronous lookup without queueing. Option 0 tries the disk and then the memory card or
     * placeholder, 2 only the disk, 1 the memory card or placeholder and then the disk under the
     * built key, and 3 only the memory card or placeholder. Example: option 2 with a disk miss
     * skips both later blocks and returns null. Options 0, 1 and 3 return null when no key can be
     * built.
     */
    public static Bitmap loadBitmap(Context context, int size, int type,
                                    String data, long track_id, long album_id, long artist_id,
                                    boolean useDefImage, int option) {
        Bitmap bitmap = null;

        if (option == 0 || option == 2) {
            // The disk is asked with the caller's data as given, not with the key built below from
            // the ids.
            bitmap = loadFromDiskCache(context, data, album_id, artist_id, size, size);
            if (bitmap != null) {
                return bitmap;
            }
        }

        String key = data;
        if (option == 0 || option == 1 || option == 3) {
            key = buildArtUrl(data, type, track_id, album_id, artist_id);
            if (key == null || key.isEmpty()) {
                return null;
            }
            MediaCard card = null;
            synchronized (ImageLoader.getMemoryCache()) {
                card = ImageLoader.getMemoryCache().get(key);
            }
            if (card != null) {
                bitmap = card.toBitmap();
            }

            // With useDefImage a missing card yields the placeholder, so option 1 reaches the disk
            // lookup only when useDefImage is false or the placeholder fails to load.
            if (bitmap == null && useDefImage) {
                bitmap = getDefaultBitmap(context, type);
            }

            if (bitmap != null) {
                return bitmap;
            }
        }

        if (option == 1) {
            bitmap = loadFromDiskCache(context, key, album_id, artist_id, size, size);
        }

        return bitmap;
    }

    /**
     * Creates the shared disk cache on first use; the null check covers a cache that was not
     * created.
     */
    public static Bitmap loadFromDiskCache(Context context, String key, long album_id, long artist_id, int width, int height) {
        initDiskCache(context);
        if (_diskCache != null) {
            return _diskCache.get(key, album_id, artist_id, width, height);
        }
        return null;
    }

    /**
     * Builds the key that identifies a request. Non-empty data wins as is; otherwise the first
     * non-negative id among track, album and artist picks a media-store content URI. Example:
     * empty data, type 3 and track 42 give the audio/artists path ending in 42, so the track id
     * serves as artist id; track -1 and album 7 give the albumart path ending in 7. With every id
     * negative the data comes back unchanged, so null or empty stays that way and callers reject
     * it.
     */
    public static String buildArtUrl(String data, int type, long track_id, long album_id, long artist_id) {
        String key = data;
        if (key != null && !key.isEmpty()) {
            return key;
        }
        if (track_id >= 0) {
            String sId = Long.toString(track_id);
            switch (type) {
                case 3:
                    key = "content://media/external/audio/artists/" + sId;
                    break;
                default:
                    key = "content://media/external/audio/media/" + sId;
                    break;
            }
        } else if (album_id >= 0) {
            String sId = Long.toString(album_id);
            key = "content://media/external/audio/albumart/" + sId;
        } else if (artist_id >= 0) {
            String sId = Long.toString(artist_id);
            key = "content://media/external/audio/artists/" + sId;
        }
        return key;
    }

    /**
     * Null or empty keys are ignored. This removes the card, whereas evictFromMemory calls
     * invalidate.
     */
    public static void removeFromMemory(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        synchronized (ImageLoader.getMemoryCache()) {
            ImageLoader.getMemoryCache().remove(key);
        }
    }

    public static int getMemoryCacheSize(int type) {
        synchronized (ImageLoader.getMemoryCache()) {
            return ImageLoader.getMemoryCache().getTypeSize(type);
        }
    }

    /**
     * Types whose captions come from the decoded card rather than from the request. processRequest
     * uses this to choose between card and request text, and to decide whether the text views stay
     * on the request for the loader to fill.
     */
    public static boolean usesTextFields(int type) {
        switch (type) {
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 12:
            case 13:
            case 14:
                return true;
            default:
                return false;
        }
    }

    /**
     * Decodes artwork from local media by the most specific id available. Playlist, genre and
     * folder rows ask by ids, other tracks by their file path, and rows without ids by the data
     * path itself. Rows with an album or artist id try the ids first, then album fallbacks, then
     * tracks of the album or artist. Any exception is logged and gives null.
     */
    public static Bitmap decodeArtworkBitmap(Context context, int imageSize, ArtworkRequest request, String data, int type, long track_id, long album_id, long artist_id) {
        String key = data;
        // Artist rows may carry the artist id in the track id. Example: type 3, track 9 and artist
        // -1 become artist 9 and track -1, so artist rows never take the track branches.
        if (type == 3) {
            if (artist_id < 0) {
                artist_id = track_id;
            }
            track_id = -1;
        }
        try {
            // For types 4, 2 and 5 the data belongs to the row, not to the track, so the art is
            // looked up by ids alone.
            if (track_id >= 0 && (type == 4 || type == 2 || type == 5)) {
                return AlbumArtLoader.getArtOrDefault(context,
                        track_id, album_id, artist_id,
                        imageSize, imageSize,
                        0, false, false);
            } else if (track_id >= 0) {
                // A media-store URI is resolved to a path first; any other data is used as the
                // path directly.
                if (data.startsWith("content://media/")) {
                    key = MediaActions.resolveContentPath(context, data);
                }
                return AlbumArtLoader.resolveArt(context, key,
                        track_id, album_id, artist_id, imageSize, imageSize,
                        0, false);
            } else if (album_id < 0 && artist_id < 0) {
                // With no ids left, types 30 and 31 only use the cached-art lookup by path and
                // skip the path-based read below.
                if (type == 30 || type == 31) {
                    return AlbumArtLoader.loadCachedArtByPath(context,
                            data, imageSize, imageSize, false, false);
                }
                if (data.startsWith("content://media/")) {
                    key = MediaActions.resolveContentPath(context, data);
                }
                return AlbumArtLoader.getArtForPath(context,
                        key, imageSize, imageSize,
                        0, false);
            } else {
                Bitmap bitmap = AlbumArtLoader.getArtOrDefault(context,
                        track_id, album_id, artist_id,
                        imageSize, imageSize,
                        0, false, false);
                // An artist without art of its own falls back to its albums, at most the first
                // four, and stops early on a hit or a cancelled request.
                if (bitmap == null && type == 3 && album_id < 0) {
                    long[] albumIds = MediaActions.getAlbumIdsForArtist(context, artist_id);
                    if (!ListUtils.isEmpty(albumIds)) {
                        for (int i = 0; i < Math.min(4, albumIds.length); i++) {
                            bitmap = AlbumArtLoader.getArtOrDefault(context,
                                    -1, albumIds[i], artist_id,
                                    imageSize, imageSize,
                                    0, false, false);
                            if (bitmap != null || request != null && request.isCancelled()) {
                                break;
                            }
                        }
                    }
                }

                // use the first track of the album to get the art from
                if (bitmap == null && album_id >= 0) {
                    // Only the first listed track is tried, and only when its id is positive;
                    // otherwise the method falls through and returns the null bitmap. The call
                    // passes the outer track and album ids with that track's path.
                    PlaylistIds pl = MediaActions.getTracksForAlbum(context, album_id, null);
                    if (pl.getTrackId(0) > 0) {
                        key = pl.getPath(0);
                        return AlbumArtLoader.resolveArt(context, key,
                                track_id, album_id, artist_id, imageSize, imageSize,
                                0, false);
                    }
                } else if (bitmap == null && artist_id >= 0) {
                    // Math.min(4, 100) limits the scan to the first four tracks, and each album is
                    // tried once through its first track.
                    PlaylistIds pl = MediaActions.getTracksForArtist(context, artist_id);
                    HashSet<Long> albums = new HashSet<Long>();
                    for (int j = 0; j < Math.min(4, 100); j++) {
                        if (pl.getTrackId(j) > 0 && pl.getAlbumId(j) > 0 && !albums.contains(pl.getAlbumId(j))) {
                            bitmap = AlbumArtLoader.resolveArt(context, pl.getPath(j),
                                    pl.getTrackId(j), pl.getAlbumId(j), artist_id, imageSize, imageSize,
                                    0, false);
                            if (bitmap != null) {
                                break;
                            }
                            // An album is recorded only after a miss, so a later track of the same
                            // album is skipped.
                            albums.add(pl.getAlbumId(j));
                        }
                        if (albums.size() > 4
                                || request != null && request.isCancelled()) {
                            break;
                        }
                    }
                }
                return bitmap;
            }
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
        return null;
    }

    /**
     * Requests waiting for the loader thread. addToQueue adds them under this monitor, and the
     * thread waits on and polls the queue under the same monitor.
     */
    public PendingRequests _pendingQueue = new PendingRequests();

    /**
     * One worker per loader, started by the first addToQueue. Once it has been interrupted it
     * exits, and it is never started again because a Thread cannot be restarted.
     */
    public LoaderThread _loaderThread = new LoaderThread();
    public Context _context = null;
    public Activity _activity = null;
    public int _size = 0;

    /**
     * Volley queue for searches and downloads. initRequestQueue creates it lazily and
     * setRequestParallelism swaps it; it stays null until the first online lookup.
     */
    public RequestQueue _queue = null;
    /**
     * Set after a network-info save. The loader thread trims the network cache and clears the flag
     * the next time the pending queue is empty.
     */
    public boolean _networkCacheWritten = false;

    /**
     * The priority is set before addToQueue starts the thread. configure keeps the context and
     * activity only while they are unset, and replaces a size of zero or less with 250.
     */
    public ImageLoader(Context context, Activity activity, int size) {
        if (_cache == null) {
            _cache = new ArtworkMemoryCache(false, 0);
        }
        _loaderThread.setPriority(Thread.NORM_PRIORITY);
        _size = size;
        configure(context, activity, _size);
    }

    public static int getCachedStatus(int size, String data) {
        synchronized (ImageLoader.getMemoryCache()) {
            return ImageLoader.getMemoryCache().getStatus(size, data);
        }
    }

    public static int getCachedCount(int size, String data) {
        synchronized (ImageLoader.getMemoryCache()) {
            return ImageLoader.getMemoryCache().getMatchCount(size, data);
        }
    }

    /**
     * Creates the disk cache only in order to clear it; memory cards stay, and clearMemoryCache
     * removes those.
     */
    public static void clearCache(Context context) {
        synchronized (ImageLoader.getMemoryCache()) {
            initDiskCache(context);
            if (_diskCache != null) {
                _diskCache.clear();
            }
        }
    }

    /**
     * Drops only waiting requests. A request the thread has already polled, and any Volley search
     * or download in flight, still completes.
     */
    public void stopRequests() {
        try {
            if (_pendingQueue != null) {
                _pendingQueue.clear();
            }
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
    }

    /**
     * Builds the download for a found picture URL. On success the raw response bytes go into the
     * disk cache, and a card with the scaled bitmap goes into memory under request.data. Both are
     * stored before the cancel check, so a cancelled request still fills the caches. The card is
     * then shown directly on Volley's delivery thread, the main thread for the queues built here.
     * A decode failure or download error calls requeueWithFallback.
     */
    public final ByteArrayRequest buildImageRequest(final ArtworkRequest request, String url) {
        ByteArrayRequest imgRequest = null;
        try {
            imgRequest = new ByteArrayRequest(url,
                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] response) {
                            Bitmap bitmap = BitmapCompressor.decodeBytes(response, _size, _size, 1);
                            if (bitmap != null) {
                                initDiskCache(_context);
                                if (_diskCache != null) {
                                    _diskCache.put(request.data,
                                            request.albumId, request.artistId, response);
                                }
                                MediaCard card = new MediaCard(bitmap, request.title, request.subtitle, request.type);
                                // Setting loading to true marks cached or downloaded art:
                                // displayResult passes it to applyBitmap as its selected flag,
                                // which chooses the circle background.
                                card.selected = true;
                                card.loading = true;
                                synchronized (ImageLoader.getMemoryCache()) {
                                    ImageLoader.getMemoryCache().put(request.data, card);
                                }

                                if (request.isCancelled()) {
                                    return;
                                }
                                displayResult(_context, card, request, false);
                            } else {
                                Logger.error("CACHE: NET: bitmap decode error: " + request.artistName);
                                requeueWithFallback(request);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.error("CACHE: NET: download error: " + error.toString() + ", " + request.artistName);
                    requeueWithFallback(request);
                }
            });
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
        return imgRequest;
    }

    /**
     * Searches the catalogue for the artist name, UTF-8 URL-encoded inside literal quotes; for
     * example "A B" becomes q="A+B". The reply goes to ArtistResponseListener, and a network or
     * parse error goes to requeueWithFallback. Returns null when encoding or construction throws,
     * which callers treat as no search built.
     */
    public final JsonObjectRequest buildArtistRequest(final ArtworkRequest request) {
        JsonObjectRequest artistRequest = null;
        String url = "";
        try {
            url = SEARCH_URL + "?q=\"" +
                    URLEncoder.encode(request.getArtistName(), "utf-8") + "\"";
            artistRequest = new JsonObjectRequest(url,
                    new ArtistResponseListener(this, request),
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.error("CACHE: NET: search error: " + error.toString());
                            requeueWithFallback(request);
                        }
                    });
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
        return artistRequest;
    }

    /**
     * Searches by artist and adds an album term when an album name exists. limit=1 asks for a
     * single match. Example: artist "A B", album "C" gives q=artist:"A+B"+album:"C"&limit=1 (the space between the
     * terms encoded like those inside them).
     */
    public final JsonObjectRequest buildAlbumRequest(final ArtworkRequest request) {
        JsonObjectRequest albumRequest = null;
        String url = "";
        try {
            url = SEARCH_URL + "?q=artist:\"" +
                    URLEncoder.encode(request.getArtistName(), "utf-8") + "\"";
            // Without an album name the search uses the artist term alone and is still limited to
            // one match.
            if (!TextUtils.isEmpty(request.getAlbumName())) {
                url = url +
                        "+album:\"" + URLEncoder.encode(request.getAlbumName(), "utf-8") + "\"";
            }
            // The limit is appended after both terms, so it always follows the quoted values.
            url = url + "&limit=1";
            albumRequest = new JsonObjectRequest(url,
                    new AlbumResponseListener(this, request),
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.error("CACHE: NET: search error: " + error.toString());
                            requeueWithFallback(request);
                        }
                    });
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
        return albumRequest;
    }

    /**
     * Nothing changes for a null view or when no key can be built. Otherwise the view gets the
     * same key tag that processRequest sets before it shows the placeholder.
     */
    public void showPlaceholder(int type, ImageView imageView, String data, long track_id, long album_id, long artist_id) {
        if (imageView == null) {
            return;
        }
        String key = buildArtUrl(data, type, track_id, album_id, artist_id);
        if (key == null || key.isEmpty()) {
            return;
        }
        imageView.setTag(key);
        setDefaultImage(_context, type, imageView);
    }

    /**
     * Entry point for list rows. processRequest shows what the memory cache holds and calls back
     * only when the loader must work. With no card, or a text-only one, the callback empties the
     * views, so the thread's skip check for views that already show an image lets the request
     * through. With a hidden card it sets replaceImage, which overrides that check.
     */
    public void loadImageAsync(final ArtworkRequest request) {
        processRequest(request, new ImageLoader.ViewUpdateCallback() {
            @Override
            public void onImageReady(ArtworkRequest req, MediaCard card, boolean showText) {
                req.replaceImage = false;
                if (card == null || showText) {
                    if (req.imageView != null) {
                        req.imageView.setImageResource(0);
                    }
                    if (req.titleView != null) {
                        req.titleView.setText("");
                    }
                    if (req.subtitleView != null) {
                        req.subtitleView.setText("");
                    }
                } else {
                    req.replaceImage = true;
                }
                enqueueRequest(ImageLoader.this, req);
            }
        });
    }


    /** @return false if the request was dropped, true if it was handled */
    public final boolean processRequest(ArtworkRequest request, ImageLoader.ViewUpdateCallback callback) {
        try {
            // make sure view is still attached
            if (!request.isAttached()) {
                return false;
            }

            // get/create storage key to identify this request
            String key = buildArtUrl(
                    request.data,
                    request.type,
                    request.trackId,
                    request.albumId,
                    request.artistId
            );
            // The built key replaces data, so every later cache, disk and network lookup uses it;
            // for rows identified only by ids, data becomes the content URI.
            request.data = key;

            if (key == null || key.isEmpty()) {
                // cannot build key to identify this request
                return false;
            }

            // folder and network items: show the placeholder right away
            if (request.type == 5 ||
                    request.type == 20 ||
                    request.type == 10 ||
                    request.type == 11 ||
                    request.type == 12 ||
                    request.type == 15) {
                // These rows get the placeholder at once and then lose their image view, so
                // nothing replaces it later; only type 20 keeps the view and continues as type 5.
                if (request.imageView != null) {
                    request.imageView.setTag(key);
                    setDefaultImage(_context, request.type, request.imageView);
                    if (request.type != 20) {
                        request.imageView = null;
                    }
                }
                if (request.type == 20) {
                    request.type = 5;
                }
                // A key of "*" has nothing to load: the caller's captions are shown, tagged with
                // the key, and the request is dropped.
                if (key.equals("*")) {
                    if (request.titleView != null) {
                        request.titleView.setText(request.title);
                        request.titleView.setTag(key);
                    }
                    if (request.subtitleView != null) {
                        request.subtitleView.setText(request.subtitle);
                        request.subtitleView.setTag(key);
                    }
                    return false;
                }
            }

            // make sure view is still attached
            if (!request.isAttached()) {
                return false;
            }

            // set request parameters and find item in the cache
            request.setKey(key);
            MediaCard card = null;
            synchronized (ImageLoader.getMemoryCache()) {
                card = ImageLoader.getMemoryCache().get(key);
            }
            // make sure that the card is for the correct data
            if (isInvalidCachedEntry(request.type, key, card)) {
                card = null;
            }

            // if item found in cache: apply it immediately
            boolean showText = false;
            if (card != null) {
                if (request.imageView != null) {
                    Bitmap bmp = card.toBitmap();
                    if (bmp != null) {
                        applyBitmap(_context, request, bmp, card.loading);
                    } else if (!card.selected) {
                        showText = true;
                    } else {
                        setDefaultImage(_context, request.type, request.imageView);
                    }
                }
                if (request.titleView != null && !showText) {
                    // For text-field types the card's computed captions win over the caller's.
                    if (usesTextFields(request.type)) {
                        request.titleView.setText(card.title);
                    } else {
                        request.titleView.setText(request.title);
                    }
                }
                if (request.subtitleView != null && !showText) {
                    if (usesTextFields(request.type)) {
                        request.subtitleView.setText(card.subtitle);
                    } else {
                        request.subtitleView.setText(request.subtitle);
                    }
                }
            } else {
                // Without a card, plain types get their captions now and drop the text views so
                // the loader cannot overwrite them; text-field types keep the views for the loader
                // to fill.
                if (request.titleView != null && !usesTextFields(request.type)) {
                    request.titleView.setText(request.title);
                    request.titleView = null;
                }
                if (request.subtitleView != null && !usesTextFields(request.type)) {
                    request.subtitleView.setText(request.subtitle);
                    request.subtitleView = null;
                }
            }

            // make sure view is still attached
            if (!request.isAttached()) {
                return false;
            }

            // if bitmap not loaded or displays some text: request decoding of the bitmap
            if (card == null || showText || !card.isVisible()) {
                // drop the visible card from memory, it will be loaded again
                if (card != null && card.isVisible()) {
                    // Only a text-only card gets here, since it is the one way into this branch
                    // with a visible card; it is invalidated so the loader builds it again.
                    synchronized (ImageLoader.getMemoryCache()) {
                        ImageLoader.getMemoryCache().invalidate(key);
                    }
                }
                // A hidden card, left by a pending web lookup, reaches the callback with showText
                // false, so loadImageAsync sets replaceImage.
                callback.onImageReady(request, card, showText);
            }
            // Returns true also when the cache already served the request and nothing was queued.
            return true;
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
        return false;
    }

    /**
     * Parses an artist search reply. In a data array, pictures that are empty or contain
     * "/images/artist//" are skipped; the first usable picture is the default choice, replaced by
     * the first artist whose name matches ignoring case. The chosen picture is downloaded through
     * buildImageRequest; without one, onNoResult runs. A reply without data goes to onQuotaError,
     * and any exception goes to requeueWithFallback.
     */
    public final void handleArtistResponse(ArtworkRequest request, JSONObject response, ImageLoader.LoadCallback callback) {
        try {
            String url = "";
            boolean addedToQueue = false;
            // A cancelled request ends here with no callback, so it is neither requeued nor
            // recorded in the disk cache.
            if (request.isCancelled()) {
                return;
            }

            JSONArray tracks = response.optJSONArray("data");
            if (tracks != null) {
                ItemSet<String> foundList = new ItemSet<String>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject trackItem = tracks.optJSONObject(i);
                    if (trackItem != null) {
                        JSONObject artistObj = trackItem.optJSONObject("artist");
                        if (artistObj != null) {
                            String artistPicture = artistObj.optString("picture_big");
                            if (TextUtils.isEmpty(artistPicture) || artistPicture.contains("/images/artist//")) {
                                continue;
                            }
                            foundList.add(artistPicture);
                            if (TextUtils.isEmpty(url)) {
                                url = artistPicture;
                            }
                            String artistName = artistObj.optString("name");
                            // Example: a search for "abc" returning X and then ABC takes X's
                            // picture first, then switches to ABC's on the name match and ends the
                            // scan.
                            if (artistName.equalsIgnoreCase(request.getArtistName())) {
                                Logger.log("CACHE: ImageLoader: Found exact artist: " + artistName);
                                url = artistPicture;
                                break;
                            }
                        }
                    }
                }
                if (TextUtils.isEmpty(url) || url.contains("/images/artist//")) {
                    url = "";
                } else {
                    // Only a download that was actually built counts. If buildImageRequest returns
                    // null, onNoResult runs and the callback caches a null entry.
                    ByteArrayRequest imgRequest = buildImageRequest(request, url);
                    if (imgRequest != null) {
                        request.setImageRequest(imgRequest);
                        _queue.add(imgRequest);
                        addedToQueue = true;
                    }
                }
                // no image found: fall back to the default
                if (!addedToQueue) {
                    callback.onNoResult();
                }
            } else {
                // optString gives "" for a missing code and turns a numeric 4 into "4", so only an
                // explicit code 4 sets the retry flag.
                if (response.optJSONObject("error") != null &&
                        response.optJSONObject("error").optString("code").equals("4")) {
                    Logger.error("CACHE: ImageLoader: quote limit: retry: " + request.artistName);
                    addedToQueue = true;
                }
                // Without a data array the callback always gets onQuotaError: true for the code 4
                // error, false for every other reply, which the callbacks turn into a fallback
                // requeue.
                callback.onQuotaError(addedToQueue);
            }
        } catch (Exception ex) {
            Logger.error("CACHE: ImageLoader: error: " + request.artistName +
                    ", " + ex.toString() + ", " + response.toString());
            requeueWithFallback(request);
        }
    }

    /**
     * Same flow as handleArtistResponse but for album searches: it takes the first usable cover
     * without matching names and skips covers containing "/images/cover//". Retries and fallbacks
     * go through the given callback.
     */
    public final void handleAlbumResponse(ArtworkRequest request, JSONObject response, LoadCallback callback) {
        try {
            String url = "";
            boolean addedToQueue = false;
            if (request.isCancelled()) {
                return;
            }
            JSONArray tracks = response.optJSONArray("data");
            if (tracks != null) {
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject trackItem = tracks.optJSONObject(i);
                    if (trackItem != null) {
                        JSONObject albumObj = trackItem.optJSONObject("album");
                        if (albumObj != null) {
                            // url is reset after a bad cover so a later item can still supply one;
                            // the loop breaks on the first usable cover.
                            url = albumObj.optString("cover_big");
                            if (TextUtils.isEmpty(url) || url.contains("/images/cover//")) {
                                url = "";
                            } else {
                                break;
                            }
                        }
                    }
                }
                if (TextUtils.isEmpty(url) || url.contains("/images/cover//")) {
                    url = "";
                } else {
                    Logger.log("CACHE: Link: " + url +
                            ", " + request.artistName + "/" + request.albumName);
                    ByteArrayRequest imgRequest = buildImageRequest(request, url);
                    if (imgRequest != null) {
                        request.setImageRequest(imgRequest);
                        _queue.add(imgRequest);
                        addedToQueue = true;
                    }
                }
                // no image found: fall back to the default
                if (!addedToQueue) {
                    callback.onNoResult();
                }
            } else {
                if (response.optJSONObject("error") != null &&
                        response.optJSONObject("error").optString("code").equals("4")) {
                    Logger.error("CACHE: ImageLoader: quote limit: retry: " + request.artistName +
                            "/" + request.albumName);
                    addedToQueue = true;
                }
                callback.onQuotaError(addedToQueue);
            }
        } catch (Exception ex) {
            Logger.error("CACHE: ImageLoader: error: " + request.artistName +
                    ", " + ex.toString() + ", " + response.toString());
            requeueWithFallback(request);
        }
    }

    /**
     * Rejects a cached card of type 13 or 6 whose key is not a network path and which has neither
     * title nor subtitle; any other card, and null, passes. Example: type 6, a local path and
     * empty captions give true, so the caller decodes again.
     */
    public final boolean isInvalidCachedEntry(int type, String key, MediaCard card) {
        if (card != null && (type == 13
                || type == 6)) {
            if (!FileUtils.isNetworkPath(key)) {
                if (TextUtils.isEmpty(card.title) && TextUtils.isEmpty(card.subtitle)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The single consumer of _pendingQueue. Each pass polls one request, or trims the network
     * cache if it was written and waits up to 100 ms when the queue is empty. Cancellation and
     * interruption are checked between the costly steps, and the card found or built is stored in
     * memory and posted to the UI thread. An interrupt ends the thread; any other exception
     * restarts the inner loop.
     */
    public class LoaderThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    while (true) {
                        ArtworkRequest request = null;
                        synchronized (_pendingQueue) {
                            if (_pendingQueue.size() == 0) {
                                if (_networkCacheWritten) {
                                    clearNetworkCache();
                                    _networkCacheWritten = false;
                                }

                                // wait releases the monitor so addToQueue can add, and the timeout
                                // bounds the sleep even when no notify comes, so interruption is
                                // still checked.
                                _pendingQueue.wait(100);
                                request = null;
                            } else {
                                request = _pendingQueue.poll();
                            }
                        }
                        // Thread.interrupted clears the flag, so each check consumes the
                        // interrupt. An interrupt that arrives during wait throws instead and ends
                        // the thread through the catch below.
                        if (Thread.interrupted()) {
                            Logger.info("CACHE: ImageLoader: Thread Interrupted (LOOP 0)");
                            break;
                        }
                        if (request != null) {
                            if (request.isCancelled()) {
                                continue;
                            }
                            // A view that already shows an image is left alone unless replaceImage
                            // is set, which loadImageAsync does for hidden cards.
                            if (!request.replaceImage && (request.imageView != null && request.imageView.getDrawable() != null)) {
                                // the view already shows an image: skip it
                                Logger.log("CACHE: imageLoader: loading: SKIP: " + request.data);
                                continue;
                            }
                            // check if the image is already in the cache
                            MediaCard card = null;

                            String encoding = null;
                            synchronized (ImageLoader.getMemoryCache()) {
                                card = ImageLoader.getMemoryCache().get(request.data);
                                encoding = ImageLoader.getEncoding();
                            }

                            boolean displayNow = false;
                            // displayNow records a memory hit, even a stale one, and it stops
                            // displayResult from playing the fade-in.
                            if (card != null) {
                                displayNow = true;
                                // make sure that the card is for the correct data
                                if (isInvalidCachedEntry(request.type, request.data, card)) {
                                    card = null;
                                }
                            }

                            if (request.isCancelled()) {
                                continue;
                            }
                            if (Thread.interrupted()) {
                                Logger.info("CACHE: ImageLoader: Thread Interrupted (LOOP 1)");
                                break;
                            }

                            if (card == null || !card.isVisible()) {
                                // These branches run for a missing or hidden card; a visible
                                // cached card is posted as is.
                                if (request.mode == 0) {
                                    // cached or online image first, else decode it
                                    card = resolveCachedImage(request);
                                    // A cancel during the lookup skips decoding, but a card
                                    // already found is still stored below before the cancel check
                                    // drops the request.
                                    if (!request.isCancelled()) {
                                        if (card == null) {
                                            card = decodeByType(request, encoding);
                                        } else if (!card.isVisible()) {
                                            // a web lookup is pending
                                            continue;
                                        }
                                    }
                                } else if (request.mode == 1) {
                                    // decode first, else cached or online image
                                    card = decodeByType(request, encoding);
                                    // In mode 1 a decoded card with zero image size also counts as
                                    // a miss. Only then is cached or online art tried, and when
                                    // nothing is found the mode becomes 10 for a text-only card.
                                    if (!request.isCancelled() && (card == null || card.getImageSize() == 0)) {
                                        card = resolveCachedImage(request);
                                        if (card == null) {
                                            request.mode = 10;
                                        }
                                        if (card != null && !card.isVisible()) {
                                            // a web lookup is pending
                                            continue;
                                        }
                                    }
                                } else if (request.mode == 2) {
                                    // cached or online image only
                                    card = resolveCachedImage(request);
                                    // Unlike modes 0 and 1, mode 2 never decodes, so a miss goes
                                    // straight to the text-only card.
                                    if (card == null) {
                                        request.mode = 10;
                                    }
                                    if (card != null && !card.isVisible()) {
                                        // a web lookup is pending
                                        continue;
                                    }
                                } else if (request.mode == 3) {
                                    // decode only
                                    card = decodeByType(request, encoding);
                                }

                                // nothing found: a card without image, with the text of the request
                                if (request.mode == 10) {
                                    // Mode 10 replaces whatever the branch returned. Requests
                                    // requeued by requeueWithFallback with mode 10 skip every
                                    // branch above and get only this card.
                                    card = new MediaCard(null, request.title, request.subtitle, request.type);
                                    card.selected = true;
                                    card.loading = false;
                                }

                                // Cards are cached under request.data, including mode 10 text
                                // cards, so processRequest finds them next time; a hidden card
                                // never gets here because of the continue statements above.
                                if (card != null) {
                                    synchronized (ImageLoader.getMemoryCache()) {
                                        ImageLoader.getMemoryCache().put(request.data, card);
                                    }
                                }
                            }
                            if (request.isCancelled()) {
                                continue;
                            }
                            if (Thread.interrupted()) {
                                Logger.info("CACHE: ImageLoader: Thread Interrupted (LOOP 2)");
                                break;
                            }

                            // card may be null here, for example in mode 3 with nothing decoded;
                            // displayResult then sets the placeholder.
                            postResult(_context, card, request, displayNow);
                        }
                        if (Thread.interrupted()) {
                            Logger.info("CACHE: ImageLoader: Thread Interrupted (LOOP END)");
                            break;
                        }
                    }
                } catch (InterruptedException ex) {
                    Logger.info("CACHE: ImageLoader: Thread Interrupted (EX)");
                } catch (Exception ex) {
                    // Any other exception is printed and the loop restarts with the next request;
                    // the failed request is dropped.
                    ex.printStackTrace();
                    continue;
                }
                Logger.info("CACHE: ImageLoader: Thread Exiting..");
                return;
            }
        }
    }

    /**
     * Binds the static decoder to this loader's context and image size.
     */
    public final Bitmap decodeBitmap(ArtworkRequest request, String data, int type, long track_id, long album_id, long artist_id) {
        return decodeArtworkBitmap(this._context, this._size, request, data, type, track_id, album_id, artist_id);
    }

    /**
     * Builds a card by request type. Genres (2) and playlists (4) combine up to four album images,
     * folders (5) mask a combined or custom image, types 6, 7, 13 and 14 read track tags, 12
     * counts a network folder, 30 and 31 try listed album ids, and other types decode by ids. Text
     * types overwrite the request's captions, which the card copies, and displayNow becomes
     * card.selected. Returns null when cancelled or when decoding throws, OutOfMemoryError
     * included.
     */
    public final MediaCard decodeByType(ArtworkRequest request, String encoding) {
        MediaCard card = null;
        Bitmap bm = null;
        try {
            boolean displayNow = false;
            if (request.type == 2) {
                // For genres the title holds the genre id as text. It is parsed here, so a title
                // that is not a number throws and yields a null card; it is then replaced by the
                // song count, and the subtitle by the total length.
                PlaylistIds playlistIds = MediaActions.getTracksForGenre(_context, Long.valueOf(request.title.toString()));
                request.title = TextHelper.formatSongCount(_context, playlistIds.count);
                request.subtitle = SizeFormatter.formatDuration(playlistIds.totalLength, false);
                if (request.imageView != null) {
                    ArrayList<Bitmap> bmlist = new ArrayList<Bitmap>();
                    HashSet<Long> albums = new HashSet<Long>();
                    // Scans up to 100 entries, one track per distinct album, and stops after more
                    // than 10 albums, 4 distinct images or a cancel. Example: 12 albums without
                    // art stop after the 11th.
                    for (int j = 0; j < Math.min(100, 100); j++) {
                        if (playlistIds.getTrackId(j) > 0 && playlistIds.getAlbumId(j) > 0 && !albums.contains(playlistIds.getAlbumId(j))) {
                            Bitmap ibm = decodeBitmap(request, request.data, request.type, playlistIds.getTrackId(j), -1, -1);
                            // When the track gives nothing, the disk cache is asked with a null
                            // key by album id alone.
                            if (ibm == null) {
                                ibm = loadFromDiskCache(_context, null,
                                        playlistIds.getAlbumId(j), -1, this._size, this._size);
                            }
                            if (ibm != null) {
                                if (!BitmapCompressor.containsSimilar(bmlist, ibm)) {
                                    bmlist.add(ibm);
                                }
                            }
                            albums.add(playlistIds.getAlbumId(j));
                        }
                        if (albums.size() > 10
                                || bmlist.size() >= 4
                                || request.isCancelled()) {
                            break;
                        }
                    }
                    if (bmlist.size() > 0) {
                        bm = BitmapCompressor.combine(
                                bmlist, _size, _size, getDefaultBitmap(_context, request.type));
                    }
                    // Set even when no image was found; the card then has no bitmap but is
                    // selected, so processRequest shows the placeholder rather than treating it as
                    // text.
                    displayNow = true;
                }
            } else if (request.type == 4) {
                // As with genres, the title holds the playlist id as text and is replaced by the
                // song count.
                long pl_id = Long.valueOf(request.title.toString());
                PlaylistIds playlistIds = PlaylistUtils.getPlaylist(_context, pl_id);
                request.title = TextHelper.formatSongCount(_context, playlistIds.count);
                if (playlistIds.totalLength > 0) {
                    request.subtitle = SizeFormatter.formatDuration(playlistIds.totalLength, false);
                } else {
                    request.subtitle = "";
                }
                if (request.imageView != null) {
                    // use the custom playlist cover if one is set
                    String fKey = PlaylistIds.isAutoPlaylist(pl_id) ? "pls_os_" :
                            PlaylistIds.isUserPlaylist(pl_id) ? "pls_user_" :
                                    "";
                    // fKey is empty for ids that are neither auto nor user playlists, so no custom
                    // cover is looked up for them.
                    boolean hasCustomCover = false;
                    if (!TextUtils.isEmpty(fKey)) {
                        bm = MediaActions.loadCustomCover(_context, String.valueOf(pl_id), fKey);
                        hasCustomCover = MediaActions.hasCustomCover(
                                _context, String.valueOf(pl_id), fKey);
                    }
                    // Images are combined only when there is no custom cover at all. A loaded
                    // cover is used as is, and a cover marked present that fails to load falls
                    // back to the playlist icon.
                    if (bm == null && !hasCustomCover) {
                        ArrayList<Bitmap> bmlist = new ArrayList<Bitmap>();
                        HashSet<Long> albums = new HashSet<Long>();
                        for (int j = 0; j < Math.min(100, 100); j++) {
                            if (playlistIds.getTrackId(j) > 0 && playlistIds.getAlbumId(j) > 0) {
                                if (!albums.contains(playlistIds.getAlbumId(j))) {
                                    Bitmap ibm = decodeBitmap(request, request.data, request.type, playlistIds.getTrackId(j), playlistIds.getAlbumId(j), -1);
                                    if (ibm == null) {
                                        ibm = loadFromDiskCache(_context, null,
                                                playlistIds.getAlbumId(j), -1, this._size, this._size);
                                    }
                                    if (ibm != null) {
                                        if (!BitmapCompressor.containsSimilar(bmlist, ibm)) {
                                            bmlist.add(ibm);
                                        }
                                    }
                                    albums.add(playlistIds.getAlbumId(j));
                                }
                            } else if (playlistIds.getTrackId(j) > 0) {
                                Bitmap ibm = decodeBitmap(request, request.data, request.type, playlistIds.getTrackId(j), -1, -1);
                                if (ibm != null) {
                                    if (!BitmapCompressor.containsSimilar(bmlist, ibm)) {
                                        bmlist.add(ibm);
                                    }
                                }
                            } else {
                                // Entries without a track id use the thumbnail from cached network
                                // info for their path, added without the similarity check.
                                MediaInfo mi = null;
                                if (!TextUtils.isEmpty(playlistIds.getPath(j))) {
                                    mi = getNetworkInfo(playlistIds.getPath(j), 0);
                                }
                                if (mi != null && mi.isValid()) {
                                    if (mi.thumbnail != null) {
                                        Bitmap ibm = mi.thumbnail;
                                        bmlist.add(ibm);
                                    }
                                }
                            }
                            if (albums.size() > 10
                                    || bmlist.size() >= 4
                                    || request.isCancelled()) {
                                break;
                            }
                        }
                        // combine is called even with an empty list, with the playlist icon passed
                        // as the default.
                        bm = BitmapCompressor.combine(
                                bmlist, _size, _size, getPlaylistDefaultBitmap(_context, pl_id));
                        displayNow = true;
                    } else if (bm != null || !hasCustomCover) {
                        displayNow = false;
                    } else {
                        bm = getPlaylistDefaultBitmap(_context, pl_id);
                        displayNow = true;
                    }
                }
            } else if (request.type == 5) {
                if (request.data.equals("*")) {
                    request.title = "";
                    request.subtitle = "";
                    if (request.imageView != null) {
                        bm = getDefaultBitmap(_context, request.type);
                    }
                    displayNow = false;
                } else {
                    // Folder rows: data is a folder path, scanned for file and folder counts, and
                    // only its first 20 entries are tried for images, against 100 for genres and
                    // playlists.
                    File folder = new File(request.data);
                    PlaylistIds playlistIds = MediaActions.scanFolder(_context, folder, false, true, true, true, false);
                    request.title = TextHelper.formatFileAndFolderCount(
                            _context,
                            playlistIds.count,
                            playlistIds.folderCount);
                    long filesize = playlistIds.totalLength;
                    if (filesize > 0) {
                        request.subtitle = SizeFormatter.formatDuration(filesize, false);
                    } else {
                        request.subtitle = "";
                    }
                    if (request.imageView != null) {
                        displayNow = true;
                        // use the custom folder cover if one is set
                        String data_to_use = request.data;
                        bm = MediaActions.loadCustomCover(_context, data_to_use, "folder_");
                        boolean hasCustomCover = MediaActions.hasCustomCover(
                                _context, data_to_use, "folder_");
                        // Without a custom cover, the first images are combined into the folder
                        // mask; with one, the cover alone is masked.
                        if (bm == null && !hasCustomCover) {
                            ArrayList<Bitmap> bmlist = new ArrayList<Bitmap>();
                            HashSet<Long> albums = new HashSet<Long>();
                            for (int j = 0; j < Math.min(20, 100); j++) {
                                if (playlistIds.getTrackId(j) > 0 && playlistIds.getAlbumId(j) > 0 && !albums.contains(playlistIds.getAlbumId(j))) {
                                    Bitmap ibm = decodeBitmap(request, request.data, request.type, playlistIds.getTrackId(j), -1, -1);
                                    if (ibm != null) {
                                        if (!BitmapCompressor.containsSimilar(bmlist, ibm)) {
                                            bmlist.add(ibm);
                                        }
                                    }
                                    albums.add(playlistIds.getAlbumId(j));
                                }
                                if (albums.size() > 10
                                        || bmlist.size() >= 4
                                        || request.isCancelled()) {
                                    break;
                                }
                            }
                            // bm is reset, so a folder with no decodable images yields a selected
                            // card without bitmap, shown later as the placeholder.
                            bm = null;
                            if (bmlist.size() > 0) {
                                Bitmap fmask = ((BitmapDrawable) _context.getResources().getDrawable(R.drawable.defimage_folder_mask)).getBitmap();
                                Bitmap fborder = ((BitmapDrawable) _context.getResources().getDrawable(R.drawable.defimage_folder_mask_border)).getBitmap();
                                bm = BitmapCompressor.combineMasked(
                                        bmlist, _size, _size, getDefaultBitmap(_context, request.type), fmask, fborder, 15);
                            }
                        } else {
                            Bitmap fmask = ((BitmapDrawable) _context.getResources().getDrawable(R.drawable.defimage_folder_mask)).getBitmap();
                            Bitmap fborder = ((BitmapDrawable) _context.getResources().getDrawable(R.drawable.defimage_folder_mask_border)).getBitmap();
                            bm = BitmapCompressor.applyMask(
                                    bm, _size, _size, getDefaultBitmap(_context, request.type), fmask, fborder, 15);
                        }
                    }
                }
            } else if (request.type == 6 || request.type == 7) {
                // Without an image view the tags are read with size -1 and the thumbnail is
                // dropped, so only the captions are filled.
                MediaInfo mi = null;
                if (request.imageView != null) {
                    mi = AlbumArtLoader.readTrackInfo(_context, request.data, _size,
                            _size, 0, false, encoding);
                } else {
                    mi = AlbumArtLoader.readTrackInfo(_context, request.data, -1,
                            -1, 0, false, encoding);
                }
                if (mi != null) {
                    if (request.imageView != null) {
                        bm = mi.thumbnail;
                        displayNow = true;
                    } else {
                        bm = null;
                        displayNow = false;
                    }
                    // Type 6 uses the styled text or else the bare file name. Type 7 assigns
                    // mi.title inside the condition, so the title always becomes mi.title and
                    // gains " / artist" when both are set; for example title T and artist A give
                    // "T / A".
                    if (request.type == 6) {
                        if (!TextUtils.isEmpty(mi.styledText)) {
                            request.title = mi.styledText;
                        } else {
                            request.title = FileUtils.getFileName(request.data, false);
                        }
                    } else if (!TextUtils.isEmpty(request.title = mi.title) && !TextUtils.isEmpty(mi.artist)) {
                        request.title = mi.title + " / " + mi.artist;
                    }
                    request.subtitle = SizeFormatter.formatDuration(mi.position, false);
                }
            } else if (request.type == 12) {
                if (request.data.equals("*")) {
                    request.title = "";
                    request.subtitle = "";
                    if (request.imageView != null) {
                        bm = getDefaultBitmap(_context, request.type);
                    }
                    displayNow = false;
                } else {
                    TagReader tr = new TagReader(request.data, false);
                    int[] count = null;
                    // DAV schemes are counted directly. For other hosts the stored server version
                    // steers the probes: any version but 1 tries SMB2 first, and SMB1 runs when
                    // that is skipped or fails. A stored 0 is replaced by the version whose probe
                    // answered, so the next request goes straight to it.
                    if (FileUtils.isDavProtocol(tr.getScheme())) {
                        count = JNetworkUtils.getSongAndFolderCountForNetworkFolder_dav(_context, request.data);
                    } else {
                        int _ver = JNetworkUtils.findServerVersionForHost(tr.getHost());
                        if (_ver != 1) {
                            count = JNetworkUtils.getSongAndFolderCountForNetworkFolder_smb2(_context, request.data);
                        }
                        if (count != null && count[0] >= 0 && _ver == 0) {
                            JNetworkUtils.saveServerVersionForHost(tr.getHost(), 2);
                        }
                        if (count == null || count[0] < 0) {
                            count = JNetworkUtils.getSongAndFolderCountForNetworkFolder_smb1(_context, request.data);
                            if (count != null && count[0] >= 0 && _ver == 0) {
                                JNetworkUtils.saveServerVersionForHost(tr.getHost(), 1);
                            }
                        }
                    }
                    // The first two entries fill the count text, and a missing entry counts as 0.
                    if (count != null) {
                        request.title = TextHelper.formatFileAndFolderCount(
                                _context,
                                count.length > 0 ? count[0] : 0,
                                count.length > 1 ? count[1] : 0);
                    } else {
                        request.title = "";
                    }
                    if (request.imageView != null) {
                        bm = getDefaultBitmap(_context, request.type);
                    }
                    // The placeholder is set as the bitmap but not selected, so applyBitmap gives
                    // it the plain rounded background.
                    displayNow = false;
                }
            } else if (request.type == 13 || request.type == 14) {
                // cached info of the network file first, else read it from the file
                MediaInfo mi = getNetworkInfo(request.data, request.fileId);
                // Read at AlbumArtLoader.artSize and scaled to _size below. Only valid info
                // is saved to the network cache.
                if (mi == null || !mi.isValid()) {
                    mi = AlbumArtLoader.readTrackInfo(_context, request.data,
                            AlbumArtLoader.artSize, AlbumArtLoader.artSize,
                            0, false, encoding);
                    if (mi != null && mi.isValid()) {
                        // save gathered data to cache
                        saveNetworkCache(request.data, mi, request.fileId);
                    }
                }
                if (mi != null) {
                    if (request.imageView != null) {
                        if (mi.thumbnail != null) {
                            bm = BitmapCompressor.scale(mi.thumbnail, _size, _size);
                        } else {
                            bm = null;
                        }
                        displayNow = true;
                    } else {
                        bm = null;
                        displayNow = false;
                    }
                    // Type 13 keeps the caller's title unless styled text exists; type 14 joins
                    // title and artist with a slash.
                    if (request.type == 13) {
                        if (!TextUtils.isEmpty(mi.styledText)) {
                            request.title = mi.styledText;
                        }
                    } else {
                        request.title = TextHelper.joinWithSlash(mi.title, mi.artist);
                    }
                    request.subtitle = SizeFormatter.formatDuration(mi.position, false);
                }
            } else if (request.type == 30 || request.type == 31) {
                if (request.imageView != null) {
                    displayNow = true;
                    bm = decodeBitmap(
                            request, request.data, request.type, request.trackId, request.albumId, request.artistId);
                    if (bm == null) {
                        // When the ids give nothing, the title holds comma-separated album ids,
                        // and up to the first ten are tried until one yields art or the request is
                        // cancelled. Example: "5,9" tries album 5, then album 9.
                        String[] ids = request.title.toString().split(",");
                        if (ids != null && ids.length > 0) {
                            for (int j = 0; j < Math.min(10, ids.length); j++) {
                                bm = decodeBitmap(request, request.data, request.type, -1, Long.valueOf(ids[j]), -1);
                                if (bm != null || request.isCancelled()) {
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                if (request.imageView != null) {
                    displayNow = true;
                    // an album set to no picture (an empty custom cover) shows the default one
                    File custom = request.type == 1
                            ? MediaActions.getAlbumArtFile(_context, String.valueOf(request.albumId), "album_", false) : null;
                    bm = custom != null && custom.exists() && custom.length() == 0
                            ? getDefaultBitmap(_context, 1)
                            : decodeBitmap(request, request.data, request.type, request.trackId, request.albumId, request.artistId);
                }
            }
            if (request.isCancelled()) {
                return card;
            }
            // Cards built here always have loading false, so applyBitmap gives them the rounded
            // background, unlike cached or downloaded art.
            card = new MediaCard(bm, request.title, request.subtitle, request.type);
            card.selected = displayNow;
            card.loading = false;
        } catch (OutOfMemoryError ex) {
            Logger.error(ex.toString());
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
        return card;
    }

    /**
     * Returns cached tag info for a network path. It returns null when the feature is off, the
     * path is local, the cache is empty or loading throws.
     */
    public MediaInfo getNetworkInfo(String trackLocation, long fileId) {
        MediaInfo mi = null;
        if (!FeatureFlags.isNetworkCacheEnabled()) {
            // return no info
            return mi;
        }
        if (!FileUtils.isNetworkPath(trackLocation)) {
            // only network files are cached
            return mi;
        }
        if (JNetworkCacheContentProvider.getCachedCount(_context) <= 0) {
            // nothing cached
            return mi;
        }
        try {
            mi = JNetworkCacheContentProvider.loadInfo(_context, trackLocation, fileId);
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
        return mi;
    }

    /**
     * Trims the network info cache; the loader thread calls it when it goes idle after a save.
     */
    public final void clearNetworkCache() {
        if (!FeatureFlags.isNetworkCacheEnabled()) {
            return;
        }
        if (JNetworkCacheContentProvider.getCachedCount(_context) <= 0) {
            // nothing cached
            return;
        }
        try {
            JNetworkCacheContentProvider.trim(_context);
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
    }

    /**
     * Stores valid info for a network path and sets the flag that makes the loader trim later.
     * Callers pass non-null info; decodeByType calls it only after isValid. The save time is
     * logged in uptime milliseconds.
     */
    public void saveNetworkCache(String trackLocation, MediaInfo mi, long fileId) {
        if (!FeatureFlags.isNetworkCacheEnabled()) {
            return;
        }
        if (!FileUtils.isNetworkPath(trackLocation)) {
            // only network files are cached
            return;
        }
        if (!mi.isValid()) {
            // only cache valid info
            return;
        }
        if (JNetworkCacheContentProvider.getCachedCount(_context) <= 0) {
            return;
        }
        try {
            long t = SystemClock.uptimeMillis();
            JNetworkCacheContentProvider.saveInfo(_context, trackLocation, mi, fileId);
            _networkCacheWritten = true;
            t = SystemClock.uptimeMillis() - t;
            Logger.log("NETCACHE: save time: " + t + " msec");
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
    }


    /**
     * Finds album art (types 0 and 1) or artist art (3, 30, 31) without decoding media. Modes 0
     * and 2 try library art first, then the disk cache is asked, and otherwise a web search starts
     * unless the disk cache already holds an entry. A hit returns a card with selected and loading
     * set, and a started search returns a hidden card. null means nothing was found, online art is
     * off, names are missing, there is no image view or the type is another one.
     */
    public final MediaCard resolveCachedImage(ArtworkRequest request) {
        MediaCard card = null;
        try {
            boolean enqueued = false;
            if (request.type == 0
                    || request.type == 1) {
                if (!FeatureFlags.isOnlineAlbumArtEnabled()) {
                    return null;
                }
                if (TextUtils.isEmpty(request.getArtistName())
                        || TextUtils.isEmpty(request.getAlbumName())) {
                    return null;
                }
                if (request.imageView == null) {
                    return null;
                }
                if (request.mode == 0
                        || request.mode == 2) {
                    // art stored in the media library
                    Bitmap bitmap = AlbumArtLoader.loadCachedArt(_context,
                            -1, request.albumId, -1, null, _size, _size,
                            false, false);
                    if (bitmap != null) {
                        card = new MediaCard(bitmap, request.title, request.subtitle, request.type);
                        card.selected = true;
                        card.loading = true;
                        return card;
                    }
                }
                // if it exists on disk: load it from disk cache
                initDiskCache(_context);
                if (_diskCache != null) {
                    Bitmap bitmap = loadFromDiskCache(
                            _context, request.data, request.albumId, request.artistId, _size, _size);
                    if (bitmap != null) {
                        card = new MediaCard(bitmap, request.title, request.subtitle, request.type);
                        card.selected = true;
                        card.loading = true;
                        return card;
                    }
                }
                // an earlier lookup without result is remembered by the disk cache
                if (_diskCache != null) {
                    boolean skip = _diskCache.contains(
                            request.data, request.albumId, request.artistId);
                    if (skip) {
                        return null;
                    }
                }

                // otherwise: search the web for it
                initRequestQueue(_context);
                // initRequestQueue must run first because _queue is created lazily.
                JsonObjectRequest albumRequest = buildAlbumRequest(request);
                if (albumRequest != null) {
                    request.setSearchRequest(albumRequest);
                    _queue.add(albumRequest);
                    enqueued = true;
                }

            } else if (request.type == 3
                    || request.type == 30
                    || request.type == 31) {
                if (!FeatureFlags.isOnlineArtistArtEnabled()) {
                    return null;
                }
                if (TextUtils.isEmpty(request.getArtistName())) {
                    return null;
                }
                if (request.imageView == null) {
                    return null;
                }
                if (request.mode == 0
                        || request.mode == 2) {
                    // art stored in the media library
                    Bitmap bitmap = null;
                    // Artist rows look up library art by artist id; types 30 and 31 use the
                    // request's path.
                    if (request.type == 3) {
                        bitmap = AlbumArtLoader.loadCachedArt(_context, -1, -1,
                                request.artistId, null, _size, _size,
                                false, false);
                    } else {
                        bitmap = AlbumArtLoader.loadCachedArtByPath(_context,
                                request.data, _size, _size, false, false);
                    }
                    if (bitmap != null) {
                        card = new MediaCard(bitmap, request.title, request.subtitle, request.type);
                        card.selected = true;
                        card.loading = true;
                        return card;
                    }
                }
                // if it exists on disk: load it from disk cache
                initDiskCache(_context);
                if (_diskCache != null) {
                    Bitmap bitmap = loadFromDiskCache(
                            _context, request.data, request.albumId, request.artistId, _size, _size);
                    if (bitmap != null) {
                        card = new MediaCard(bitmap, request.title, request.subtitle, request.type);
                        card.selected = true;
                        card.loading = true;
                        return card;
                    }
                }
                // an earlier lookup without result is remembered by the disk cache
                if (_diskCache != null) {
                    boolean skip = _diskCache.contains(
                            request.data, request.albumId, request.artistId);
                    if (skip) {
                        return null;
                    }
                }

                // otherwise: search the web for it
                initRequestQueue(_context);
                JsonObjectRequest artistRequest = buildArtistRequest(request);
                if (artistRequest != null) {
                    request.setSearchRequest(artistRequest);
                    _queue.add(artistRequest);
                    enqueued = true;
                }
            }

            // a web lookup was started: return a hidden card without bitmap
            if (card == null && enqueued) {
                // A hidden card with no bitmap or text. The loader thread skips it with continue,
                // so it is not cached, and the search listeners finish the request.
                card = new MediaCard(null, null, null, request.type);
                card.hide();
            }
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
        return card;
    }

    /**
     * Resets the request and enqueues it again; outside mode 0 it then only shows the text.
     *
     * @param request ArtworkRequest
     */
    public final void requeueWithFallback(ArtworkRequest request) {
        // Mode 0 requests are retried with decoding only (mode 3). Any other mode becomes 10, so
        // the loader builds a text-only card.
        if (request.mode == 0) {
            request.reset();
            request.mode = 3;
            enqueueRequest(this, request);
        } else {
            request.reset();
            request.mode = 10;
            enqueueRequest(this, request);
        }
    }

    /**
     * Interrupts the loader thread, which then exits for good, and stops the Volley queue's
     * dispatchers. Requests still waiting in _pendingQueue stay there.
     */
    public void cancelLoading() {
        synchronized (_loaderThread) {
            _loaderThread.interrupt();
        }
        synchronized (this) {
            if (_queue != null) {
                _queue.stop();
            }
        }
    }

    /**
     * Context and activity are set only once, so later calls can change only the size. Example: 0
     * becomes 250.
     */
    public void configure(Context context, Activity activity, int imageSize) {
        if (_context == null) {
            _context = context;
        }
        if (_activity == null) {
            _activity = activity;
        }
        if (imageSize <= 0) {
            imageSize = 250;
        }
        if (_size != imageSize) {
            _size = imageSize;
        }
    }

    /**
     * Network thread count for new Volley queues; 0 keeps Volley's default pool size.
     */
    public int _parallel = 0;

    /**
     * Creates the Volley queue once, under this loader's monitor. The response cache lives in
     * image_request_cache and is limited to 10485760 bytes, 10 MiB.
     */
    public final void initRequestQueue(Context c) {
        final Context context = c;
        synchronized(this) {
            if (_queue == null) {
                // In compact mode the plain files in the cache's volley folder are deleted first;
                // subfolders stay, and the new queue uses a different folder.
                if (FeatureFlags.isCompactMode()) {
                    final File diskCache = new File(context.getCacheDir(), "volley");
                    int initial = 0;
                    if (diskCache.exists()) {
                        initial = diskCache.list().length;
                        Logger.log("CACHE: num disk cache files: " + initial);
                    }
                    final File[] files = diskCache.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (!f.isDirectory()) {
                                f.delete();
                            }
                        }
                    }
                }
                DiskBasedCache cache = new DiskBasedCache(
                        new File(context.getCacheDir(), "image_request_cache"),
                        10485760);
                _queue = startQueue(cache);
            }
        }
    }

    /** A started queue on cache; Volley fixes the number of network threads when the queue is built. */
    private RequestQueue startQueue(com.android.volley.Cache cache) {
        RequestQueue queue = _parallel > 0
                ? new RequestQueue(cache, new BasicNetwork(new HurlStack()), _parallel)
                : new RequestQueue(cache, new BasicNetwork(new HurlStack()));
        queue.start();
        return queue;
    }

    /**
     * Requests whose view is detached are dropped. removeForView is called for the request before
     * it is added, and the thread starts on the first call only, since its state is NEW just once.
     */
    public final void addToQueue(final ArtworkRequest request) {
        if (!request.isAttached()) {
            return;
        }
        _pendingQueue.removeForView(request);
        // enqueue and start thread if necessary
        synchronized (_pendingQueue) {
            _pendingQueue.add(request);
        }
        if (_loaderThread.getState() == Thread.State.NEW) {
            _loaderThread.start();
        }
    }

    public void setRequestParallelism(int parallel) {
        // Example: 4 gives 6, and 3 gives 4 (4.5 truncated). An existing queue is resized at once:
        // Volley fixes its threads when built, so new requests go to a queue of the new size and
        // the old one stops once the requests it holds are done.
        int old = _parallel;
        _parallel = (int)((double)parallel * 1.5);

        synchronized (this) {
            if (_queue != null && _parallel > 0 && _parallel != old) {
                final RequestQueue running = _queue;
                _queue = startQueue(running.getCache());
                // The listener checks again after each finished request, so the old queue stops
                // once its last request is done; the direct call below stops it at once if it is
                // already empty.
                running.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
                    @Override
                    public void onRequestFinished(Request<Object> request) {
                        stopWhenIdle(running);
                    }
                });
                stopWhenIdle(running);
            }
        }
    }

    /** Stops a queue that holds no requests (its filter only looks, it cancels none). */
    public static void stopWhenIdle(RequestQueue queue) {
        final boolean[] busy = {false};
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                busy[0] = true;
                return false;
            }
        });
        if (!busy[0]) {
            queue.stop();
        }
    }

    /**
     * Runs on the UI thread, from postResult or from Volley's delivery. A card's bitmap, or the
     * placeholder when it has none, replaces the view's image only if replaceImage is set or the
     * view is empty, and the fade-in plays unless displayNow. Captions are copied only to views
     * still on the request. A null card only sets the placeholder.
     */
    public final void displayResult(Context context, final MediaCard card, final ArtworkRequest request, boolean displayNow) {
        Animation fadeInAnim = null;
        try {
            fadeInAnim = AnimationUtils.loadAnimation(_context, R.anim.fade_in_short);
            // The animation is loaded before this check; a request cancelled while waiting for the
            // UI thread changes nothing.
            if (request.isCancelled()) {
                Logger.log("CACHE: ImageLoader: request cancelled 3: " + request.data);
                return;
            }
            if (card != null) {
                if (request.imageView != null) {
                    // set new bitmap on view
                    BitmapDrawable currentDrawable = (BitmapDrawable)request.imageView.getDrawable();

                    Bitmap bitmap = card.toBitmap();
                    if (bitmap == null) {
                        // no image in the card: use the default one
                        bitmap = getDefaultBitmap(_context, request.type);
                    }

                    if (request.replaceImage || currentDrawable == null) {
                        applyBitmap(_context, request, bitmap, card.loading);
                        if (!displayNow) {
                            request.imageView.startAnimation(fadeInAnim);
                        }
                    } else {
                        Logger.log("CACHE: ImageLoader: already has bitmap");
                    }
                }
                if (request.titleView != null && request.title != null) {
                    // The card's text is shown, while request.title is only tested for null; cards
                    // built here copy the request's captions, so the two match.
                    request.titleView.setText(card.title);
                }
                if (request.subtitleView != null && request.subtitle != null) {
                    request.subtitleView.setText(card.subtitle);
                }
            } else {
                // set view to a default view depending on content type
                setDefaultImage(context, request.type, request.imageView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels running animations before swapping in the placeholder, so a fade-in started for an
     * earlier image does not play on it.
     */
    public static void setDefaultImage(Context context, int type, ImageView imageView) {
        if (imageView.getAnimation() != null) {
            imageView.getAnimation().cancel();
        }
        imageView.clearAnimation();
        imageView.animate().cancel();
        imageView.setImageBitmap(getDefaultBitmap(context, type));
    }

    /**
     * Hands the result to the activity's UI thread; without an activity the result is dropped. It
     * synchronizes on the thread object, the monitor that cancelLoading and ArtistRetryRunnable
     * also take.
     */
    public final void postResult(final Context context, final MediaCard card, final ArtworkRequest request, final boolean displayNow) {
        synchronized (_loaderThread) {
            if (null != _activity) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            displayResult(context, card, request, displayNow);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Creates the shared disk cache once, under the memory cache's monitor so that concurrent
     * callers cannot build two. In compact mode the limit is one fifth of the normal one.
     */
    public static void initDiskCache(Context context) {
        synchronized (ImageLoader.getMemoryCache()) {
            if (_diskCache == null) {
                long size = 52428800L;
                if (FeatureFlags.isCompactMode()) {
                    // use a smaller disk cache
                    size = 10485760L;
                }
                File cacheDir = getAlbumArtCacheDir(context);
                _diskCache = new DiskArtCache(cacheDir, size);
            }
        }
    }

    public static void ensureDiskCache(Context context) {
        initDiskCache(context);
    }

    public static ArtworkMemoryCache getMemoryCache() {
        return _cache;
    }

    public static DiskArtCache getDiskCache() {
        return _diskCache;
    }

    /**
     * Static accessors that let the listener and callback classes reach instance state and
     * methods; each one forwards the call or returns the field with no further logic.
     */
    public static PendingRequests getPendingQueue(ImageLoader ldr) {
        return ldr._pendingQueue;
    }

    public static void enqueueRequest(ImageLoader ldr, ArtworkRequest request) {
        ldr.addToQueue(request);
    }

    public static void requeueRequest(ImageLoader ldr, ArtworkRequest request) {
        ldr.requeueWithFallback(request);
    }

    public static Context getContext(ImageLoader ldr) {
        return ldr._context;
    }

    public static int getImageSize(ImageLoader ldr) {
        return ldr._size;
    }

    public static boolean isNetworkCacheWritten(ImageLoader ldr) {
        return ldr._networkCacheWritten;
    }

    public static boolean setNetworkCacheWritten(ImageLoader ldr, boolean state) {
        return ldr._networkCacheWritten = state;
    }

    public static void triggerNetworkCacheClear(ImageLoader ldr) {
        ldr.clearNetworkCache();
    }

    public static boolean checkStale(ImageLoader ldr, int type, String key, MediaCard c) {
        return ldr.isInvalidCachedEntry(type, key, c);
    }

    public static MediaCard resolveImage(ImageLoader ldr, ArtworkRequest request) {
        return ldr.resolveCachedImage(request);
    }

    public static MediaCard decodeRequest(ImageLoader ldr, ArtworkRequest request, String encoding) {
        return ldr.decodeByType(request, encoding);
    }

    public static void postResult(ImageLoader ldr, Context context, MediaCard card, ArtworkRequest request, boolean displayNow) {
        ldr.postResult(context, card, request, displayNow);
    }

    public static RequestQueue getRequestQueue(ImageLoader ldr) {
        return ldr._queue;
    }

    public static LoaderThread getLoaderThread(ImageLoader ldr) {
        return ldr._loaderThread;
    }

    public static void dispatchArtistResponse(ImageLoader ldr, ArtworkRequest request, JSONObject response, LoadCallback callback) {
        ldr.handleArtistResponse(request, response, callback);
    }

    public static JsonObjectRequest createArtistRequest(ImageLoader ldr, ArtworkRequest request) {
        return ldr.buildArtistRequest(request);
    }

    public static void dispatchAlbumResponse(ImageLoader ldr, ArtworkRequest request, JSONObject response, LoadCallback callback) {
        ldr.handleAlbumResponse(request, response, callback);
    }

    public static JsonObjectRequest createAlbumRequest(ImageLoader ldr, ArtworkRequest request) {
        return ldr.buildAlbumRequest(request);
    }

    public static String getEncoding() {
        return _encoding;
    }

    public static void setEncoding(String encoding) {
        synchronized (ImageLoader.getMemoryCache()) {
            _encoding.equalsIgnoreCase(encoding);
            _encoding = encoding;
        }
    }

    public static void clearMemoryCache() {
        synchronized (ImageLoader.getMemoryCache()) {
            ImageLoader.getMemoryCache().clear();
        }
    }

    /**
     * Clears the memory cards of one request type; -1 clears them all.
     */
    public static void clearMemoryCache(int type) {
        synchronized (ImageLoader.getMemoryCache()) {
            ImageLoader.getMemoryCache().clearType(type);
        }
    }

    /**
     * Calls invalidate rather than remove, the same call processRequest uses for text-only cards.
     */
    public static void evictFromMemory(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        synchronized (ImageLoader.getMemoryCache()) {
            ImageLoader.getMemoryCache().invalidate(key);
        }
    }

    public static int getMemoryEntryCount(int size) {
        synchronized (ImageLoader.getMemoryCache()) {
            return ImageLoader.getMemoryCache().getTypeCount(size);
        }
    }

    /**
     * The flag is the card's loading state. When it is true, artist types, and album types in
     * compact mode, get the circle background and clear the row background, while other types keep
     * their current background. When it is false, the view gets the rounded album-art background.
     */
    public static void applyBitmap(Context context, ArtworkRequest request, Bitmap bm, boolean selected) {
        try {
            if (request.imageView.getAnimation() != null) {
                request.imageView.getAnimation().cancel();
            }
            request.imageView.clearAnimation();
            request.imageView.animate().cancel();
            request.imageView.setImageBitmap(bm);
            if (selected) {
                if (request.type == 3
                        || request.type == 30
                        || request.type == 31) {
                    request.imageView.setBackgroundResource(R.drawable.shape_circle);
                    if (request.backgroundView != null) {
                        request.backgroundView.setBackgroundResource(0);
                    }
                } else if ((request.type == 1
                        || request.type == 0)
                        && FeatureFlags.isCompactMode()) {
                    request.imageView.setBackgroundResource(R.drawable.shape_circle);
                    if (request.backgroundView != null) {
                        request.backgroundView.setBackgroundResource(0);
                    }
                }
            } else {
                request.imageView.setBackgroundResource(R.drawable.shape_round_rect_albumart_background);
            }
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
    }

    /**
     * Called by processRequest when the loader must work. card is the unusable cached card or
     * null, and showText marks a text-only card.
     */
    public interface ViewUpdateCallback {
        void onImageReady(ArtworkRequest request, MediaCard card, boolean showText);
    }

    /**
     * Outcomes of a search reply that started no download. onQuotaError covers a reply without
     * data, and its flag is true for the retryable code 4. onNoResult covers data without a usable
     * picture.
     */
    public interface LoadCallback {
        public void onQuotaError(boolean addedToQueue);
        public void onNoResult();
    }

}
