// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public class MetricsService {
    public static MetricsService getRecorder(MetricsService service) {
        return service;
    }

    public void recordFailure(int code, long elapsedMillis, String message) {
    }

    public void recordComplete(int code, long elapsedMillis) {
    }
}
