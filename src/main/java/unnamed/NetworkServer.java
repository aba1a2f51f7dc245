package unnamed;

import android.content.Context;

import com.selneria.jetaudio.networkBrowser.JDavFile;

import java.util.Map;

/**
 * A connection to a WebDAV or cloud server. Paths are the server's own paths ("/music/a.mp3").
 */
public abstract class NetworkServer {

    /** requestMode 0 browse, 1 open a file, 2 account check. */
    public boolean open(int requestMode) {
        return true;
    }

    public void close() {
    }

    public boolean delete(String path) {
        return false;
    }

    /** Account fields ("account_id", "name", "email"), or null. */
    public abstract Map<String, String> fetchAccountInfo(Context context, String infoPath);

    /** The entries of a folder, or null on failure. */
    public abstract JDavFile[] listFiles(Context context, String path);

    /** The file opened for reading (it closes this server with closeAll), or null. */
    public abstract JDavFile findFile(String path);
}
