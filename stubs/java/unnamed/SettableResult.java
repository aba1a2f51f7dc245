// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public final class SettableResult {
    public Object value;
    public Exception error;

    public void set(Object value) {
        this.value = value;
    }

    public void setException(Exception error) {
        this.error = error;
    }
}
