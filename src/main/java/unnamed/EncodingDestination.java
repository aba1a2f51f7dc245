package unnamed;

import java.util.Set;

/**
 * A destination that names the payload encodings it accepts.
 */
public interface EncodingDestination extends TransportDestination {
    Set<PayloadEncoding> getEncodings();
}
