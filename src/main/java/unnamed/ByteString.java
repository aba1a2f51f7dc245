/*
 * Holds its own copy of a byte array, so it can decode the bytes to text with a given charset or
 * check that they are valid UTF-8.
 */
package unnamed;

import java.nio.charset.Charset;

/**
 * Immutable bytes.
 */
public final class ByteString {
    public static final ByteString EMPTY = new ByteString(new byte[0]);

    private final byte[] bytes;

    public ByteString(byte[] bytes) {
        // Cloning means later writes to the caller's array do not reach this instance. A null
        // array throws here.
        this.bytes = bytes.clone();
    }

    public String decodeString(Charset charset) {
        return new String(bytes, charset);
    }

    public boolean isValidUtf8() {
        return Utf8Validator.isValid(bytes);
    }
}
