// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public interface MetricsListener {
    void onFailure(int code, long startMillis, String message);

    void onComplete(int code, long startMillis);
}
