/*
 * Runs the owner's continuation on the request and reports the outcome to the owner's completion
 * source: canceled when the request was canceled, the exception when it throws, otherwise the
 * returned result.
 */
package unnamed;

public final class ResultTask implements Runnable {
    public final TaskRunner owner;
    public final Task request;

    public ResultTask(TaskRunner owner, Task request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void run() {
        if (this.request.isCanceled()) {
            TaskRunner.getCompletionSource(this.owner).setCanceled();
            return;
        }
        Object result;
        try {
            result = TaskRunner.getContinuation(this.owner).then(this.request);
        } catch (TaskException t) {
            // An Exception wrapped in a TaskException is reported unwrapped; when the cause is
            // null or not an Exception, the TaskException itself is reported.
            if (t.getCause() instanceof Exception) {
                TaskRunner.getCompletionSource(this.owner).setException((Exception) t.getCause());
                return;
            } else {
                TaskRunner.getCompletionSource(this.owner).setException(t);
                return;
            }
        } catch (Exception e) {
            TaskRunner.getCompletionSource(this.owner).setException(e);
            return;
        }
        TaskRunner.getCompletionSource(this.owner).setResult(result);
    }
}
