// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import android.content.Context;

public final class AsyncLoadTask implements Runnable {
    public final AsyncLoader loader;
    public final Context context;
    public final AsyncTask task;

    public AsyncLoadTask(AsyncLoader loader, Context context, AsyncTask task) {
        this.loader = loader;
        this.context = context;
        this.task = task;
    }

    @Override
    public void run() {
    }
}
