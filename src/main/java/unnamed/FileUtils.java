package unnamed;

import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

/**
 * Path and URL string helpers. Network paths are URLs whose scheme names the protocol: smb://,
 * http(s):// or dav(s):// for WebDAV, or a cloud drive (dbx://, box://, gd://, ms://, pc://, reached
 * through the WebDAV code after an OAuth sign-in), and UNC paths (\\host\share). content: and
 * file: URIs and plain paths are local.
 */
public class FileUtils {

    public enum UrlType {
        URLTYPE_NONE, URLTYPE_SMB, URLTYPE_HTTP, URLTYPE_HTTPS,
        URLTYPE_DBX, URLTYPE_MS, URLTYPE_BOX, URLTYPE_GD, URLTYPE_PC
    }

    /** The lower-case scheme of a URL ("smb://...", "content:..."), or null for a plain path. */
    private static String getScheme(String path) {
        int i = path == null ? -1 : path.indexOf(':');
        if (i < 2) return null;
        String scheme = path.substring(0, i).toLowerCase(Locale.US);
        return scheme.matches("[a-z][a-z0-9+.-]*") ? scheme : null;
    }

    /** A protocol as given ("smb", "smb://") or a URL's protocol. */
    private static UrlType getProtocolType(String protocol) {
        return getUrlType(protocol != null && protocol.indexOf(':') < 0 ? protocol + ":" : protocol);
    }

    /** The kind of server a URL (or a protocol such as "gd://") points to. */
    public static UrlType getUrlType(String path) {
        String scheme = getScheme(path);
        if (scheme == null) return UrlType.URLTYPE_NONE;
        switch (scheme) {
            case "smb": return UrlType.URLTYPE_SMB;
            case "http": case "dav": case "webdav": return UrlType.URLTYPE_HTTP;
            case "https": case "davs": case "webdavs": return UrlType.URLTYPE_HTTPS;
            case "dbx": return UrlType.URLTYPE_DBX;
            case "ms": return UrlType.URLTYPE_MS;
            case "box": return UrlType.URLTYPE_BOX;
            case "gd": return UrlType.URLTYPE_GD;
            case "pc": return UrlType.URLTYPE_PC;
            default: return UrlType.URLTYPE_NONE;
        }
    }

    public static boolean isUncPath(String path) {
        return path != null && (path.startsWith("\\\\") || (path.startsWith("//") && !path.startsWith("///")));
    }

    public static boolean isNetworkPath(String path) {
        return getUrlType(path) != UrlType.URLTYPE_NONE || isUncPath(path);
    }

    /** A string with a scheme (content:, http:, smb: ...) rather than a file path. */
    public static boolean isUriString(String s) {
        return getScheme(s) != null;
    }

    public static boolean isSmbProtocol(String protocol) {
        return getProtocolType(protocol) == UrlType.URLTYPE_SMB;
    }

    /** Protocols served by the WebDAV code: http(s), dav(s) and the cloud drives. */
    public static boolean isDavProtocol(String protocol) {
        UrlType type = getProtocolType(protocol);
        return type != UrlType.URLTYPE_NONE && type != UrlType.URLTYPE_SMB;
    }

    public static boolean isDavPath(String path) {
        return isDavProtocol(getScheme(path));
    }

    /** Protocols java.net.URL can parse. */
    public static boolean isSupportedProtocol(String protocol) {
        UrlType type = getProtocolType(protocol);
        return type == UrlType.URLTYPE_SMB || type == UrlType.URLTYPE_HTTP || type == UrlType.URLTYPE_HTTPS;
    }

    /** Cloud drives: opened only after an OAuth sign-in, and their paths hold ids, not names. */
    public static boolean needsAuthorization(String path) {
        switch (getUrlType(path)) {
            case URLTYPE_DBX: case URLTYPE_MS: case URLTYPE_BOX: case URLTYPE_GD: case URLTYPE_PC:
                return true;
            default:
                return false;
        }
    }

    /** A server itself ("smb://host" or "smb://host/"), with no share or folder. */
    public static boolean isRootPath(String path) {
        String p = normalizePath(path);
        if (p == null) return false;
        int i = p.indexOf("//");
        return p.indexOf('/', i >= 0 ? i + 2 : 0) < 0;
    }

    /** MediaStore's "<unknown>" placeholder or nothing at all. */
    public static boolean isUnknownPath(String path) {
        return TextUtils.isEmpty(path) || MediaStore.UNKNOWN_STRING.equals(path);
    }

