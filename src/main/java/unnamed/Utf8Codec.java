/*
 * Decodes byte arrays as UTF-8; the String constructor replaces malformed sequences rather than
 * throwing.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Utf8Codec {
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    public static String decode(byte[] bytes) {
        return new String(bytes, UTF8);
    }
}
