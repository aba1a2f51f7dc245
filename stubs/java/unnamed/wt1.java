// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import android.os.IBinder;
import com.google.android.gms.ads.internal.client.zze;

public final class wt1 implements yt1 {
    private final IBinder remote;

    public wt1(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void P6(vt1 appOpenAd) {
    }

    @Override
    public void o5(zze error) {
    }
}
