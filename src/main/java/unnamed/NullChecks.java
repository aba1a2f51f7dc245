/*
 * Returns the argument unchanged when it is non-null and otherwise throws NullPointerException,
 * with a fixed or caller-given message, so checks can sit inside expressions.
 */
package unnamed;

public final class NullChecks {
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }
}
