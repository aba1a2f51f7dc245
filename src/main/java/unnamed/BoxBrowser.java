/*
 * Maps paths onto Box API calls. listFiles pages through a folder's items until the reported total
 * is reached, building JDavFile entries whose paths end in the item id. findFile reads one file's
 * metadata and passes its content URL to contentFile. Both methods first fetch the token for
 * serverAddress and give null without one.
 */
package unnamed;

import android.content.Context;

import com.selneria.jetaudio.networkBrowser.JAuthManager;
import com.selneria.jetaudio.networkBrowser.JDavFile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists and reads Box folders over the Box API 2.0 (folder items, file info and content with a
 * range) with the account's token. As on Google Drive, a path's last name is the folder's id
 * ("0" the root), or the file's id plus the extension of its name.
 */
public class BoxBrowser extends CloudStorageBrowser {
    /**
     * Limits each reply to the fields that the JDavFile entries read, for both folder listings and
     * file lookups.
     */
    private static final String FIELDS = "fields=type,id,name,size,modified_at";

    public BoxBrowser(String host, String protocol, String user, String password) {
        super(host, protocol, user, password);
    }

    private static long seconds(JSONObject item) {
        // modified_at carries a zone offset, which the XXX part of the pattern parses.
        return seconds(item.optString("modified_at"), "yyyy-MM-dd'T'HH:mm:ssXXX");
    }

    @Override
    public JDavFile[] listFiles(Context context, String path) {
        String accessToken = JAuthManager.getAccessToken(serverAddress);
        if (accessToken == null)
            return null;
        // Null, empty or "/" means the root folder "0". Any other path uses its last name as the
        // folder id.
        String folder = path == null || path.equals("/") || path.isEmpty() ? "0" : FileUtils.getFileName(path, false);
        ArrayList<JDavFile> files = new ArrayList<>();
        // Offset advances by the number of items actually returned. With total_count 250 and
        // pageSize 100, pages start at 0, 100 and 200, and offset 250 ends the loop.
        for (int offset = 0; ; ) {
            JSONObject result = request("https://api.box.com/2.0/folders/" + folder + "/items?" + FIELDS
                    + "&limit=" + pageSize + "&offset=" + offset, accessToken, null);
            // A failed request or a reply without entries discards everything collected so far and
            // gives null.
            JSONArray entries = result == null ? null : result.optJSONArray("entries");
            if (entries == null)
                return null;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject e = entries.optJSONObject(i);
                boolean dir = "folder".equals(e.optString("type"));
                String ext = FileUtils.getExtension(e.optString("name"));
                // Items that are neither folders nor files are skipped. A file keeps its name's
                // extension after the id, so id 123 named song.mp3 becomes path/123.mp3.
                if (dir || "file".equals(e.optString("type")))
                    files.add(new JDavFile(FileUtils.joinPath(path, e.optString("id")) + (dir || ext == null ? "" : "." + ext),
                            e.optString("id"), e.optString("name"), 0, dir, e.optLong("size"), seconds(e)));
            }
            offset += entries.length();
            // An empty page also stops the loop, even if total_count is higher. An empty folder
            // gives null, not an empty array.
            if (entries.length() == 0 || offset >= result.optInt("total_count"))
                return files.isEmpty() ? null : files.toArray(new JDavFile[files.size()]);
        }
    }

    @Override
    public JDavFile findFile(String path) {
        String accessToken = JAuthManager.getAccessToken(serverAddress);
        // The last path name without its extension is taken as the file id.
        String id = FileUtils.getBaseName(FileUtils.getFileName(path, false));
        JSONObject meta = accessToken == null ? null
                : request("https://api.box.com/2.0/files/" + id + "?" + FIELDS, accessToken, null);
        // Folders, a missing token and failed lookups all give null.
        if (meta == null || !"file".equals(meta.optString("type")))
            return null;
        // The content endpoint is read with the same token.
        return contentFile(path, id, meta.optString("name"), meta.optLong("size"), seconds(meta),
                "https://api.box.com/2.0/files/" + id + "/content", accessToken, null, null);
    }
}
