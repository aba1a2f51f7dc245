/*
 * A single check: whether a given int number is in range, as each implementation defines it.
 */
package unnamed;

public interface EnumVerifier {
    boolean isInRange(int number);
}
