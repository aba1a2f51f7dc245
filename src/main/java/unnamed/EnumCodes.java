package unnamed;

/**
 * Enum codes are the wire numbers plus one; 0 is kept for a number that names no value.
 */
public final class EnumCodes {
    public static int codeFor(int number) {
        return number >= 0 ? number + 1 : 0;
    }
}
