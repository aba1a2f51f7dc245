/*
 * Immutable record of an InputStream plus its length and whether it is rewindable, compressed or
 * buffered; each getter returns its field as stored.
 */
package unnamed;

import java.io.InputStream;

public final class StreamDescriptor {
    public final InputStream stream;
    public final boolean rewindable;
    public final boolean compressed;
    public final long length;
    public final boolean buffered;

    public StreamDescriptor(InputStream stream, boolean rewindable, boolean compressed, long length, boolean buffered) {
        this.stream = stream;
        this.rewindable = rewindable;
        this.compressed = compressed;
        this.length = length;
        this.buffered = buffered;
    }

    /**
     * Arguments map in order: z to rewindable, z2 to compressed, j to length, z3 to buffered.
     */
    public static StreamDescriptor create(InputStream stream, boolean z, boolean z2, long j, boolean z3) {
        return new StreamDescriptor(stream, z, z2, j, z3);
    }

    public final long getLength() {
        return length;
    }

    public final InputStream getStream() {
        return stream;
    }

    public final boolean isRewindable() {
        return rewindable;
    }

    public final boolean isBuffered() {
        return buffered;
    }

    public final boolean isCompressed() {
        return compressed;
    }
}
