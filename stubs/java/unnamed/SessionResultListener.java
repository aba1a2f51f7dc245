// Stand-in for a Play services client type: Play services are not rebuilt here.
package unnamed;

public interface SessionResultListener {
    void onResult(SessionResult result);
}
