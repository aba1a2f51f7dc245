/*
 * Accepts a value only when EnumCodes maps it to a nonzero code; one shared instance.
 */
package unnamed;

public final class ProtoEnumChecker implements EnumVerifier {
    public static final EnumVerifier instance = new ProtoEnumChecker();

    @Override
    public final boolean isInRange(int value) {
        return EnumCodes.codeFor(value) != 0;
    }
}
