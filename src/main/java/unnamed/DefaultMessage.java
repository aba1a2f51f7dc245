/*
 * Message whose starting state is the shared default DefaultMessageData instance.
 */
package unnamed;

public final class DefaultMessage extends MessageBase implements MessageLite {
    public DefaultMessage(BuilderToken token) {
        super(DefaultMessageData.getDefaultInstance());
    }
}
