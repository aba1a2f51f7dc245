// Stand-in for a Play services client type: Play services are not rebuilt here.
package unnamed;

import android.os.RemoteException;

public class RemoteServiceClient {
    public Service service;

    public static Service getService(RemoteServiceClient client) {
        return client.service;
    }

    public interface Service {
        void registerCallback(RemoteCallback callback) throws RemoteException;
    }
}
