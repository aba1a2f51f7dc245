// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import android.content.Context;

public final class ContextTaskRunner {
    public final TaskExecutor executor;
    public final Context context;

    public ContextTaskRunner(TaskExecutor executor, Context context) {
        this.executor = executor;
        this.context = context;
    }
}
