/*
 * Builder that passes its default message instance to ProtoBuilder and adds nothing more.
 */
package unnamed;

public abstract class LiteMessageBuilder extends ProtoBuilder {
    public LiteMessageBuilder(GeneratedMessage defaultInstance) {
        super(defaultInstance);
    }
}
