package unnamed;

/**
 * A file or folder on a server. The open SMB1/SMB2/WebDAV files answer the reading calls, the
 * listing entries (NetworkItem) the name, path and folder calls; the rest answer as a closed,
 * unnamed file.
 */
public abstract class RemoteFile {

    public void close() {
    }

    public void closeAll() {
    }

    public void doAction(int param) {
    }

    public boolean isOpen() {
        return false;
    }

    public long length() {
        return 0;
    }

    /** Bytes read, 0 at the end of the file, -1 on error. */
    public int read(byte[] buffer, int length) {
        return -1;
    }

    /** whence 0 from the start, 1 from the current position, 2 from the end. */
    public boolean seek(long offset, int whence) {
        return false;
    }

    public long tell() {
        return 0;
    }

    public String getName() {
        return null;
    }

    public String getPath() {
        return null;
    }

    /** The folder shown to the user for a WebDAV entry (its display path). */
    public String getRoot() {
        return null;
    }

    public boolean isDirectory() {
        return false;
    }

    /** Last change, in seconds. */
    public long getModifiedTime() {
        return 0;
    }
}
