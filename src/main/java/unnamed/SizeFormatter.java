package unnamed;

import java.util.Locale;

/**
 * Durations as text: "m:ss", or "h:mm:ss" from one hour (or always, when asked).
 */
public class SizeFormatter {

    public static String formatDuration(long ms, boolean withHours) {
        String sign = ms < 0 ? "-" : "";
        long seconds = Math.abs(ms) / 1000;
        long hours = seconds / 3600;
        if (hours > 0 || withHours) {
            return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%s%d:%02d", sign, seconds / 60, seconds % 60);
    }
}
