/*
 * Message with two text fields and three long counts, starting empty or zero. getDefaultInstance
 * hands out one shared instance; dynamicMethod makes the fresh copies that MessageBase.copyOnWrite
 * swaps in, and the static apply methods write straight into whatever message they are given.
 */
package unnamed;

public final class Metadata extends GeneratedMessage {
    private static final Metadata DEFAULT_INSTANCE = new Metadata();
    private String textValue = "";
    private long firstCount;
    private long secondCount;
    private long thirdCount;
    private String otherTextValue = "";

    public static Metadata getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static void applyTextValue(Metadata message, String value) {
        // getClass throws NullPointerException for a null value before the field is written, so
        // the text fields never hold null.
        value.getClass();
        message.textValue = value;
    }

    public static void applyFirstCount(Metadata message, long value) {
        message.firstCount = value;
    }

    public static void applySecondCount(Metadata message, long value) {
        message.secondCount = value;
    }

    public static void applyThirdCount(Metadata message, long value) {
        message.thirdCount = value;
    }

    public static void applyOtherTextValue(Metadata message, String value) {
        value.getClass();
        message.otherTextValue = value;
    }

    @Override
    public Object dynamicMethod(int method, Object arg1, Object arg2) {
        return method == NEW_MUTABLE_INSTANCE ? new Metadata() : null;
    }
}
