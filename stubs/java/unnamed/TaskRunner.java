// Stand-in for a Play services client type: Play services are not rebuilt here.
package unnamed;

/**
 * Holds a continuation and the completion source it feeds; the static getters only return those
 * two fields.
 */
public final class TaskRunner {
    public final Continuation continuation;
    public final CompletionSource completionSource;

    public TaskRunner(Continuation continuation, CompletionSource completionSource) {
        this.continuation = continuation;
        this.completionSource = completionSource;
    }

    public static CompletionSource getCompletionSource(TaskRunner runner) {
        return runner.completionSource;
    }

    public static Continuation getContinuation(TaskRunner runner) {
        return runner.continuation;
    }

    public interface Continuation {
        Object then(Task task) throws Exception;
    }

    public interface CompletionSource {
        void setResult(Object result);

        void setException(Exception error);

        void setCanceled();
    }
}
