package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;

/**
 * Debug output to the system log, plus the app's broadcast helpers (its broadcasts stay inside
 * the app) and a few number formatters used by list rows.
 */
public class Logger {

    private static final String TAG = "MusicPlayer";

    private static long timingStart;

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void logWarning(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    /** Logs where it was called from. */
    public static void trace() {
        Log.d(TAG, "trace", new Throwable());
    }

    /** The system log is written through; nothing is buffered here. */
    public static void flush() {
    }

    public static void startTiming() {
        timingStart = SystemClock.elapsedRealtime();
    }

    public static void endTiming(String label) {
        log("TIME: " + label + ": " + (SystemClock.elapsedRealtime() - timingStart) + " ms");
    }

    /**
     * Registers a receiver for the app's own broadcasts (and the system's). On Android 13 and later
     * a receiver registered at run time must say whether other apps may reach it: they may not.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** Unregisters; a receiver that is not registered (or null) is ignored. */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    /** Sends an app-internal broadcast: only this app's receivers get it. */
    public static void sendBroadcast(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** One number in a format such as "(%d)"; an unknown value (0 or less) gives "". */
    public static String format(String format, int value) {
        return value > 0 ? String.format(Locale.US, format, value) : "";
    }

    /** The track number of a MediaStore TRACK value (disc * 1000 + track); "" when unknown. */
    public static String formatTrackNumber(int track) {
        return format("%d", track % 1000);
    }

    /** The year from a tag's year text ("2001", "2001-05-12" ...); "" when there is none. */
    public static String formatYearFromInfo(String info) {
        if (info == null) {
            return "";
        }
        info = info.trim();
        if (info.length() > 4 && info.substring(0, 4).matches("\\d{4}")) {
            return info.substring(0, 4);
        }
        return info;
    }
}
