package unnamed;

import android.content.Context;

import com.selneria.jetaudio.JDav;
import com.selneria.jetaudio.networkBrowser.JDavFile;

import java.util.Map;

/**
 * A WebDAV server (dav/http or davs/https) reached through JDav. Cloud drives have their own
 * browsers, so other protocols do not open.
 */
public class DavServer extends NetworkServer {
    public String name;
    private final String baseUrl;
    private final String user;
    private final String password;

    public DavServer(String host, String protocol, String user, String password) {
        FileUtils.UrlType type = FileUtils.getUrlType(protocol);
        baseUrl = type == FileUtils.UrlType.URLTYPE_HTTPS ? "https://" + host
                : (type == FileUtils.UrlType.URLTYPE_HTTP ? "http://" + host : null);
        name = protocol + host;
        this.user = user;
        this.password = password;
    }

    /** Servers with the same address and credentials share one key (the password only hashed). */
    public String getKey() {
        return user + ":" + Integer.toHexString(String.valueOf(password).hashCode()) + "@" + name;
    }

    @Override
    public boolean open(int requestMode) {
        return baseUrl != null;
    }

    @Override
    public boolean delete(String path) {
        return JDav.delete(baseUrl + path, user, password);
    }

    /** WebDAV has no account service. */
    @Override
    public Map<String, String> fetchAccountInfo(Context context, String infoPath) {
        return null;
    }

    @Override
    public JDavFile[] listFiles(Context context, String path) {
        return JDav.listFiles(baseUrl + FileUtils.appendSeparator(path, "/"), user, password);
    }

    @Override
    public JDavFile findFile(String path) {
        JDavFile file = JDav.openFile(baseUrl + path, user, password);
        if (file != null) {
            file.server = this;
        }
        return file;
    }
}
