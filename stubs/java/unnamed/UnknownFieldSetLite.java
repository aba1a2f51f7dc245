// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public final class UnknownFieldSetLite {
    private static final UnknownFieldSetLite EMPTY = new UnknownFieldSetLite();

    public static UnknownFieldSetLite c() {
        return EMPTY;
    }

    public static UnknownFieldSetLite f() {
        return new UnknownFieldSetLite();
    }

    public static UnknownFieldSetLite e(UnknownFieldSetLite first, UnknownFieldSetLite second) {
        return new UnknownFieldSetLite();
    }

    public int a() {
        return 0;
    }

    public int b() {
        return 0;
    }

    public void d(UnknownFieldSetLite other) {
    }

    public void j(int tag, Object value) {
    }

    public void h() {
    }

    public void k(ya5 output) {
    }
}
