/*
 * Replays a save-instance-state event: holds one activity and its state bundle, and on dispatch
 * hands both to the given lifecycle callbacks' onActivitySaveInstanceState. The registry argument
 * is not kept.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class ActivityStateSaver implements ActivityLifecycleRegistrar {
  public final Activity activity;
  public final Bundle savedState;

  public ActivityStateSaver(Owner registry, Activity activity, Bundle savedState) {
    this.activity = activity;
    this.savedState = savedState;
  }

  @Override
  public final void dispatch(Application.ActivityLifecycleCallbacks lifecycleCallbacks) {
    lifecycleCallbacks.onActivitySaveInstanceState(activity, savedState);
  }
}
