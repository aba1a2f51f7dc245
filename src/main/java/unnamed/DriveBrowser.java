/*
 * Browses and reads Google Drive through its v3 REST API. Account and folder lookups go through a
 * Volley queue, and the calling thread waits on a latch until a callback fires or a timeout
 * passes; file bytes are read over plain HttpURLConnection. Each item becomes a JDavFile whose
 * path ends in the Drive id, an optional tab plus resource key, and the name's extension, and
 * findFile splits such a path back into id and key. Paging state lives in loadState and
 * nextPageToken, which listFiles resets at the start of each listing.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.selneria.jetaudio.networkBrowser.JAuthManager;
import com.selneria.jetaudio.networkBrowser.JDavFile;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriveBrowser extends CloudStorageBrowser {

    /**
     * Outcome of the latest listFiles page: 1 means another page follows, 0 means the listing
     * ended, -1 means a request failed or timed out.
     */
    public int loadState = 0;
    /**
     * Token for the next page, taken from the last parsed response; an empty or null value ends
     * the paging loop.
     */
    public String nextPageToken = null;

    public DriveBrowser(final String host, final String protocol, final String user,
                        final String password) {
        super(host, protocol, user, password);
    }

    /**
     * The configured address is used only for server type 2 with a non-empty address; every other
     * case falls back to getApiHost.
     */
    public String getHost() {
        if (serverType == 2 && !TextUtils.isEmpty(serverAddress))
            return serverAddress;

        return getApiHost(serverType);
    }

    /**
     * Returns the same API host for every type; the argument is not read.
     */
    public String getApiHost(final int type) {
        return "www.googleapis.com";
    }

    /**
     * Reads the signed-in user's profile into account_id, name and email, taken from the JSON
     * fields sub, name and email. The caller blocks up to 15 seconds. On a timeout the map is
     * returned as filled so far, and on an HTTP error it comes back empty; null is returned only
     * when building or queueing the request throws.
     */
    @Override
    public Map<String, String> fetchAccountInfo(final Context context, final String infoPath) {
        try {
            RequestQueue queue = getRequestQueue(context);
            String url = "https://" + FileUtils.joinPath(getHost(),
                    TextUtils.isEmpty(infoPath) ? "v1/userinfo" : infoPath);
            final Map<String, String> info = new HashMap();
            // Has a single count, and either listener releases it, so the await below returns as
            // soon as the one response or error arrives.
            final CountDownLatch latch = new CountDownLatch(1);

            Request<JSONObject> request = new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject result) {
                    Logger.log("DBG: onResponse: " + result.toString());

                    try {
                        if (result.optString("sub") != null)
                            info.put("account_id", result.optString("sub"));
                        if (result.optString("name") != null)
                            info.put("name", result.optString("name"));
                        if (result.optString("email") != null)
                            info.put("email", result.optString("email"));
                    } catch (final Exception e) {
                        // nothing to do
                    }

                    latch.countDown();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    Logger.error("DBG: " + error.toString());

                    latch.countDown();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap();
                    // Uses the inherited authToken, whereas findFile and listFiles fetch a token
                    // from JAuthManager for serverAddress.
                    headers.put("Authorization", "Bearer " + DriveBrowser.this.authToken);

                    return headers;
                }
            };

            // Allows 10 s per attempt with one retry and a backoff multiplier of 1, so the timeout
            // does not grow on the retry.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
            queue.add(request);

            if (latch.await(15, TimeUnit.SECONDS))
                Logger.log("DBG: finished");
            else
                Logger.log("DBG: timeout");

            return info;
        } catch (final Exception e) {
            // nothing to do
        }

        return null;

    }

    /**
     * The Drive file at path opened for reading. Its id is the path's last name, less the extension
     * added for its type and any resource key after a tab; its size and times come from its metadata,
     * its bytes (alt=media) from ranged GETs with the account's token.
     */
    @Override
    public JDavFile findFile(String path) {
        try {
            // A missing token for this server ends the lookup with null before any network use.
            String accessToken = JAuthManager.getAccessToken(serverAddress);

            if (accessToken == null)
                return null;

            String id = FileUtils.getBaseName(FileUtils.getFileName(path, false)), resourceKeys = null;
            // Splits the id from its key the same way as listFiles: the header value pairs the id
            // with its key by a slash.
            int n = id.indexOf("\t");

            if (n > 0) {
                resourceKeys = id.substring(0, n) + "/" + id.substring(n + 1);
                id = id.substring(0, n);
            }

            // The id is URL-encoded into the files/{id} path. Later query parts are appended with
            // & because this URL already carries ?supportsAllDrives=true.
            String url = "https://" + FileUtils.joinPath(getHost(), "/drive/v3/files/" + URLEncoder.encode(id, "utf-8"))
                    + "?supportsAllDrives=true";
            DriveFile file = new DriveFile(url, accessToken, resourceKeys);
            // Passing -1 sends no Range header, so this GET returns only the listed metadata
            // fields as JSON.
            HttpURLConnection conn = file.connect("&fields=kind,id,name,size,mimeType,modifiedTime,resourceKey", -1);
            JDavFile meta;
            try {
                // The \A delimiter makes the Scanner return the whole body as one token. With
                // append false, parseFile keeps path itself as the entry's path.
                meta = parseFile(new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next()), path, false);
            } finally {
                // Disconnecting in finally releases the metadata connection even when reading or
                // parsing throws.
                conn.disconnect();
            }

            // parseFile also returns null for zero-size or unparsable sizes and for the
            // google-apps document, presentation, map, photo and video types, so none of these can
            // be opened here.
            if (meta == null || meta.isDirectory)
                return null;

            // The metadata entry's own path is not used: the file keeps the path it was asked for,
            // and its size bounds the later reads.
            file.path = path;
            file.id = id;
            file.fileName = meta.fileName;
            file.fileSize = meta.fileSize;
            file.fileTime = meta.fileTime;
            file.server = this;
            return file;
        } catch (final Exception e) {
            // nothing to do
        }

        return null;
    }

    /** A Drive file read by ranged GETs of its bytes (alt=media), from the position the reads and seeks leave. */
    public static class DriveFile extends JDavFile {
        private final String url;
        private final String accessToken;
        private final String resourceKeys;
        /**
         * Cleared only by close; once it is false, read returns -1 and seek fails.
         */
        private boolean open = true;
        /**
         * Byte offset of the next read. Both read and seek move it without touching the network.
         */
        private long position = 0;
        /**
         * The current ranged GET and its stream. read opens them lazily and drop clears them, so
         * the next read reconnects at position.
         */
        private HttpURLConnection conn;
        private InputStream in;

        public DriveFile(String url, String accessToken, String resourceKeys) {
            this.url = url;
            this.accessToken = accessToken;
            this.resourceKeys = resourceKeys;
        }

        /** A GET of the file's URL plus query, with the token; from >= 0 asks for the bytes from there on. */
        public HttpURLConnection connect(String query, long from) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(CloudStorageBrowser.endpoint(url + query)).openConnection();
            // Sets 20 s limits for connecting and for each blocking read.
            c.setConnectTimeout(20000);
            c.setReadTimeout(20000);
            c.setRequestProperty("Authorization", "Bearer " + accessToken);
            if (!TextUtils.isEmpty(resourceKeys))
                c.setRequestProperty("X-Goog-Drive-Resource-Keys", resourceKeys);
            if (from >= 0)
                c.setRequestProperty("Range", "bytes=" + from + "-");
            return c;
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        /**
         * Returns -1 when closed or after a failure, and 0 at or past fileSize or when the stream
         * yields nothing. Otherwise it returns the count read into buf from index 0.
         */
        @Override
        public int read(byte[] buf, int size) {
            try {
                if (!open)
                    return -1;
                if (position >= fileSize)
                    return 0;
                // A ranged GET is opened at the current position only when no stream is live, e.g.
                // right after a seek or a failure dropped it.
                if (in == null) {
                    conn = connect("&alt=media", position);
                    in = conn.getInputStream();
                }
                // End of stream (-1) is reported as 0 and leaves position unchanged.
                int n = in.read(buf, 0, size);
                if (n <= 0)
                    return 0;
                position += n;
                return n;
            } catch (final Exception e) {
                // The connection is dropped but the file stays open, so the next read retries with
                // a fresh request from the same position.
                drop();
                return -1;
            }
        }

        @Override
        public boolean seek(long pos, int whence) {
            // whence 0 is absolute, 1 is relative to position, and 2 is relative to fileSize. With
            // fileSize 1000, seek(-100, 2) moves to 900. Targets past the end are accepted, and
            // reads from there return 0.
            long target = whence == 1 ? position + pos : (whence == 2 ? fileSize + pos : pos);
            if (!open || target < 0)
                return false;
            // Only a real move drops the stream; seeking to the current position keeps the open
            // connection.
            if (target != position) {
                drop();
                position = target;
            }
            return true;
        }

        @Override
        public long tell() {
            return position;
        }

        @Override
        public void close() {
            // Drops first so the connection is released, then marks the file closed, so later
            // reads return -1 and seeks fail.
            drop();
            open = false;
        }

        /**
         * Nulling both fields is what makes the next read open a new request at position.
         */
        private void drop() {
            if (conn != null)
                conn.disconnect();
            conn = null;
            in = null;
        }
    }

    /**
     * Lists one folder, following nextPageToken page by page, and each page blocks the caller up
     * to 25 s. Returns null for a missing token, for any failed or timed-out page, or for a folder
     * with no listable entries.
     */
    @Override
    public JDavFile[] listFiles(Context c, String path) {
        try {
            RequestQueue queue = getRequestQueue(c);
            final ArrayList<JDavFile> files = new ArrayList();
            String accessToken = JAuthManager.getAccessToken(serverAddress);

            if (accessToken == null)
                return null;

            // An empty path or "/" lists the Drive root. Otherwise the folder id is the path's
            // last name, and the path itself prefixes the children's paths.
            String target = "root", parentPath = "/", resourceKey = "";

            if (!TextUtils.isEmpty(path) && !path.equalsIgnoreCase("/")) {
                parentPath = path;
                target = FileUtils.getFileName(path, false);

                // a resource key may follow the folder id after a tab
                int n = target.indexOf("\t");

                // A tab at index 0 is not treated as a separator. For "abc\tk1" the target becomes
                // "abc" and the header value becomes "abc/k1" (the header names id/key pairs).
                if (n > 0) {
                    resourceKey = target.substring(n + 1);
                    target = target.substring(0, n);

                    resourceKey = target + "/" + resourceKey;
                }
            }

            StringBuffer sb = new StringBuffer();

            // Asks for the folder's children that are not trashed, for the fields parseFile reads
            // (including shortcut targets), and for items from shared drives.
            sb.append(String.format("?pageSize=%d", pageSize))
                    .append(String.format("&q='%s' in parents and trashed=false", URLEncoder.encode(target, "utf-8")))
                    .append("&fields=nextPageToken,files(kind,id,name,size,mimeType,modifiedTime,resourceKey,shortcutDetails)")
                    .append("&includeItemsFromAllDrives=true")
                    .append("&supportsAllDrives=true")
            ;

            String url = "https://" + FileUtils.joinPath(getHost(), "/drive/v3/files") + sb.toString();

            // Resets both fields so that a token from an earlier listing is not sent with this
            // listing's first page.
            loadState = 0;
            nextPageToken = null;

            do {
                // The first pass sends no token; each later pass adds the token from the previous
                // response.
                String pageUrl = !TextUtils.isEmpty(nextPageToken) ? url + "&pageToken=" + nextPageToken : url;

                final CountDownLatch latch = new CountDownLatch(1);
                // Effectively final copies that the anonymous request class can capture.
                final String listingPath = parentPath;
                final String finalResourceKeys = resourceKey;

                Request<JSONObject> request = new JsonObjectRequest(pageUrl, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject result) {
                        Logger.log("DBG: onResponse: " + result.toString());

                        try {
                            // parseFileList appends this page's entries to the shared list and
                            // returns the next token, which is empty on the last page.
                            nextPageToken = parseFileList(files, listingPath, result);
                        } catch (final Exception e) {
                            // nothing to do
                        }

                        // Set before countDown so that the loop test after await sees this page's
                        // outcome.
                        loadState = (!TextUtils.isEmpty(nextPageToken)) ? 1 : 0;

                        latch.countDown();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        Logger.error("DBG: " + error.toString());

                        // A value of -1 ends the loop and makes the method return null, discarding
                        // entries from earlier pages.
                        loadState = -1;

                        latch.countDown();
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap();
                        headers.put("Authorization", "Bearer " + accessToken);

                        if (!TextUtils.isEmpty(finalResourceKeys))
                            headers.put("X-Goog-Drive-Resource-Keys", finalResourceKeys);

                        return headers;
                    }
                };

                // Allows 20 s per attempt with one retry and a backoff multiplier of 1.
                request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
                queue.add(request);

                // On timeout, the request is cancelled and the listing ends as an error.
                if (latch.await(25, TimeUnit.SECONDS))
                    Logger.log("DBG: finished");
                else {
                    Logger.log("DBG: timeout");
                    request.cancel();
                    loadState = -1;
                }
            } while (loadState > 0);

            // Entries are returned only when every page succeeded and at least one entry was kept;
            // an empty folder gives null, the same as a failure.
            return loadState >= 0 && files.size() > 0 ? files.toArray(new JDavFile[files.size()]) : null;
        } catch (final Exception e) {
            // nothing to do
        }

        return null;
    }

    /**
     * Turns one Drive item into a JDavFile, or returns null when the item is not listable. With
     * append true, the path is basePath2 joined with the id; with false it stays basePath2. For
     * example, in folder /F, an item with id X1, name song.mp3 and resourceKey rk gives
     * joinPath("/F", "X1") + "\trk" + ".mp3".
     */
    public final JDavFile parseFile(final JSONObject file, final String basePath2,
                               final boolean append) {
        String id = null, name = null, basePath = basePath2, mimeType = null, resourceKey = null;
        long size = 0, ts = 0;
        boolean isDir = false, isShortcut = false, isSearchable = true;

        try {
            // A folder type marks a directory. A shortcut type marks a shortcut, whose own id and
            // resourceKey are ignored below.
            if (file.optString("mimeType") != null) {
                mimeType = file.optString("mimeType");
                if (mimeType.equalsIgnoreCase("application/vnd.google-apps.folder"))
                    isDir = true;
                else if (mimeType.equalsIgnoreCase("application/vnd.google-apps.shortcut"))
                    isShortcut = true;
            }

            // its a shortcut .. get the target info
            if (file.optJSONObject("shortcutDetails") != null) {
                JSONObject shortcutDetails = file.optJSONObject("shortcutDetails");

                // The target's id replaces the shortcut's, so opening the entry opens the target.
                // Whether it is a folder, and its resource key, also come from the target.
                if (shortcutDetails.optString("targetId") != null) {
                    id = shortcutDetails.optString("targetId");
                    if (append)
                        basePath = FileUtils.joinPath(basePath2, id);
                }

                if (shortcutDetails.optString("targetMimeType") != null)
                    isDir = shortcutDetails.optString("targetMimeType").equalsIgnoreCase("application/vnd.google-apps.folder") ? true : false;

                if (shortcutDetails.optString("targetResourceKey") != null)
                    resourceKey = shortcutDetails.optString("targetResourceKey");

                isShortcut = true;
            }

            if (file.optString("name") != null)
                name = file.optString("name");

            // Skipped for shortcuts so the target id set above is kept.
            if (file.optString("id") != null && !isShortcut) {
                id = file.optString("id");
                if (append)
                    basePath = FileUtils.joinPath(basePath2, id);
            }

            // A missing or non-numeric size leaves 0, which hides non-folder items below.
            if (file.optString("size") != null) {
                try {
                    size = Long.parseLong(file.optString("size"));
                } catch (final Exception e) {
                    size = 0;
                }
            }

            if (file.optString("modifiedTime") != null) {
                // The pattern stops at seconds and parse ignores the remaining text, read as GMT.
                // An empty or bad value throws and skips the resourceKey step below. Kept in seconds,
                // like the other listings.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                df.setTimeZone(TimeZone.getTimeZone("GMT"));

                ts = df.parse(file.optString("modifiedTime")).getTime() / 1000;
            }

            if (file.optString("resourceKey") != null && !isShortcut)
                resourceKey = file.optString("resourceKey");
        } catch (final Exception e) {
            // nothing to do
        }

        // Without a path, name and id the item is dropped. Otherwise the resource key joins after
        // a tab, then the name's extension, so the last path name reads id, tab, key, dot,
        // extension.
        if (!TextUtils.isEmpty(basePath) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(id)) {
            basePath = TextUtils.isEmpty(resourceKey) ? basePath : basePath + "\t" + resourceKey;

            if (!isDir) {
                // Files of size 0 are dropped; folders are kept whatever their size.
                isSearchable = size > 0 ? true : false;
                String ext = FileUtils.getExtension(name);
                basePath += ext == null ? "" : "." + ext;
            }
        } else
            isSearchable = false;

        // These google-apps types are never listed, whatever the checks above decided.
        if (mimeType.equalsIgnoreCase("application/vnd.google-apps.document")
                || mimeType.equalsIgnoreCase("application/vnd.google-apps.map")
                || mimeType.equalsIgnoreCase("application/vnd.google-apps.photo")
                || mimeType.equalsIgnoreCase("application/vnd.google-apps.presentation")
                || mimeType.equalsIgnoreCase("application/vnd.google-apps.video"))
            isSearchable = false;

        return isSearchable ? new JDavFile(basePath, id, name, 0, isDir, size, ts) : null;
    }

    /**
     * Parses each item under listingPath with append true, skipping non-object items and items
     * that parseFile rejects. optString returns an empty string when nextPageToken is absent, and
     * callers take that as the last page.
     */
    public final String parseFileList(final ArrayList<JDavFile> files, final String listingPath, final JSONObject result) {
        String nextPageToken = null;

        try {
            JSONArray items = result.optJSONArray("files");

            if (items != null) {
                for (int i = 0; i < items.length(); ++i) {
                    JSONObject file = items.optJSONObject(i);

                    if (file != null) {
                        JDavFile f = parseFile(file, listingPath, true);

                        if (f != null)
                            files.add(f);
                    }
                }
            }

            nextPageToken = result.optString("nextPageToken");
        } catch (final Exception e) {
            // nothing to do
        }

        return nextPageToken;
    }
}
