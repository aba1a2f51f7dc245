/*
 * Callback that ignores success and reports any failure's throwable to the shared CrashReporter
 * under its fixed tag.
 */
package unnamed;

public final class ActiveViewJsCallback implements ResultCallback4 {
    public final String tag;

    @Override
    public final void onSuccess(Object obj) {
    }

    public ActiveViewJsCallback(String logTag) {
        this.tag = "ActiveViewListener.callActiveViewJs";
    }

    @Override
    public final void onFailure(Throwable th) {
        CrashReporter.getReporter().reportException(th, this.tag);
    }
}
