package unnamed;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * One track or file handed to playback, queue and playlist calls. A library track carries its
 * MediaStore id (ids of 0 or below mean none); other items are known by their path, which may be
 * a local file, a content URI or a network URL (smb://, http://, ...).
 */
public class MediaItem {
    private long id = -1;
    private String path;
    private String name;
    private long albumId = -1;
    private long size;
    private boolean folder;

    public MediaItem(long id) {
        this.id = id;
    }

    public MediaItem(long id, String path, String name) {
        this.id = id;
        this.path = path;
        this.name = name;
    }

    public MediaItem(long id, String path, String name, long albumId) {
        this(id, path, name);
        this.albumId = albumId;
    }

    public MediaItem(String path, String name) {
        this(-1, path, name);
    }

    public MediaItem(BrowserEntry entry) {
        this(entry.getId(), entry.getPath(), entry.getName(), entry.getAlbumId());
        this.folder = entry.isFolder();
        if (!folder) this.size = entry.getSize();
    }

    /** A file or folder on a server, known by its URL. */
    public MediaItem(RemoteFile file) {
        this(file.getPath(), file.getName());
        this.folder = file.isDirectory();
        if (!folder) this.size = file.length();
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    /** The name, or the last segment of the path when there is none. */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(name) || path == null) return name;
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** Seconds, like MediaStore's date_modified; 0 for items that are not local files. */
    public long getDateModified() {
        if (path == null || isRemote()) return 0;
        return new File(path).lastModified() / 1000;
    }

    public long getSourceSize() {
        return size;
    }

    public boolean hasMediaId() {
        return id > 0;
    }

    public boolean isLocalFile() {
        return path != null ? !isRemote() && !path.startsWith("content:") : hasMediaId();
    }

    public boolean isRemote() {
        return path != null && FileUtils.isNetworkPath(path);
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isValid() {
        return hasMediaId() || !TextUtils.isEmpty(path);
    }

    public boolean isSameItem(MediaItem other) {
        if (other == null) return false;
        if (hasMediaId() || other.hasMediaId()) return id == other.id;
        return path != null && path.equals(other.path);
    }

    public static long[] toIdArray(ArrayList<MediaItem> items) {
        long[] ids = new long[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = items.get(i).id;
        }
        return ids;
    }

    public static int indexOf(ArrayList<MediaItem> items, MediaItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) return i;
        }
        return -1;
    }

    public static boolean isRemoteAt(ArrayList<MediaItem> items, int index) {
        return index >= 0 && index < items.size() && items.get(index).isRemote();
    }

    /** Orders items by display name (mode 0) or by date modified (mode 6); order != 0 is descending. */
    public static class SortComparator implements Comparator<MediaItem> {
        private final int mode;
        private final int order;

        public SortComparator(int mode, int order) {
            this.mode = mode;
            this.order = order;
        }

        @Override
        public int compare(MediaItem a, MediaItem b) {
            int r;
            if (mode == 6) {
                r = Long.compare(a.getDateModified(), b.getDateModified());
            } else {
                String na = a.getDisplayName() == null ? "" : a.getDisplayName();
                String nb = b.getDisplayName() == null ? "" : b.getDisplayName();
                r = na.compareToIgnoreCase(nb);
            }
            return order == 0 ? r : -r;
        }
    }
}
