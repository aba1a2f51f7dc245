package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import com.selneria.jetaudio.networkBrowser.JDavFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * A cloud drive reached over its REST API with the OAuth access token of a signed-in account
 * (JAuthManager). Built by JDavUtils.connect from a path's host, protocol, user and password.
 */
public abstract class CloudStorageBrowser extends NetworkServer {
    /**
     * System property naming a server ("host:port") that stands in for the providers: each
     * endpoint is then asked for there, under "/" + its own host and path. Unset, the real
     * addresses are used.
     */
    public static final String SERVER_PROPERTY = "jetaudio.cloud.server";

    private static RequestQueue requestQueue;

    /** The request mode of open(): 0 browse, 1 open a file, 2 account check. */
    public int serverType;
    /** The path's host: the account's uid ("gd.<id>") when browsing, the account service's host in an account check. */
    public String serverAddress;
    /** The access token handed in for an account check (it comes in the password slot). */
    public String authToken;
    public int pageSize = 1000;

    public CloudStorageBrowser(String host, String protocol, String user, String password) {
        serverAddress = host;
        authToken = password;
    }

    @Override
    public boolean open(int requestMode) {
        serverType = requestMode;
        return true;
    }

    /** A provider's endpoint URL ("https://host/path"), moved to the server SERVER_PROPERTY names if set. */
    public static String endpoint(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server) || !url.startsWith("https://")) return url;
        return "https://" + server + "/" + url.substring("https://".length());
    }

    /** No account details beyond the signed-in account (Drive asks its service for them). */
    @Override
    public Map<String, String> fetchAccountInfo(Context context, String infoPath) {
        return null;
    }

    /** A provider's JSON answer to a GET (body null) or a JSON POST with the access token; null on failure. */
    public static JSONObject request(String url, String accessToken, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(endpoint(url)).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            try (InputStream in = conn.getInputStream()) {
                return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** A provider's time (pattern as SimpleDateFormat takes it, UTC unless it names a zone) in seconds; 0 if unreadable. */
    public static long seconds(String time, String pattern) {
        try {
            SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df.parse(time).getTime() / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The file at path (its name, size and time in seconds), read by ranged GETs of url with the
     * access token and, if header is set, that header too.
     */
    public JDavFile contentFile(String path, String id, String name, long size, long time, String url,
                                String accessToken, final String header, final String value) {
        DriveBrowser.DriveFile file = new DriveBrowser.DriveFile(url, accessToken, null) {
            @Override
            public HttpURLConnection connect(String query, long from) throws IOException {
                HttpURLConnection c = super.connect("", from);
                if (header != null)
                    c.setRequestProperty(header, value);
                return c;
            }
        };
        file.path = path;
        file.id = id;
        file.fileName = name;
        file.fileSize = size;
        file.fileTime = time;
        file.server = this;
        return file;
    }

    /**
     * The queue all cloud requests go through. It answers on a thread of its own, not the main
     * thread, because callers wait for the answer. Spaces left in a URL (Drive queries have them)
     * are escaped, as Android's own HTTP stack does; other stacks send them raw.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String url) {
                    return endpoint(url).replace(" ", "%20");
                }
            });
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(stack), 2,
                    new ExecutorDelivery(Executors.newSingleThreadExecutor()));
            requestQueue.start();
        }
        return requestQueue;
    }
}
