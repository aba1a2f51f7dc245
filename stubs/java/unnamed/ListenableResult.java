// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public final class ListenableResult {
    public final Object value;

    public ListenableResult(Object value) {
        this.value = value;
    }
}
