/*
 * An empty class that only hands out one shared default instance, created when the class loads.
 */
package unnamed;

public final class ConfigSettings {
    private static final ConfigSettings DEFAULT_INSTANCE = new ConfigSettings();

    public static ConfigSettings getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
