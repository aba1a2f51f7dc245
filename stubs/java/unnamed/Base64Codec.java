// Base64Codec without a codec: both members refuse, so the strings TextHelper's XOR scheme hides are not decoded.
package unnamed;

public final class Base64Codec {

    private Base64Codec() {
    }

    public static byte[] decode(final String s) {
        throw new UnsupportedOperationException("not decoded");
    }

    public static String encode(final byte[] bytes) {
        throw new UnsupportedOperationException("not encoded");
    }
}
