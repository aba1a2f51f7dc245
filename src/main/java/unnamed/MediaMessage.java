/*
 * Protobuf-style message holding an Item list together with a header, a version and a bit field. A
 * single default instance is created and registered in the static block, and newBuilder creates
 * builders from it. addItem adds to the list, first copying it into a mutable list when it cannot
 * be changed.
 */
package unnamed;

/**
 * Message with a repeated list of {@link Item} entries.
 */
public final class MediaMessage extends GeneratedMessage implements MediaMessageOrBuilder {
    private static final MediaMessage DEFAULT_INSTANCE;

    static {
        MediaMessage mediaMessage = new MediaMessage();
        DEFAULT_INSTANCE = mediaMessage;
        GeneratedMessage.registerDefaultInstance(MediaMessage.class, mediaMessage);
    }

    private int bitField;
    private Extension header;
    /**
     * 2 means not yet computed; the default branch of dynamicMethod later sets it to 1 or 0.
     */
    private byte memoizedIsInitialized = 2;
    private ProtoList items = GeneratedMessage.emptyProtobufList();
    private int version;
    private ByteString emptyData = ByteString.EMPTY;
    private ByteString unknownFields = emptyData;

    public static MediaMessageBuilder newBuilder() {
        return (MediaMessageBuilder) DEFAULT_INSTANCE
                .createBuilder();
    }

    public static MediaMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static void addItem(MediaMessage message, Item item) {
        // Throws NullPointerException for a null item before the list is touched.
        item.getClass();
        ProtoList protoList = message.items;
        // An unmodifiable list is swapped for a mutable copy before adding, so the original list
        // object is never changed.
        if (!protoList.isModifiable()) {
            ProtoList mutableCopy = GeneratedMessage.mutableCopy(protoList);
            message.items = mutableCopy;
        }

        message.items.add(item);
    }

    @Override
    public final Object dynamicMethod(int method, Object arg1, Object arg2) {
        // The selector is shifted by one: method 1 returns the memoized flag, 3 the message info,
        // 4 a new message, 5 a new builder, and 6 the default instance. Method 2 and any other
        // value store 1 for a non-null arg1 or 0 for null as the memoized flag and return null.
        switch (method - 1) {
            case 0:
                return memoizedIsInitialized;
            case 2:
                return newMessageInfo(DEFAULT_INSTANCE,
                        "", new Object[]{"",
                                "",
                                "",
                                Item.class,
                                "",
                                "",
                                ""});
            case 3:
                return new MediaMessage();
            case 4:
                return new MediaMessageBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                byte result = (arg1 == null) ? (byte) 0 : (byte) 1;
                memoizedIsInitialized = result;
                return null;
        }
    }
}
