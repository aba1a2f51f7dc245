// Stand-in for a store billing type: billing is not rebuilt here.
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * No store billing service exists here: every transaction fails as a dead remote would.
 */
public abstract class BaseProxy {
    public final IBinder remote;
    public final String descriptor;

    public BaseProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    public Parcel obtainData() {
        return Parcel.obtain();
    }

    public Parcel transact(int code, Parcel data) throws RemoteException {
        data.recycle();
        throw new RemoteException("No billing service");
    }
}
