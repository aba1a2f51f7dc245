/*
 * Spreads hash code bits by multiply, rotate by 15, multiply; null hashes like 0, which mixes to
 * 0.
 */
package unnamed;

import javax.annotation.CheckForNull;

public final class HashMixer {

    public static int mixHash(int i) {
        return (int) (Integer.rotateLeft((int) (i * -862048943L), 15) * 461845907L);
    }

    public static int hashOf(@CheckForNull Object obj) {
        return mixHash(obj == null ? 0 : obj.hashCode());
    }
}
