/*
 * Passes metric callbacks to the service's recorder, turning the start time j into an elapsed
 * duration.
 */
package unnamed;

public final class ForwardingMetricsListener implements MetricsListener {
    public final MetricsService service;

    public ForwardingMetricsListener(MetricsService service) {
        this.service = service;
    }

    @Override
    public final void onFailure(int i, long j, String str) {
        // j is compared with epoch milliseconds, so a j taken 1000 ms ago records 1000.
        MetricsService.getRecorder(this.service).recordFailure(i, System.currentTimeMillis() - j, str);
    }

    @Override
    public final void onComplete(int i, long j) {
        MetricsService.getRecorder(this.service).recordComplete(i, System.currentTimeMillis() - j);
    }
}
