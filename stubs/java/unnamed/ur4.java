// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public final class ur4 {
    private static final ur4 EMPTY = new ur4();

    public static ur4 c() {
        return EMPTY;
    }

    public static ur4 f() {
        return new ur4();
    }

    public static ur4 e(ur4 first, ur4 second) {
        return new ur4();
    }

    public int a() {
        return 0;
    }

    public int b() {
        return 0;
    }

    public void d(ur4 other) {
    }

    public void j(int tag, Object value) {
    }

    public void h() {
    }

    public void k(ya5 output) {
    }
}
