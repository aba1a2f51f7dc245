// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public final class ConsentConfig {
    public static final ConsentConfig DEFAULT = new ConsentConfig();
    public static final ConsentConfig defaultConfig = DEFAULT;
    public static final ConsentConfig f = DEFAULT;
    /**
     * Set by whoever starts the ad SDK; null until then.
     */
    public static TaskExecutor executor;
}
