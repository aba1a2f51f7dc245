/*
 * Builds Graph drive-item URLs from paths and turns their JSON replies into JDavFile entries.
 * listFiles gathers a folder's children page by page, following nextLink until none is left;
 * findFile reads one item's metadata and, for a file, returns a content file on its content URL.
 * Both need the server address's access token and return null without one.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import com.selneria.jetaudio.networkBrowser.JAuthManager;
import com.selneria.jetaudio.networkBrowser.JDavFile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists and reads OneDrive folders over Microsoft Graph (the drive's items addressed by path:
 * children, the item and its content with a range) with the account's token.
 */
public class OneDriveBrowser extends CloudStorageBrowser {

    public OneDriveBrowser(String host, String protocol, String user, String password) {
        super(host, protocol, user, password);
    }

    /** The Graph URL of the drive item at path ("/" the root), followed by what names its part. */
    private static String item(String path, String part) {
        String p = FileUtils.trimSeparator(path == null ? "/" : path, "/");
        // A root path gives ".../root" or ".../root/children"; a path trimmed to "/music" with
        // "children" gives ".../root:/music:/children", encoding everything but slashes.
        return "https://graph.microsoft.com/v1.0/me/drive/root"
                + (p.isEmpty() || p.equals("/") ? (part.isEmpty() ? "" : "/" + part) : ":" + Uri.encode(p, "/") + (part.isEmpty() ? "" : ":/" + part));
    }

    private static long seconds(JSONObject item) {
        // A missing lastModifiedDateTime hands an empty string to the shared parser.
        return seconds(item.optString("lastModifiedDateTime"), "yyyy-MM-dd'T'HH:mm:ss");
    }

    @Override
    public JDavFile[] listFiles(Context context, String path) {
        String accessToken = JAuthManager.getAccessToken(serverAddress);
        if (accessToken == null)
            return null;
        ArrayList<JDavFile> files = new ArrayList<>();
        JSONObject result = request(item(path, "children"), accessToken, null);
        while (result != null) {
            JSONArray items = result.optJSONArray("value");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject e = items.optJSONObject(i);
                boolean dir = e.has("folder");
                // Only items with a folder or file facet are kept; each path is the listed folder
                // joined with the item name.
                if (dir || e.has("file"))
                    files.add(new JDavFile(FileUtils.joinPath(path, e.optString("name")), e.optString("id"), e.optString("name"),
                            0, dir, e.optLong("size"), seconds(e)));
            }
            String next = result.optString("@odata.nextLink");
            // A listing with no entries on any page gives null, like a failed request.
            if (next.isEmpty())
                return files.isEmpty() ? null : files.toArray(new JDavFile[files.size()]);
            result = request(next, accessToken, null);
        }
        // Reached when any page's request returns null; entries already gathered are dropped.
        return null;
    }

    @Override
    public JDavFile findFile(String path) {
        String accessToken = JAuthManager.getAccessToken(serverAddress);
        JSONObject meta = accessToken == null ? null : request(item(path, ""), accessToken, null);
        // Folders and items that cannot be fetched give null, since only an item with a file facet
        // is opened.
        if (meta == null || !meta.has("file"))
            return null;
        return contentFile(path, meta.optString("id"), meta.optString("name"), meta.optLong("size"), seconds(meta),
                item(path, "content"), accessToken, null, null);
    }
}
