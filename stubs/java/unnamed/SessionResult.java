// Stand-in for a Play services client type: Play services are not rebuilt here.
package unnamed;

public final class SessionResult {
    public final int statusCode;
    public final String sessionToken;

    public SessionResult(int statusCode, String sessionToken) {
        this.statusCode = statusCode;
        this.sessionToken = sessionToken;
    }

    public static SessionResultBuilder builder() {
        return new SessionResultBuilder();
    }
}
