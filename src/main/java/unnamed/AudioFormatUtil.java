/*
 * Under 1024 bytes the count is shown whole; larger counts are divided by 1024 per unit, stopping
 * at TB, with one decimal.
 */
package unnamed;

import java.util.Locale;

/**
 * File and transfer sizes as text ("512 B", "3.4 MB").
 */
public class AudioFormatUtil {

    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double size = bytes;
        int unit = 0;
        // For example, 3565158 bytes gives 3481.6, then 3.4 MB.
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, UNITS[unit]);
    }
}
