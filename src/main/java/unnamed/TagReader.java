package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Splits a network path into its parts:
 * protocol://[domain;][user[:password]@]host[:port]/share/folder/file. UNC paths
 * (\\host\share\folder) and paths without a protocol ("host/share") are read the same way, with an
 * empty protocol (callers then use SMB). The domain/user/password part is kept as written, so a
 * path rebuilt from getDomain() and getHostAndPath() can be opened again.
 */
public class TagReader {
    private String scheme = "";
    private String userInfo = "";
    private String host = "";
    private String path = "";

    public TagReader() {
    }

    /** isShareName: callers pass a bare share path ("\\HOST\share"); it is read the same way. */
    public TagReader(String url, boolean isShareName) {
        String s = url == null ? "" : url.trim().replace('\\', '/');
        int i = s.indexOf("://");
        if (i > 0 && s.substring(0, i).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            scheme = s.substring(0, i).toLowerCase(Locale.US);
            s = s.substring(i + 3);
        } else if (s.startsWith("//")) {
            s = s.substring(2);
        }
        int at = s.lastIndexOf('@', s.indexOf('/') < 0 ? s.length() : s.indexOf('/'));
        if (at >= 0) {
            userInfo = s.substring(0, at);
            s = s.substring(at + 1);
        }
        setHost(s);
    }

    public TagReader(TagReader other) {
        scheme = other.scheme;
        userInfo = other.userInfo;
        host = other.host;
        path = other.path;
    }

    /** The display name of a cloud provider's scheme ("gd" gives "Google Drive"). */
    public static String getProviderName(String scheme) {
        switch (scheme) {
            case "dbx": return "Dropbox";
            case "ms": return "OneDrive";
            case "box": return "Box";
            case "gd": return "Google Drive";
            case "pc": return "pCloud";
            default: return scheme;
        }
    }

    /** "smb", "https"...; "" when the path has none. */
    public String getScheme() {
        return scheme;
    }

    /** "smb://", "https://"...; "" when the path has none. */
    public String getProtocol() {
        return scheme.isEmpty() ? "" : scheme + "://";
    }

    /** The host with its port, if any: "nas" or "nas:8080". */
    public String getHost() {
        return host;
    }

    /** Sets the host; a value with a path ("nas/share/folder") sets the path too. */
    public void setHost(String hostAndPath) {
        int slash = hostAndPath.indexOf('/');
        host = slash >= 0 ? hostAndPath.substring(0, slash) : hostAndPath;
        if (slash >= 0) setPath(hostAndPath.substring(slash));
    }

    public String getPort() {
        return FileUtils.getPort(host);
    }

    /** The part before the host, as written: "DOMAIN;user:password". */
    public String getDomain() {
        return userInfo;
    }

    public String getUser() {
        String user = userInfo;
        int colon = user.indexOf(':');
        if (colon >= 0) user = user.substring(0, colon);
        return user.substring(user.indexOf(';') + 1);
    }

    public void setUser(String user) {
        String password = getPassword();
        int colon = userInfo.indexOf(':');
        String name = colon >= 0 ? userInfo.substring(0, colon) : userInfo;
        String domain = name.substring(0, name.indexOf(';') + 1);
        userInfo = domain + user + (TextUtils.isEmpty(password) ? "" : ":" + password);
    }

    public String getPassword() {
        int colon = userInfo.indexOf(':');
        return colon >= 0 ? userInfo.substring(colon + 1) : "";
    }

    public void setPassword(String password) {
        int colon = userInfo.indexOf(':');
        userInfo = (colon >= 0 ? userInfo.substring(0, colon) : userInfo)
                + (TextUtils.isEmpty(password) ? "" : ":" + password);
    }

    /** The path after the host: "/share/folder/file", or "" for the server itself. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = TextUtils.isEmpty(path) || path.startsWith("/") ? path : "/" + path;
    }

    public String getHostAndPath() {
        return host + path;
    }

    /** The first folder of the path: the SMB share. */
    public String getShare() {
        String p = path.startsWith("/") ? path.substring(1) : path;
        int slash = p.indexOf('/');
        return slash >= 0 ? p.substring(0, slash) : p;
    }

    /** The path inside the share, without a leading slash: "folder/file". */
    public String getSharePath() {
        String p = path.startsWith("/") ? path.substring(1) : path;
        int slash = p.indexOf('/');
        return slash >= 0 ? p.substring(slash + 1) : "";
    }

    public String getFileName() {
        return FileUtils.getFileName(path, false);
    }

    /** The path as shown to the user: protocol, host and path, decoded, without user or password. */
    public String getDisplayName() {
        return FileUtils.toDisplayPath(getProtocol() + getHostAndPath());
    }

    /** With decode, %-escapes in the user part and the path are replaced by their characters. */
    public void normalize(boolean decode) {
        path = FileUtils.trimSeparator(path, "/");
        if (path.equals("/")) path = "";
        if (decode) {
            userInfo = Uri.decode(userInfo);
            path = Uri.decode(path);
        }
    }

    /** A copy used to connect: the server wants the user, password and path decoded. */
    public void setForConnection(boolean forConnection) {
        if (forConnection) normalize(true);
    }
}
