/*
 * Returns a result future immediately after ensuring bootstrap initialization. The asynchronous
 * load is queued on the consent executor only while the network is connected.
 */
package unnamed;

import android.content.Context;

public final class AsyncLoader {

    public final ResultFuture load(Context context, int unused) {
        AsyncTask task = new AsyncTask();

        Bootstrap.ensureInitialized();

        if(NetworkUtils.isConnected(context)) {
            ConsentConfig.executor.execute(new AsyncLoadTask(this, context, task));
        }
        return task;
    }
}
