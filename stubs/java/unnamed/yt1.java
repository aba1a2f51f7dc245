// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import android.os.IInterface;
import com.google.android.gms.ads.internal.client.zze;

public interface yt1 extends IInterface {
    void P6(vt1 appOpenAd);

    void o5(zze error);
}
