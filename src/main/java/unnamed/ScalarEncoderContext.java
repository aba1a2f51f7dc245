/*
 * Writes string or boolean values, and each call returns a context so that calls can be chained.
 */
package unnamed;

import java.io.IOException;

public interface ScalarEncoderContext {
    ScalarEncoderContext writeString(String value) throws IOException;

    ScalarEncoderContext writeBoolean(boolean value) throws IOException;
}
