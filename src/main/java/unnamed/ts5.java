package unnamed;

public final class ts5 {
    /**
     * Matches no character.
     */
    public static final us5 b = new us5() {
        @Override
        public boolean matches(char c) {
            return false;
        }
    };
}
