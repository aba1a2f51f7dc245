// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import android.os.RemoteException;
import com.google.android.gms.ads.internal.client.zzw;

public interface RemoteAdManager {
    void setConfiguration(zzw configuration) throws RemoteException;

    void setLoadListener(LoadListenerAdapter listener) throws RemoteException;

    void submitRequest(Object request) throws RemoteException;
}
