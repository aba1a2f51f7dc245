package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the generated messages. dynamicMethod answers the runtime's requests by number:
 * 4 makes a new mutable instance, 5 a new builder.
 */
public abstract class GeneratedMessage implements LiteMessage {
    public static final int NEW_MUTABLE_INSTANCE = 4;
    public static final int NEW_BUILDER = 5;
    private static final Map<Class<?>, GeneratedMessage> defaultInstances = new ConcurrentHashMap<>();

    public abstract Object dynamicMethod(int method, Object arg1, Object arg2);

    public Object createBuilder() {
        return dynamicMethod(NEW_BUILDER, null, null);
    }

    public static void registerDefaultInstance(Class<?> type, GeneratedMessage defaultInstance) {
        defaultInstances.put(type, defaultInstance);
    }

    public static ProtoList emptyProtobufList() {
        return ProtoArrayList.EMPTY;
    }

    /**
     * A copy with room to grow: twice the size, or 10 for an empty list.
     */
    public static ProtoList mutableCopy(ProtoList list) {
        int size = list.size();
        return list.mutableCopyWithCapacity(size == 0 ? 10 : size * 2);
    }

    public static Object newMessageInfo(GeneratedMessage defaultInstance, String info, Object[] objects) {
        return new PackedMessageInfo(defaultInstance, info, objects);
    }
}
