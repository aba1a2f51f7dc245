// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

/**
 * Keeps no fields, unlike protobuf's: stores and merges are dropped, copies start empty, writeTo
 * writes nothing.
 */
public final class UnknownFieldSetLite {
    private static final UnknownFieldSetLite EMPTY = new UnknownFieldSetLite();

    public static UnknownFieldSetLite getDefaultInstance() {
        return EMPTY;
    }

    public static UnknownFieldSetLite newInstance() {
        return new UnknownFieldSetLite();
    }

    public static UnknownFieldSetLite mutableCopyOf(UnknownFieldSetLite first, UnknownFieldSetLite second) {
        return new UnknownFieldSetLite();
    }

    public int a() {
        return 0;
    }

    public int b() {
        return 0;
    }

    public void mergeFrom(UnknownFieldSetLite other) {
    }

    public void storeField(int tag, Object value) {
    }

    public void h() {
    }

    public void writeTo(ya5 output) {
    }
}
