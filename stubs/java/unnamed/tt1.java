// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import android.os.IBinder;

public final class tt1 implements vt1 {
    private final IBinder remote;

    public tt1(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
