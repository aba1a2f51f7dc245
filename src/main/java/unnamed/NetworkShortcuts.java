package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The servers saved in the network browser, kept in the preferences as their URLs (with user and
 * password), one a line, in the order the list shows them.
 */
public class NetworkShortcuts {
    private static final String KEY = "network_servers";

    public static ArrayList<TagReader> load(Context context) {
        ArrayList<TagReader> servers = new ArrayList<TagReader>();
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, "");
        for (String url : saved.split("\n")) {
            if (!TextUtils.isEmpty(url))
                servers.add(new TagReader(url, false));
        }
        return servers;
    }

    public static void save(Context context, ArrayList<TagReader> servers) {
        StringBuilder sb = new StringBuilder();
        for (TagReader server : servers)
            sb.append(toUrl(server)).append('\n');
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, sb.toString()).apply();
    }

    /** The server's URL with its user and password; SMB when it names no protocol. */
    public static String toUrl(TagReader server) {
        String login = server.getDomain();
        return (TextUtils.isEmpty(server.getProtocol()) ? "smb://" : server.getProtocol())
                + (TextUtils.isEmpty(login) ? "" : login + "@") + server.getHostAndPath();
    }
}
