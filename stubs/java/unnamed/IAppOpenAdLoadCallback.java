// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import android.os.IInterface;
import com.google.android.gms.ads.internal.client.zze;

public interface IAppOpenAdLoadCallback extends IInterface {
    void onAdLoaded(IAppOpenAd appOpenAd);

    void onAdFailedToLoad(zze error);
}
