/*
 * Describes a message type by its default instance, an integer syntax code and a support flag.
 */
package unnamed;

public interface MessageInfo {
    ProtoMessage getDefaultInstance();

    int getSyntax();

    boolean isSupported();
}
