package unnamed;

/**
 * A remote file read as a stream by the player and the downloader. getOpenStatus: 2 while an
 * open_async is pending, 1 open, 0 failed. read returns 0 at the end of the file and -1 on error.
 */
public abstract class NetworkStream {

    public abstract boolean open(String path);

    public abstract boolean open_async(String path);

    public abstract int getOpenStatus();

    public abstract boolean isOpen();

    public abstract void close();

    public abstract long length();

    /** whence 0 from the start, 1 from the current position, 2 from the end. */
    public abstract boolean seek(long offset, int whence);

    public abstract long tell();

    public abstract void doAction(int duration);

    public abstract int read(byte[] buffer, int size);
}
