package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;

/**
 * One list row's request to ImageLoader: what to show (type, key in data, library ids, online
 * search terms) and the row's views that get the picture and the two texts.
 *
 * Types: 0 track, 1 album, 2 genre, 3 artist, 4 playlist, 5/20 folder, 6/7 local file,
 * 13/14 network file. mode: 0 cached or online picture first, 1 decode the file first,
 * 2 cached or online only, 3 decode only, 10 text only.
 */
public class ArtworkRequest {
    public int type;
    public String data;
    public int mode;
    public long trackId;
    public long albumId;
    public long artistId;
    public long fileId;

    public ImageView imageView;
    public TextView titleView;
    public TextView subtitleView;
    /** The view behind the picture; its placeholder background is removed once the picture shows. */
    public View backgroundView;
    public CharSequence title;
    public CharSequence subtitle;
    /** Search terms for the online lookup. */
    public String artistName;
    public String albumName;
    /** Replace a picture the view already shows. */
    public boolean replaceImage;
    /** Tags already read for the item; null when they are to be read. */
    public Object metadata;

    private boolean cancelled;
    private Request<?> imageRequest;
    private Request<?> searchRequest;

    public ArtworkRequest(int type, String data, ImageView imageView, long trackId, long albumId, long artistId,
                          TextView titleView, String title, TextView subtitleView, String subtitle) {
        this.type = type;
        this.data = data;
        this.imageView = imageView;
        this.trackId = trackId;
        this.albumId = albumId;
        this.artistId = artistId;
        this.titleView = titleView;
        this.title = title;
        this.subtitleView = subtitleView;
        this.subtitle = subtitle;
    }

    /** With the tags already read for the item (network rows), or null. */
    public ArtworkRequest(int type, String data, ImageView imageView, long trackId, long albumId, long artistId,
                          TextView titleView, String title, TextView subtitleView, String subtitle, Object metadata) {
        this(type, data, imageView, trackId, albumId, artistId, titleView, title, subtitleView, subtitle);
        this.metadata = metadata;
    }

    public ArtworkRequest(int type, String data, ImageView imageView, long trackId, long albumId, long artistId) {
        this(type, data, imageView, trackId, albumId, artistId, null, null, null, null);
    }

    /** Text only. */
    public ArtworkRequest(int type, String data, TextView titleView, String title, TextView subtitleView,
                          String subtitle) {
        this(type, data, null, -1, -1, -1, titleView, title, subtitleView, subtitle);
    }

    public String getArtistName() {
        return artistName;
    }

    public String getAlbumName() {
        return albumName;
    }

    /** The row was rebound or closed: nothing more is shown, and pending downloads stop. */
    public void cancel() {
        cancelled = true;
        if (imageRequest != null) imageRequest.cancel();
        if (searchRequest != null) searchRequest.cancel();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Not cancelled, and a view is left to show something. */
    public boolean isAttached() {
        return !cancelled && (imageView != null || titleView != null || subtitleView != null);
    }

    /** Cancels the request and lets go of the row's views. */
    public void release() {
        cancel();
        imageView = null;
        titleView = null;
        subtitleView = null;
        backgroundView = null;
    }

    /** Forgets the finished downloads, before the request is queued again. */
    public void reset() {
        imageRequest = null;
        searchRequest = null;
    }

    /** The cache key of what is shown; the views are tagged with it. */
    public void setKey(String key) {
        data = key;
        if (imageView != null) imageView.setTag(key);
        if (titleView != null) titleView.setTag(key);
        if (subtitleView != null) subtitleView.setTag(key);
    }

    public void setImageRequest(Request<?> request) {
        imageRequest = request;
    }

    public void setSearchRequest(Request<?> request) {
        searchRequest = request;
    }
}
