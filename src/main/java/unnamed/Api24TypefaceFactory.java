package unnamed;

public class Api24TypefaceFactory extends BaseTypefaceFactory {
    /**
     * True when the platform's font family class can be loaded.
     */
    public static boolean isAvailable() {
        try {
            Class.forName("android.graphics.FontFamily");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
