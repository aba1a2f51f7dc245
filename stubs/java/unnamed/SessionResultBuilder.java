// Stand-in for a Play services client type: Play services are not rebuilt here.
package unnamed;

public final class SessionResultBuilder {
    private int statusCode;
    private String sessionToken;

    public SessionResultBuilder setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public SessionResultBuilder setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
        return this;
    }

    public SessionResult build() {
        return new SessionResult(statusCode, sessionToken);
    }
}
