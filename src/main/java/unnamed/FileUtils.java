package unnamed;

import java.util.Locale;

/**
 * Path and URL string helpers. Network paths are URLs whose scheme names the protocol
 * (smb://, http(s):// for WebDAV, or a cloud prefix such as dbx:, box:, gd:, ms:, pc:);
 * content: and file: URIs and plain paths are local.
 */
public class FileUtils {

    /** The lower-case scheme of a URL ("smb", "https", "content"...), or null for a plain path. */
    public static String getScheme(String path) {
        if (path == null) return null;
        int i = path.indexOf(':');
        if (i < 2) return null;
        String scheme = path.substring(0, i).toLowerCase(Locale.US);
        return scheme.matches("[a-z][a-z0-9+.-]*") ? scheme : null;
    }

    public static boolean isRemote(String path) {
        String scheme = getScheme(path);
        return scheme != null && !scheme.equals("content") && !scheme.equals("file");
    }
}
