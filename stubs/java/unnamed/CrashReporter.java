// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public final class CrashReporter {
    private static final CrashReporter REPORTER = new CrashReporter();

    public static CrashReporter getReporter() {
        return REPORTER;
    }

    public void reportException(Throwable error, String tag) {
    }
}
