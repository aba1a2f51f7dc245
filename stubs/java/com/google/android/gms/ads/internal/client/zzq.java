// Stand-in for the ad SDK type zzq: ads are not rebuilt here.
package com.google.android.gms.ads.internal.client;

public final class zzq {
    public static zzq W() {
        return new zzq();
    }
}