    /** A cover picture lies next to the track (cover, folder or albumart .jpg/.png). */
    public static boolean hasAlbumArt(String path) {
        if (path == null || isNetworkPath(path) || isUriString(path)) return false;
        File folder = new File(path).getParentFile();
        if (folder == null) return false;
        for (String name : new String[] {"cover", "folder", "albumart"}) {
            if (new File(folder, name + ".jpg").exists() || new File(folder, name + ".png").exists()) return true;
        }
        return false;
    }

    public static boolean canCopy(String path) {
        return path != null && !isUriString(path) && !isNetworkPath(path) && new File(path).exists();
    }

    /** Local files that exist, and network files when allowNetwork. */
    public static boolean isDeletable(String path, boolean allowNetwork) {
        if (TextUtils.isEmpty(path)) return false;
        if (isNetworkPath(path)) return allowNetwork;
        return !isUriString(path) && new File(path).exists();
    }

    public static String joinPath(String path, String name) {
        if (TextUtils.isEmpty(path)) return name;
        if (TextUtils.isEmpty(name)) return path;
        String head = trimSeparator(path, "/");
        String tail = name.startsWith("/") ? name.substring(1) : name;
        return head.endsWith("/") ? head + tail : head + "/" + tail;
    }

    public static String appendSeparator(String path, String separator) {
        return path.endsWith(separator) ? path : path + separator;
    }

    /** Removes trailing separators; a path that is only separators keeps one. */
    public static String trimSeparator(String path, String separator) {
        while (path.length() > separator.length() && path.endsWith(separator)) {
            path = path.substring(0, path.length() - separator.length());
        }
        return path;
    }

    public static String getParentPath(String path) {
        String p = trimSeparator(path, "/");
        int i = p.lastIndexOf('/');
        return i > 0 ? p.substring(0, i) : (i == 0 ? "/" : "");
    }

    /** The last segment of a path or URL, URL-decoded when decode is set. */
    public static String getFileName(String path, boolean decode) {
        if (path == null) return null;
        String p = trimSeparator(path.replace('\\', '/'), "/");
        String name = p.substring(p.lastIndexOf('/') + 1);
        return decode ? Uri.decode(name) : name;
    }

    /** The name without its extension. */
    public static String getBaseName(String name) {
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        return dot > 0 && dot > name.lastIndexOf('/') ? name.substring(0, dot) : name;
    }

    /** The lower-case extension without the dot, or null. */
    public static String getExtension(String path) {
        String name = getFileName(path, false);
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase(Locale.US) : null;
    }

    /** Forward slashes, no doubled ones (the scheme's "//" kept) and no trailing one. */
    public static String normalizePath(String path) {
        if (path == null) return null;
        String p = path.replace('\\', '/');
        int start = p.indexOf("://");
        start = start >= 0 ? start + 3 : (p.startsWith("//") ? 2 : 0);
        String rest = p.substring(start);
        while (rest.contains("//")) rest = rest.replace("//", "/");
        return trimSeparator(p.substring(0, start) + rest, "/");
    }

    /** A host name without slashes, user part or port: "\\NAS:445" gives "NAS". */
    public static String normalizeHost(String host) {
        if (host == null) return null;
        String h = host.trim().replace('\\', '/');
        while (h.startsWith("/")) h = h.substring(1);
        int slash = h.indexOf('/');
        if (slash >= 0) h = h.substring(0, slash);
        int at = h.lastIndexOf('@');
        if (at >= 0) h = h.substring(at + 1);
        int colon = h.indexOf(':');
        return colon >= 0 ? h.substring(0, colon) : h;
    }

    /** The port of "host:port", or "". */
    public static String getPort(String host) {
        int colon = host == null ? -1 : host.lastIndexOf(':');
        String port = colon >= 0 ? host.substring(colon + 1) : "";
        return port.matches("[0-9]+") ? port : "";
    }

    /** A file-name-safe cache key for a path: its file name and a hash of the whole path. */
    public static String toCacheName(String path, boolean ignoreCase) {
        String key = normalizePath(ignoreCase ? path.toLowerCase(Locale.US) : path);
        String name = getFileName(key, false).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) name = name.substring(0, 64);
        return "path_" + name + "_" + Integer.toHexString(key.hashCode());
    }

    /** A URL as shown to the user: %-escapes decoded. */
    public static String toDisplayPath(String path) {
        return Uri.decode(path);
    }
}
