/*
 * Turns a session result bundle into a SessionResult for the result listener, then asks the retry
 * handler to retry when the status is 8157.
 */
package unnamed;

import android.os.Bundle;

public final class SessionResultCallback extends SessionCallbackStub {
  public final SessionRetryHandler retryListener;
  public final SessionResultListener resultListener;

  public SessionResultCallback(SessionRetryHandler retryListener, SessionResultListener resultListener) {
    this.retryListener = retryListener;
    this.resultListener = resultListener;
  }

  @Override
  public final void onSessionResult(Bundle bundle) {
    // A bundle without statusCode is treated as 8150.
    int statusCode = bundle.getInt("statusCode", 8150);
    String sessionToken = bundle.getString("sessionToken");
    SessionResultBuilder builder = SessionResult.builder();
    builder.setStatusCode(statusCode);
    if (sessionToken != null) {
      builder.setSessionToken(sessionToken);
    }
    // The listener always hears the result before any retry starts.
    this.resultListener.onResult(builder.build());
    if (statusCode == 8157) {
      this.retryListener.retry();
    }
  }
}
