/*
 * A message with three private fields that are written through static setters on a given instance.
 * dynamicMethod creates fresh empty instances on request.
 */
package unnamed;

public final class ConfigMessage extends GeneratedMessage {
    private static final ConfigMessage DEFAULT_INSTANCE = new ConfigMessage();
    private boolean enabled;
    private boolean flagged;
    private int count;

    public static ConfigMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Each setter takes the target message explicitly and changes it in place.
     */
    public static void setEnabled(ConfigMessage message, boolean value) {
        message.enabled = value;
    }

    public static void setFlagged(ConfigMessage message, boolean value) {
        message.flagged = value;
    }

    public static void setCount(ConfigMessage message, int value) {
        message.count = value;
    }

    @Override
    public Object dynamicMethod(int method, Object arg1, Object arg2) {
        // Only NEW_MUTABLE_INSTANCE is answered, with a new empty message. Any other method code
        // gives null.
        return method == NEW_MUTABLE_INSTANCE ? new ConfigMessage() : null;
    }
}
