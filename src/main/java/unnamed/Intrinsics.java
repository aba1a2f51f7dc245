/*
 * Fails fast on a null argument, naming the parameter in the NullPointerException.
 */
package unnamed;

public final class Intrinsics {
    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + name);
        }
    }
}
