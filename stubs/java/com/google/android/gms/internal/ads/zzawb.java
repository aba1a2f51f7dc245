// Stand-in for the ad SDK type zzawb: ads are not rebuilt here.
package com.google.android.gms.internal.ads;

import java.io.InputStream;

public final class zzawb {
    public boolean Z() {
        return false;
    }

    public InputStream X() {
        return null;
    }

    public boolean Y() {
        return false;
    }

    public boolean b0() {
        return false;
    }

    public long V() {
        return 0;
    }

    public boolean a0() {
        return false;
    }
}
