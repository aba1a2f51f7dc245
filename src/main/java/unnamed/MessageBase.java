package unnamed;

/**
 * Builder base. The builder starts on the shared default instance; copyOnWrite swaps in a fresh
 * instance of its own before the first write, so the default is never changed.
 */
public abstract class MessageBase {
    public final GeneratedMessage defaultInstance;
    public GeneratedMessage instance;

    public MessageBase(GeneratedMessage defaultInstance) {
        this.defaultInstance = defaultInstance;
        this.instance = defaultInstance;
    }

    public final void copyOnWrite() {
        if (instance == defaultInstance) {
            instance = (GeneratedMessage) defaultInstance.dynamicMethod(GeneratedMessage.NEW_MUTABLE_INSTANCE, null, null);
        }
    }
}
