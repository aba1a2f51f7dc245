// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public final class FlagRegistry {
    private static final FlagRegistry INSTANCE = new FlagRegistry();

    public static FlagRegistry get() {
        return INSTANCE;
    }

    /**
     * Every ad flag is off here.
     */
    public Object getValue(Flag flag) {
        return Boolean.FALSE;
    }
}
