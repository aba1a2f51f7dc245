/*
 * Builds a SamplingConfig starting from its default instance. Each setter calls copyOnWrite before
 * changing the instance and returns the builder so calls can be chained.
 */
package unnamed;

public final class SamplingConfigBuilder extends MessageBase implements ProtoMessage {
    public SamplingConfigBuilder() {
        super(SamplingConfig.getDefaultInstance());
    }

    /**
     * The ConfigOptions argument is not used.
     */
    public SamplingConfigBuilder(ConfigOptions configOptions) {
        super(SamplingConfig.getDefaultInstance());
    }

    public final SamplingConfigBuilder setSettings(ConfigEntry sampleRate) {
        copyOnWrite();
        SamplingConfig.setSampleRate((SamplingConfig) instance, sampleRate);
        return this;
    }

    public final SamplingConfigBuilder setCustomSettings(ConfigSource policy) {
        copyOnWrite();
        SamplingConfig.setPolicy((SamplingConfig) instance, (ConfigSettings) policy.build());
        return this;
    }
}
