/*
 * Encodes any object as text onto a Writer; encoding may throw IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.Writer;

public interface StreamEncoder {
    void encode(Object value, Writer writer) throws IOException;
}
