// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import android.content.Context;
import com.google.android.gms.ads.internal.client.zzq;

public final class AdClientRegistry {
    private static final AdClientRegistry INSTANCE = new AdClientRegistry();

    public static AdClientRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * No ad client exists here, so no manager is made.
     */
    public RemoteAdManager createAdManager(Context context, zzq adSize, String adUnitId, AdapterFactory adapters) {
        return null;
    }
}
