package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The network folders saved as shortcuts, kept in the app's settings as "network_shortcuts": a
 * JSON array of their URLs (with the user part the server needs).
 */
public class NetworkShortcuts {

    public static ArrayList<TagReader> load(Context context) {
        ArrayList<TagReader> list = new ArrayList<>();
        try {
            JSONArray urls = new JSONArray(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("network_shortcuts", "[]"));
            for (int i = 0; i < urls.length(); i++) {
                list.add(new TagReader(urls.getString(i), false));
            }
        } catch (Exception e) {
            Logger.error("network shortcuts: " + e);
        }
        return list;
    }
}
