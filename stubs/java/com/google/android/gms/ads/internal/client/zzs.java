// Stand-in for the ad SDK type zzs: ads are not rebuilt here.
package com.google.android.gms.ads.internal.client;

public final class zzs {
}
