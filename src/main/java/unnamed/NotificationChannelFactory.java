/*
 * Creates a notification channel from an id, name and importance; NotificationChannel exists only
 * from API 26, so callers must check the version first.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;

/**
 * Notification channels (Oreo and later).
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationChannelFactory {

    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
