/*
 * Reports a message type's default instance, whether it is proto2, and its syntax code.
 */
package unnamed;

public interface MessageSchemaInfo {
    LiteMessage getDefaultInstance();

    boolean isProto2();

    int getSyntax();
}
