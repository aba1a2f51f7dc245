/*
 * Builds a Metadata message starting from its default instance. Each setter calls ensureMutable,
 * hands the wrapped instance and the value to a static Metadata apply method, and returns this, so
 * setters chain in any order before the result is taken.
 */
package unnamed;

public final class MetadataBuilder extends LiteMessageBuilder implements LiteMessageView {
    public MetadataBuilder() {
        super(Metadata.getDefaultInstance());
    }

    public MetadataBuilder(BuilderAccessMarker marker) {
        super(Metadata.getDefaultInstance());
    }

    public final MetadataBuilder setTextValue(String value) {
        // ensureMutable must run before the apply call, since the apply call writes into
        // this.instance directly.
        ensureMutable();
        Metadata.applyTextValue((Metadata) this.instance, value);
        return this;
    }

    public final MetadataBuilder setFirstCount(long value) {
        ensureMutable();
        Metadata.applyFirstCount((Metadata) this.instance, value);
        return this;
    }

    public final MetadataBuilder setSecondCount(long value) {
        ensureMutable();
        Metadata.applySecondCount((Metadata) this.instance, value);
        return this;
    }

    public final MetadataBuilder setThirdCount(long value) {
        ensureMutable();
        Metadata.applyThirdCount((Metadata) this.instance, value);
        return this;
    }

    public final MetadataBuilder setOtherTextValue(String value) {
        ensureMutable();
        Metadata.applyOtherTextValue((Metadata) this.instance, value);
        return this;
    }
}
