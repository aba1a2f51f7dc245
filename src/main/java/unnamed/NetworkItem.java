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
}
