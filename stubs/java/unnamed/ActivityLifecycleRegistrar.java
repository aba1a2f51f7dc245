// Stand-in for a Play services client type: Play services are not rebuilt here.
package unnamed;

import android.app.Application;

/**
 * One lifecycle step to hand to each registered callback.
 */
public interface ActivityLifecycleRegistrar {
    void dispatch(Application.ActivityLifecycleCallbacks callback);
}
