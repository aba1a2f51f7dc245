// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import java.security.MessageDigest;

public abstract class HasherBase {
    public final Object lock = new Object();

    public abstract byte[] hash(String value);

    /**
     * No digest is made here, so hash gives an empty array.
     */
    public MessageDigest createDigest() {
        return null;
    }
}
