// Stand-in for the ad SDK type zzw: ads are not rebuilt here.
package com.google.android.gms.ads.internal.client;

public final class zzw {
    public zzw(int adType) {
    }
}
