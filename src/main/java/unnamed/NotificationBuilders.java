package unnamed;

import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Notification builders usable on every API level (channels from Oreo on).
 */
public class NotificationBuilders {

    public static class Builder extends NotificationCompat.Builder {

        public Builder(Context context, String channelId) {
            super(context, channelId);
        }
    }
}
