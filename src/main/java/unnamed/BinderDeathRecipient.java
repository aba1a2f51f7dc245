/*
 * Runs once a service binder is available. It stores the binder's interface on the owner's client,
 * notifies the client and clears its bound flag, then runs the queued tasks.
 */
package unnamed;

import android.os.IBinder;

import java.util.Iterator;

public final class BinderDeathRecipient extends ClientTask {
    public final IBinder binder;
    public final ClientServiceConnection owner;

    public BinderDeathRecipient(ClientServiceConnection owner, IBinder binder) {
        this.owner = owner;
        this.binder = binder;
    }

    @Override
    public final void execute() {
        ServiceClient.setService(owner.client, RemoteServiceStub.asInterface(binder));
        ServiceClient.onServiceAttached(owner.client);
        ServiceClient.setBound(owner.client, false);
        // Queued runnables run only after the service is set, and the list is cleared after the
        // loop; if a task throws, the rest are skipped and the list stays filled.
        Iterator runnableIterator = ServiceClient.getPendingTasks(owner.client).iterator();
        while (runnableIterator.hasNext()) {
            ((Runnable) runnableIterator.next()).run();
        }
        ServiceClient.getPendingTasks(owner.client).clear();
    }
}
