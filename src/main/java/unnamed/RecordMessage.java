/*
 * Message type with no fields: a shared default instance, and dynamicMethod builds a fresh
 * instance only for NEW_MUTABLE_INSTANCE.
 */
package unnamed;

public final class RecordMessage extends GeneratedMessage {
    private static final RecordMessage DEFAULT_INSTANCE = new RecordMessage();

    public static RecordMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public Object dynamicMethod(int method, Object arg1, Object arg2) {
        return method == NEW_MUTABLE_INSTANCE ? new RecordMessage() : null;
    }
}
