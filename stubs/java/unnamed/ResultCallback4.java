// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public interface ResultCallback4 {
    void onSuccess(Object result);

    void onFailure(Throwable error);
}
