/*
 * Completion callback that reports any failure to the crash reporter under the tag given at
 * construction and ignores success.
 */
package unnamed;

public final class CrashReportingCallback implements CompletionCallback {
    public final String tag;

    public CrashReportingCallback(String tag) {
        this.tag = tag;
    }

    @Override
    public final void onError(Throwable th) {
        CrashReporter.getReporter().reportException(th, this.tag);
    }

    @Override
    public final void onSuccess(Object obj) {
    }
}
