package unnamed;

/**
 * A set of characters.
 */
public abstract class us5 {
    public abstract boolean matches(char c);
}
