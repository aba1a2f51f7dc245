// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import com.google.android.gms.ads.internal.client.zzs;

public interface rw3 {
    void r4(zzs adSize);
}
