// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import android.os.IBinder;

public final class AppOpenAdProxy implements IAppOpenAd {
    private final IBinder remote;

    public AppOpenAdProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
