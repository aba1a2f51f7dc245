// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public final class zt6 {
    private static final zt6 DEFAULT_INSTANCE = new zt6();

    public static zt6 K() {
        return DEFAULT_INSTANCE;
    }
}
