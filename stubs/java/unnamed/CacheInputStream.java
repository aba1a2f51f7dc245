// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import java.io.InputStream;
import java.io.PushbackInputStream;

public final class CacheInputStream extends PushbackInputStream {
    public CacheInputStream(CacheSession session, InputStream in, int size) {
        super(in, size);
    }
}
