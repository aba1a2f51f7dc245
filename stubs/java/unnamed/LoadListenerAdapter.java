// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public final class LoadListenerAdapter {
    public final AdBase.LoadCallback callback;
    public final String adUnitId;

    public LoadListenerAdapter(AdBase.LoadCallback callback, String adUnitId) {
        this.callback = callback;
        this.adUnitId = adUnitId;
    }
}
