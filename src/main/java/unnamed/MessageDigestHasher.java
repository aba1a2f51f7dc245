/*
 * Turns a space-separated list of colors into a short hash. Each color is parsed to an ARGB int,
 * and the ints are packed into bytes by a rule that depends on how many colors there are. The
 * bytes run through a freshly created digest, and the result is cut to at most four bytes. The
 * digest work runs under the shared lock, and a null digest yields an empty array.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

public final class MessageDigestHasher extends HasherBase {
    public MessageDigest digest;

    @Override
    public final byte[] hash(String string) {
        byte[] bs;
        byte[] bs2;
        String[] stringArray = string.split(" ");
        // A single color packs as its full four bytes in little-endian order, so 0xFF112233
        // becomes 33 22 11 FF.
        if (stringArray.length == 1) {
            int argb = ColorParser.parse(stringArray[0]);
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(argb);
            bs2 = byteBuffer.array();
        } else {
            if (stringArray.length < 5) {
                bs = new byte[stringArray.length + stringArray.length];
                for (int i2 = 0; i2 < stringArray.length; ++i2) {
                    int argb = ColorParser.parse(stringArray[i2]);
                    // For two to four colors, each folds to 16 bits as its high half XOR its low
                    // char, keeping the low 16 bits. For example, 0xFF112233 gives 0xDD22, stored
                    // low byte first as 22 DD.
                    int n2 = argb >> 16 ^ (char)argb;
                    byte[] byArray = new byte[]{(byte)n2, (byte)(n2 >> 8)};
                    int n3 = i2 + i2;
                    bs[n3] = byArray[0];
                    bs[n3 + 1] = byArray[1];
                }
            } else {
                bs = new byte[stringArray.length];
                for (int i2 = 0; i2 < stringArray.length; ++i2) {
                    int argb = ColorParser.parse(stringArray[i2]);
                    // Five or more colors fold to one byte each by XORing all four bytes, e.g.
                    // 0x01020304 gives 01^02^03^04 = 04.
                    bs[i2] = (byte)(argb & 0xFF ^ argb >> 8 & 0xFF ^ argb >> 16 & 0xFF ^ (byte)(argb >> 24));
                }
            }
            bs2 = bs;
        }
        this.digest = createDigest();
        Object object = this.lock;
        synchronized (object) {
            if (this.digest == null) {
                return new byte[0];
            }
            this.digest.reset();
            this.digest.update(bs2);
            byte[] byArray = this.digest.digest();
            // Digests shorter than four bytes are copied whole.
            int n4 = byArray.length > 4 ? 4 : byArray.length;
            byte[] byArray2 = new byte[n4];
            System.arraycopy(byArray, 0, byArray2, 0, n4);
            return byArray2;
        }
    }
}
