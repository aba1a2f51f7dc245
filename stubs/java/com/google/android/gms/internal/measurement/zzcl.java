// Stand-in for the ad SDK type zzcl: ads are not rebuilt here.
package com.google.android.gms.internal.measurement;

public final class zzcl {
}
