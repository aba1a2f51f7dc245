/*
 * Remote call that registers callback with the owner's service; if the call fails, onFailure
 * delivers a null result to the same callback instead.
 */
package unnamed;

import android.os.RemoteException;

public final class ConnectionTask extends RemoteCall {
    public final RemoteCallback callback;
    public final RemoteServiceClient owner;

    public ConnectionTask(RemoteServiceClient owner, RemoteCallback callback) {
        super(owner, true);
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void execute() throws RemoteException {
        NullChecks.checkNotNull(RemoteServiceClient.getService(owner)).registerCallback(callback);
    }

    @Override
    public final void onFailure() {
        callback.deliverResult(null);
    }
}
