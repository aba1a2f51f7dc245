/*
 * Pairs a payload encoding with its bytes; the array is stored as given, not copied.
 */
package unnamed;

public final class EventPayload {
    public final PayloadEncoding encoding;
    public final byte[] bytes;

    public EventPayload(PayloadEncoding encoding, byte[] bytes) {
        this.encoding = encoding;
        this.bytes = bytes;
    }
}
