// Stand-in for the ad SDK type zze: ads are not rebuilt here.
package com.google.android.gms.ads.internal.client;

import android.os.Parcelable;

public final class zze {
    public static final Parcelable.Creator<zze> CREATOR = null;
}
