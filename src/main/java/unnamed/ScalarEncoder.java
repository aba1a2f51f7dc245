package unnamed;

import java.io.IOException;

/**
 * Writes one value as a single JSON value.
 */
public interface ScalarEncoder<T> {
    void encode(T value, ScalarEncoderContext context) throws IOException;
}
