// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public final class AdFlags {
    public static final Flag AD_ID_PERMISSION_CHECK = new Flag();
}
