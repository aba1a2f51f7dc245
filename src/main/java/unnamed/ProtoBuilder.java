package unnamed;

/**
 * Builder base whose callers name the copy step ensureMutable.
 */
public abstract class ProtoBuilder extends MessageBase {
    public ProtoBuilder(GeneratedMessage defaultInstance) {
        super(defaultInstance);
    }

    public final void ensureMutable() {
        copyOnWrite();
    }
}
