/*
 * Hands the stored zzs ad size to the target given to b(), which must be an rw3, through its r4
 * method.
 */
package unnamed;

import com.google.android.gms.ads.internal.client.zzs;

public final class AdSizeConsumer implements v85 {
    public final zzs adSize;

    public AdSizeConsumer(zzs adSize) {
        this.adSize = adSize;
    }

    @Override
    public final void b(Object target) {
        ((rw3) target).r4(adSize);
    }
}
