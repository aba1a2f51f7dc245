package unnamed;

import com.selneria.jetaudio.networkBrowser.JDavFile;
import com.selneria.jetaudio.networkBrowser.JSmb1File;
import com.selneria.jetaudio.networkBrowser.JSmb2File;

/**
 * One entry of a network listing (a share, folder or file on an SMB1, SMB2 or WebDAV server),
 * with the full URL of the entry as its path.
 */
public class NetworkItem extends RemoteFile {
    public final RemoteFile file;
    public final String path;
    public final String name;
    public final boolean directory;
    public final long size;
    public final long time;
    /** The folder path shown to the user, for WebDAV entries. */
    public String displayPath;
    /** Row number in the network browser. */
    public int position;
    /** Negative for the browser's own entries (add a server, sign in to a cloud drive). */
    public int id;
    /** Saved server (a row of the server list). */
    public boolean server;
    private boolean checked;

    /** A saved server: its URL, named by its host and path. */
    public NetworkItem(TagReader server) {
        this(null, NetworkShortcuts.toUrl(server), server.getDisplayName(), true, 0, 0);
        this.server = true;
    }

    /** One of the browser's own entries: a negative id, a path that names what it opens. */
    public NetworkItem(String path, String name, int id) {
        this(null, path, name, true, 0, 0);
        this.id = id;
    }

    public NetworkItem(JSmb1File f) {
        this(f, f.path, f.fileName, f.isDirectory, f.fileSize, f.fileTime);
    }

    public NetworkItem(JSmb2File f) {
        this(f, f.path, f.fileName, f.isDirectory, f.fileSize, f.fileTime);
    }

    public NetworkItem(JDavFile f) {
        this(f, f.path, f.fileName, f.isDirectory, f.fileSize, f.fileTime);
    }

    private NetworkItem(RemoteFile file, String path, String name, boolean directory, long size, long time) {
        this.file = file;
        this.path = path;
        this.name = name;
        this.directory = directory;
        this.size = size;
        this.time = time;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getRoot() {
        return displayPath;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public long length() {
        return size;
    }

    @Override
    public long getModifiedTime() {
        return time;
    }

    public boolean isFolder() {
        return directory;
    }

    public int getId() {
        return id;
    }

    public long getSize() {
        return size;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** Only the entries of a listing can be selected. */
    public boolean isCheckable() {
        return id >= 0 && !server;
    }

    public boolean isServer() {
        return server;
    }

    /** The browser's own entries. */
    public boolean isSpecialFolder() {
        return id < 0;
    }

    /** A server itself, as a listing entry. */
    public boolean isRootFolder() {
        return directory && !server && FileUtils.isRootPath(path);
    }

    /** A share or folder of a listing: it can be played, downloaded and deleted. */
    public boolean isMediaFolder() {
        return directory && isCheckable();
    }

    public boolean isDeletable() {
        return isCheckable();
    }

    /** A file's extension, a server's kind (SMB, WEBDAV, Dropbox...), "" for a folder. */
    public String getTypeLabel() {
        if (server) {
            String scheme = new TagReader(path, false).getScheme();
            return FileUtils.needsAuthorization(path) ? TagReader.getProviderName(scheme) : scheme.toUpperCase();
        }
        if (directory) return "";
        String name = FileUtils.getFileName(path, false);
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toUpperCase() : "";
    }

    /** Tags already read for this entry; listings carry none. */
    public Object getMetadata() {
        return null;
    }
}
