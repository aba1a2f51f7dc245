/*
 * MessageInfo whose three methods all fail, since throw null raises a NullPointerException on
 * every call.
 */
package unnamed;

public final class StubMessageInfoFactory implements MessageInfo {
    public StubMessageInfoFactory() {
    }

    @Override
    public final ProtoMessage getDefaultInstance() {
        throw null;
    }

    @Override
    public final int getSyntax() {
        throw null;
    }

    @Override
    public final boolean isSupported() {
        throw null;
    }

}
