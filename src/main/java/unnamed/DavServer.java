package unnamed;

import android.content.Context;

import com.selneria.jetaudio.JDav;
import com.selneria.jetaudio.networkBrowser.JDavFile;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * A WebDAV server (dav/http or davs/https) reached through JDav, or a cloud drive, which is listed
 * and read through its own browser; for the drives whose tokens name no account (OneDrive, Box),
 * the account check (mode 2) asks their user-info service.
 */
public class DavServer extends NetworkServer {
    public String name;
    private final String baseUrl;
    private final String user;
    private final String password;
    /** A cloud drive's user-info URL, then its fields giving account_id, name and email; null for WebDAV. */
    private final String[] accountService;
    /** A cloud drive's browser, which lists and reads its files; null for WebDAV. */
    private final CloudStorageBrowser drive;

    public DavServer(String host, String protocol, String user, String password) {
        FileUtils.UrlType type = FileUtils.getUrlType(protocol);
        accountService = type == FileUtils.UrlType.URLTYPE_MS
                ? new String[]{"https://graph.microsoft.com/v1.0/me", "id", "displayName", "userPrincipalName"}
                : (type == FileUtils.UrlType.URLTYPE_BOX
                ? new String[]{"https://api.box.com/2.0/users/me", "id", "name", "login"} : null);
        baseUrl = type == FileUtils.UrlType.URLTYPE_HTTPS ? "https://" + host
                : (type == FileUtils.UrlType.URLTYPE_HTTP ? "http://" + host : null);
        drive = type == FileUtils.UrlType.URLTYPE_GD ? new DriveBrowser(host, protocol, user, password)
                : type == FileUtils.UrlType.URLTYPE_DBX ? new DropboxBrowser(host, protocol, user, password)
                : type == FileUtils.UrlType.URLTYPE_MS ? new OneDriveBrowser(host, protocol, user, password)
                : type == FileUtils.UrlType.URLTYPE_BOX ? new BoxBrowser(host, protocol, user, password)
                : type == FileUtils.UrlType.URLTYPE_PC ? new PCloudBrowser(host, protocol, user, password) : null;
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
        if (drive != null)
            return drive.open(requestMode);
        return baseUrl != null;
    }

    @Override
    public boolean delete(String path) {
        return JDav.delete(baseUrl + path, user, password);
    }

    /** The account of the access token (in the password) from the drive's user-info service; WebDAV has none. */
    @Override
    public Map<String, String> fetchAccountInfo(Context context, String infoPath) {
        if (accountService == null)
            return null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(CloudStorageBrowser.endpoint(accountService[0])).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Authorization", "Bearer " + password);
            JSONObject result = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            Map<String, String> info = new HashMap<>();
            info.put("account_id", result.optString(accountService[1]));
            info.put("name", result.optString(accountService[2]));
            info.put("email", result.optString(accountService[3]));
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public JDavFile[] listFiles(Context context, String path) {
        if (drive != null)
            return drive.listFiles(context, path);
        return JDav.listFiles(baseUrl + FileUtils.appendSeparator(path, "/"), user, password);
    }

    @Override
    public JDavFile findFile(String path) {
        if (drive != null)
            return drive.findFile(path);
        JDavFile file = JDav.openFile(baseUrl + path, user, password);
        if (file != null) {
            file.server = this;
        }
        return file;
    }
}
