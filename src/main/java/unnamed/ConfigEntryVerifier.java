/*
 * Exposes the shared ProtoEnumChecker instance as an EnumVerifier constant.
 */
package unnamed;

public final class ConfigEntryVerifier {
    public static final EnumVerifier instance = ProtoEnumChecker.instance;
}
