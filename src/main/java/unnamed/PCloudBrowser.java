/*
 * Each lookup fetches the token first; a missing token, a failed request or a nonzero result code
 * ends in null. Listing turns folder entries into JDavFile records, and findFile turns a file's
 * stat plus download link into a content file.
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
 * Lists and reads pCloud folders over its API (listfolder, stat, and getfilelink whose link is
 * read with a range) with the account's token, on the API host of the account's location (the
 * uid ends in "_2" for the EU one). Paths are pCloud paths ("/Albums/one.mp3").
 */
public class PCloudBrowser extends CloudStorageBrowser {
    /**
     * Date pattern for pCloud's modified field (day name, day, month, year, time, zone), handed to
     * seconds for the modification time.
     */
    private static final String TIME = "EEE, dd MMM yyyy HH:mm:ss Z";

    public PCloudBrowser(String host, String protocol, String user, String password) {
        super(host, protocol, user, password);
    }

    /**
     * An empty or null path means the root "/"; the whole path is URI-encoded into one query
     * value, slashes included. A uid such as "abc_2" selects eapi.pcloud.com, any other
     * api.pcloud.com.
     */
    private JSONObject call(String method, String path, String accessToken) {
        String p = path == null || path.isEmpty() ? "/" : path;
        JSONObject result = request("https://" + (serverAddress.endsWith("_2") ? "eapi" : "api") + ".pcloud.com/"
                + method + "?path=" + Uri.encode(p), accessToken, null);
        // A reply without a result field counts as -1, so only an explicit 0 passes.
        return result != null && result.optInt("result", -1) == 0 ? result : null;
    }

    @Override
    public JDavFile[] listFiles(Context context, String path) {
        String accessToken = JAuthManager.getAccessToken(serverAddress);
        JSONObject result = accessToken == null ? null : call("listfolder", path, accessToken);
        JSONArray contents = result == null ? null : result.optJSONObject("metadata").optJSONArray("contents");
        if (contents == null)
            return null;
        ArrayList<JDavFile> files = new ArrayList<>();
        for (int i = 0; i < contents.length(); i++) {
            JSONObject e = contents.optJSONObject(i);
            boolean dir = e.optBoolean("isfolder");
            // The entry path joins the requested folder with the entry name; folders carry their
            // folderid and files their fileid.
            files.add(new JDavFile(FileUtils.joinPath(path, e.optString("name")), e.optString(dir ? "folderid" : "fileid"),
                    e.optString("name"), 0, dir, e.optLong("size"), seconds(e.optString("modified"), TIME)));
        }
        // An empty folder yields null, as a failed call does.
        return files.isEmpty() ? null : files.toArray(new JDavFile[files.size()]);
    }

    @Override
    public JDavFile findFile(String path) {
        String accessToken = JAuthManager.getAccessToken(serverAddress);
        JSONObject stat = accessToken == null ? null : call("stat", path, accessToken);
        JSONObject meta = stat == null ? null : stat.optJSONObject("metadata");
        // Only files go on to the link request; folders and failed stats return null here.
        if (meta == null || meta.optBoolean("isfolder"))
            return null;
        JSONObject link = call("getfilelink", path, accessToken);
        JSONArray hosts = link == null ? null : link.optJSONArray("hosts");
        if (hosts == null || hosts.length() == 0)
            return null;
        return contentFile(path, meta.optString("fileid"), meta.optString("name"), meta.optLong("size"),
                seconds(meta.optString("modified"), TIME), "https://" + hosts.optString(0) + link.optString("path"),
                accessToken, null, null);
    }
}
