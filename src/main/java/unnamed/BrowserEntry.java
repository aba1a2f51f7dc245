package unnamed;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

/**
 * One row of the folder browser: a folder (with its song count and total duration) or a file.
 * Files known to the library carry their MediaStore details, which the lister fills in;
 * ids below 0 mean none. A folder's id is its song count (-1 for ".."): folders with one
 * are listed media folders (selectable, with their counts and art).
 */
public class BrowserEntry {
    private final String name;
    private final String path;
    private final boolean folder;
    private boolean checked;

    public long id = -1;
    public long albumId = -1;
    public long artistId = -1;
    public String title;
    public String artist;
    public String album;
    public String composer;
    public long duration;
    /** Bytes of a file. */
    public long size;
    public long dateAdded;
    /** Zero-based position among the listed files (rows show it one-based). */
    public int trackNumber;

    /** For a folder, artist is the text shown under its name (its song count). */
    public BrowserEntry(String name, String artist, String path, boolean isFolder) {
        this.name = name;
        this.artist = artist;
        this.path = path;
        this.folder = isFolder;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return TextUtils.isEmpty(title) ? name : title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    /** The text of the row's length slot: a folder's song count text, a file's length. */
    public String getAlbumName() {
        return folder ? artist : duration > 0 ? SizeFormatter.formatDuration(duration, false) : "";
    }

    public String getComposer() {
        return composer;
    }

    public String getPath() {
        return path;
    }

    public File getFile() {
        return new File(path);
    }

    /** "MP3", "FLAC"...; "" for folders. */
    public String getFileExt() {
        String ext = folder ? null : FileUtils.getExtension(name);
        return ext == null ? "" : ext.toUpperCase(Locale.US);
    }

    public long getId() {
        return id;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getArtistId() {
        return artistId;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setCount(int count) {
        this.id = count;
    }

    public boolean isFolder() {
        return folder;
    }

    /** A file known to the library. */
    public boolean isTrack() {
        return !folder && id >= 0;
    }

    public boolean hasArtwork() {
        return albumId > 0;
    }

    /** Everything but the parent folder row can be selected. */
    public boolean isCheckable() {
        return !"..".equals(name);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** Reads title, artist, album, composer and duration from the file itself. */
    public void loadDetails() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            composer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (ms != null) duration = Long.parseLong(ms);
        } catch (Exception ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
