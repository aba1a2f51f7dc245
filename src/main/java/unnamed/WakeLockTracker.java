/*
 * Creates partial wake locks named with a "WorkManager: " prefix and records each one in a weak
 * map, so an entry drops out once its lock is no longer referenced. logHeldWakeLocks then reports
 * the recorded locks that are still held.
 */
package unnamed;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class WakeLockTracker {
    public static final String TAG = WorkLogger.createTag("WakeLocks");
    public static final WeakHashMap<PowerManager.WakeLock, String> WAKE_LOCKS = new WeakHashMap<>();

    public static PowerManager.WakeLock newWakeLock(Context context, String name) {
        PowerManager wakeLock = (PowerManager) context.getApplicationContext().getSystemService("power");
        String lockName = "WorkManager: " + name;
        PowerManager.WakeLock myWakeLock = wakeLock.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockName);
        synchronized (WAKE_LOCKS) {
            WAKE_LOCKS.put(myWakeLock, lockName);
        }
        return myWakeLock;
    }

    public static void logHeldWakeLocks() {
        Map<PowerManager.WakeLock, String> wakeLocks = new HashMap<>();
        synchronized (WAKE_LOCKS) {
            // Copying under the lock and logging outside it keeps the monitor held only briefly
            // and avoids iterating the weak map while other threads add to it.
            wakeLocks.putAll(WAKE_LOCKS);
        }
        for (PowerManager.WakeLock wakeLock : wakeLocks.keySet()) {
            if (wakeLock != null && wakeLock.isHeld()) {
                WorkLogger.get().log(TAG, String.format("WakeLock held for %s", wakeLocks.get(wakeLock)));
            }
        }
    }
}
