// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import android.os.IBinder;
import com.google.android.gms.ads.internal.client.zze;

public final class AppOpenAdLoadCallbackProxy implements IAppOpenAdLoadCallback {
    private final IBinder remote;

    public AppOpenAdLoadCallbackProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void onAdLoaded(IAppOpenAd appOpenAd) {
    }

    @Override
    public void onAdFailedToLoad(zze error) {
    }
}
