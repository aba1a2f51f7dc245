// Stand-in for an ad SDK measurement type: measurement is not rebuilt here.
package unnamed;

import android.os.Binder;

public abstract class BinderBase extends Binder {
    public BinderBase(String descriptor) {
    }
}
