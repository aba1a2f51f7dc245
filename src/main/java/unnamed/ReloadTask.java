/*
 * Runnable that, when run, passes its stored Reloader to Reloader.reload.
 */
package unnamed;

public final class ReloadTask implements Runnable {
    public final Reloader target;

    public ReloadTask(Reloader target) {
        this.target = target;
    }

    @Override
    public final void run() {
        Reloader.reload(this.target);
    }
}
