package unnamed;

/**
 * An enum value of a config message; getNumber is its wire number.
 */
public interface ConfigEntry {
    int getNumber();
}
