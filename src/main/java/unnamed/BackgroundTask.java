package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * The app's AsyncTask: subclasses do their work in doInBackground and get progress and the result
 * on the main looper. The static execute() runs a TaskCallback the same way, optionally with a
 * progress dialog shown when the work takes a while.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /** Work for execute(): doInBackground runs off the UI thread, its result goes to onPostExecute on it. */
    public interface TaskCallback {
        boolean doInBackground();

        void onPostExecute(boolean result);
    }

    /** Last step of a subclass's doInBackground; the result then goes to onPostExecute. */
    public void completeBackground() {
    }

    public static void execute(boolean showProgress, TaskCallback callback) {
        execute(null, showProgress, callback);
    }

    public static void execute(Activity activity, boolean showProgress, TaskCallback callback) {
        new CallbackTask(activity, showProgress, callback).executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    private static class CallbackTask extends BackgroundTask<Void, Void, Boolean> implements Runnable {
        private final Activity activity;
        private final boolean showProgress;
        private final TaskCallback callback;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private ProgressDialog progressDialog;

        CallbackTask(Activity activity, boolean showProgress, TaskCallback callback) {
            this.activity = activity;
            this.showProgress = showProgress;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            // The dialog appears only if the work is still running after half a second.
            if (showProgress && activity != null) handler.postDelayed(this, 500);
        }

        /** Shows the progress dialog. */
        @Override
        public void run() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.showDialog();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return callback.doInBackground();
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handler.removeCallbacks(this);
            if (progressDialog != null) progressDialog.dismissDialog();
            callback.onPostExecute(result != null && result);
        }
    }
}
