package unnamed;

import android.app.Activity;
import android.app.Application;

/**
 * Forwards the pause of one activity to a lifecycle callback.
 */
public final class ActivityPauseNotifier implements ActivityLifecycleRegistrar {

    public final Activity activity;

    public ActivityPauseNotifier(LifecycleCallbackDispatcher dispatcher, Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void dispatch(Application.ActivityLifecycleCallbacks callback) {
        callback.onActivityPaused(activity);
    }
}
