package unnamed;

/** Whether pictures are worked at high quality: on devices that give the app 256 MB of heap or more. */
public class DisplayQuality {
    public static boolean isHighQuality() {
        return Runtime.getRuntime().maxMemory() >= 256L * 1024 * 1024;
    }
}
