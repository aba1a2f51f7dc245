/*
 * Receives a result object together with the ConnectionHandle it came from.
 */
package unnamed;

public interface ResultCallback {
    public void onResult(Object data, ConnectionHandle connection);
}
