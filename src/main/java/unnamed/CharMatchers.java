/*
 * Holds a shared CharMatcher whose matches() answers false for every character.
 */
package unnamed;

public final class CharMatchers {
    /**
     * Matches no character.
     */
    public static final CharMatcher NONE = new CharMatcher() {
        @Override
        public boolean matches(char c) {
            return false;
        }
    };
}
