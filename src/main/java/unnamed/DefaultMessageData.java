/*
 * Keeps one shared instance, returned by getDefaultInstance, and makes a fresh one whenever
 * dynamicMethod is asked for a new mutable instance.
 */
package unnamed;

public final class DefaultMessageData extends GeneratedMessage {
    private static final DefaultMessageData DEFAULT_INSTANCE = new DefaultMessageData();

    public static DefaultMessageData getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public Object dynamicMethod(int method, Object arg1, Object arg2) {
        // Only the NEW_MUTABLE_INSTANCE code is answered; every other method code, whatever the
        // arguments, gets null.
        return method == NEW_MUTABLE_INSTANCE ? new DefaultMessageData() : null;
    }
}
