/*
 * Forwards notify and cancel to a NotificationManagerCompat bound to the given context; posting
 * again with the same id replaces that notification.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Posts and cancels the app's notifications by id.
 */
public class NotificationHelper {
    private final NotificationManagerCompat mManager;

    private NotificationHelper(Context context) {
        mManager = NotificationManagerCompat.from(context);
    }

    /**
     * Builds a new helper on every call; helpers keep no state besides the manager.
     */
    public static NotificationHelper getInstance(Context context) {
        return new NotificationHelper(context);
    }

    public void cancel(int id) {
        mManager.cancel(id);
    }

    public void notify(int id, Notification notification) {
        mManager.notify(id, notification);
    }
}
