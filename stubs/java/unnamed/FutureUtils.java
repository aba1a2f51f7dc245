// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public final class FutureUtils {
    public static ListenableResult immediateFuture(Object value) {
        return new ListenableResult(value);
    }
}
