package unnamed;

import android.util.Log;

public class WorkLogger {
    private static final WorkLogger INSTANCE = new WorkLogger();

    /**
     * Log tags are cut to 23 characters, the most Android accepts.
     */
    public static String createTag(String name) {
        return name.length() > 23 ? name.substring(0, 23) : name;
    }

    public static WorkLogger get() {
        return INSTANCE;
    }

    public void log(String tag, String message) {
        Log.d(tag, message);
    }
}
