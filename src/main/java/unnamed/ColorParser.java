package unnamed;

import android.graphics.Color;

public final class ColorParser {
    /**
     * "#RRGGBB", "#AARRGGBB" or a colour name, as android.graphics.Color reads them.
     */
    public static int parse(String color) {
        return Color.parseColor(color);
    }
}
