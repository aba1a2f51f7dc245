// Stand-in for the ad SDK type zzawe: ads are not rebuilt here.
package com.google.android.gms.internal.ads;

public final class zzawe {
}
