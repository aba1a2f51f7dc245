/*
 * When run, cancels the future with interruption only if the task has been cancelled by then;
 * otherwise it does nothing.
 */
package unnamed;

import java.util.concurrent.Future;

public final class FutureCanceller implements Runnable {
    public final AsyncTask2 task;
    public final Future future;

    @Override
    public final void run() {
        if (this.task.isCancelled()) {
            this.future.cancel(true);
        }
    }

    public FutureCanceller(AsyncTask2 task, Future future) {
        this.task = task;
        this.future = future;
    }
}
