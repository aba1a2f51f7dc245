// Stand-in for a Play services client type: Play services are not rebuilt here.
package unnamed;

import android.os.IBinder;

public final class RemoteServiceStub {
    public static Object asInterface(IBinder binder) {
        return binder;
    }
}
