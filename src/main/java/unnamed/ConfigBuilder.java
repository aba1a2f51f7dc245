/*
 * Fills in a ConfigMessage starting from its default instance, through setters that write the
 * enabled, flagged and count values on the builder's held instance.
 */
package unnamed;

public final class ConfigBuilder extends ProtoBuilder implements ProtoMessageSource {
    public ConfigBuilder() {
        super(ConfigMessage.getDefaultInstance());
    }

    public ConfigBuilder(ConfigBuilderAccess access) {
        super(ConfigMessage.getDefaultInstance());
    }

    public final ConfigBuilder setEnabled(boolean z) {
        // Each setter runs ensureMutable before writing to the held instance, and returns this so
        // that calls can chain.
        ensureMutable();
        ConfigMessage.setEnabled((ConfigMessage)this.instance, z);
        return this;
    }

    public final ConfigBuilder setFlagged(boolean z) {
        ensureMutable();
        ConfigMessage.setFlagged((ConfigMessage)this.instance, z);
        return this;
    }

    public final ConfigBuilder setCount(int i) {
        ensureMutable();
        ConfigMessage.setCount((ConfigMessage)this.instance, i);
        return this;
    }
}
