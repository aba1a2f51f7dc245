package unnamed;

/**
 * A set of characters.
 */
public abstract class CharMatcher {
    public abstract boolean matches(char c);
}
