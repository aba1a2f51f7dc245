// Stand-in for a Play services client type: Play services are not rebuilt here.
package unnamed;

import android.os.RemoteException;

public abstract class RemoteCall {
    public final RemoteServiceClient client;

    public RemoteCall(RemoteServiceClient client, boolean needsService) {
        this.client = client;
    }

    public abstract void execute() throws RemoteException;

    public void onFailure() {
    }
}
