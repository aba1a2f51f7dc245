/*
 * Builder seeded with the default RecordMessage; it adds no setters of its own.
 */
package unnamed;

public final class MessageBuilder extends ProtoBuilder implements ProtoMessageSource {
    public MessageBuilder(MessageBuilderAccess access) {
        super(RecordMessage.getDefaultInstance());
    }
}
