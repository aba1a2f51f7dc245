/*
 * Builder that starts on MediaMessage's shared default instance; the token argument is not used.
 */
package unnamed;

public final class MediaMessageBuilder extends MessageBase implements MediaMessageOrBuilder {
    public MediaMessageBuilder(Object token) {
        super(MediaMessage.getDefaultInstance());
    }
}
