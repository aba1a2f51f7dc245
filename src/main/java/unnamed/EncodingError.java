/*
 * An unchecked exception that carries only a message, with no cause.
 */
package unnamed;

public final class EncodingError extends RuntimeException {
    public EncodingError(String message) {
        super(message);
    }
}
