package unnamed;

public final class CharMatchers {
    /**
     * Matches no character.
     */
    public static final CharMatcher b = new CharMatcher() {
        @Override
        public boolean matches(char c) {
            return false;
        }
    };
}
