/*
 * Listing starts with list_folder on the API form of the path, then keeps calling
 * list_folder/continue with each page's cursor until has_more is false, turning folder and file
 * entries into JDavFile objects. findFile asks get_metadata first and only for a file hands the
 * download endpoint, token and JSON argument to contentFile. Both methods read the token from
 * JAuthManager by serverAddress on every call and give up with null when there is none.
 */
package unnamed;

import android.content.Context;

import com.selneria.jetaudio.networkBrowser.JAuthManager;
import com.selneria.jetaudio.networkBrowser.JDavFile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists and reads Dropbox folders over the Dropbox API v2 (files/list_folder, get_metadata and
 * download with a range) with the account's token. Paths are Dropbox paths ("/Albums/one.mp3").
 */
public class DropboxBrowser extends CloudStorageBrowser {

    public DropboxBrowser(String host, String protocol, String user, String password) {
        super(host, protocol, user, password);
    }

    /** A JSON argument, non-ASCII characters escaped as the API's headers need. */
    private static String arg(String path) {
        StringBuilder sb = new StringBuilder();
        // JSONObject.quote adds the quotes and JSON escapes, then any char at 0x80 or above
        // becomes a backslash, u and four hex digits, so 0xE9 turns into 00e9 after the u, keeping
        // the whole argument ASCII.
        for (char c : JSONObject.quote(path).toCharArray())
            sb.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return "{\"path\":" + sb + "}";
    }

    /** The path as the API takes it: "" for the root. */
    private static String apiPath(String path) {
        // Null and "/" both mean the root, which the API names as an empty string.
        return path == null || path.equals("/") ? "" : FileUtils.trimSeparator(path, "/");
    }

    @Override
    public JDavFile[] listFiles(Context context, String path) {
        String accessToken = JAuthManager.getAccessToken(serverAddress);
        // With no stored token no request is sent, and the caller gets the same null as for an
        // empty or failed listing.
        if (accessToken == null)
            return null;
        ArrayList<JDavFile> files = new ArrayList<>();
        JSONObject result = request("https://api.dropboxapi.com/2/files/list_folder", accessToken, arg(apiPath(path)));
        // A null reply from request ends the loop, and the method then returns null, dropping any
        // pages already gathered.
        while (result != null) {
            JSONArray entries = result.optJSONArray("entries");
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject e = entries.optJSONObject(i);
                boolean dir = "folder".equals(e.optString(".tag"));
                // Only the folder and file tags are kept; entries with any other tag are skipped.
                if (dir || "file".equals(e.optString(".tag")))
                    files.add(new JDavFile(e.optString("path_display"), e.optString("id"), e.optString("name"), 0, dir,
                            e.optLong("size"), seconds(e.optString("server_modified"), "yyyy-MM-dd'T'HH:mm:ss'Z'")));
            }
            // An empty folder gives null rather than an empty array.
            if (!result.optBoolean("has_more"))
                return files.isEmpty() ? null : files.toArray(new JDavFile[files.size()]);
            // Each later page is asked for with the cursor of the page just read, quoted as a JSON
            // string.
            result = request("https://api.dropboxapi.com/2/files/list_folder/continue", accessToken,
                    "{\"cursor\":" + JSONObject.quote(result.optString("cursor")) + "}");
        }
        return null;
    }

    @Override
    public JDavFile findFile(String path) {
        String accessToken = JAuthManager.getAccessToken(serverAddress);
        JSONObject meta = accessToken == null ? null
                : request("https://api.dropboxapi.com/2/files/get_metadata", accessToken, arg(apiPath(path)));
        // A missing token, a failed request and a folder all end here with null, so only files are
        // returned.
        if (meta == null || !"file".equals(meta.optString(".tag")))
            return null;
        // The id, name, size and modified seconds come from the metadata; the download takes its
        // path argument under the Dropbox-API-Arg header name.
        return contentFile(path, meta.optString("id"), meta.optString("name"), meta.optLong("size"),
                seconds(meta.optString("server_modified"), "yyyy-MM-dd'T'HH:mm:ss'Z'"),
                "https://content.dropboxapi.com/2/files/download", accessToken, "Dropbox-API-Arg", arg(apiPath(path)));
    }
}
