// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public final class SignalWrapper {
    public final Object source;
    public final ConsentConfig config;

    public SignalWrapper(Object source, ConsentConfig config) {
        this.source = source;
        this.config = config;
    }
}
