package unnamed;

import java.io.IOException;

/**
 * Writes the fields of one object into the open JSON object of the context.
 */
public interface TypeEncoder<T> {
    void encode(T value, JsonStreamContext context) throws IOException;
}
