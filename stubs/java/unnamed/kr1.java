// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import android.os.Binder;
import android.os.Parcel;

public abstract class kr1 extends Binder {
    public kr1(String descriptor) {
    }

    public abstract boolean j7(int code, Parcel data, Parcel reply, int flags);
}
