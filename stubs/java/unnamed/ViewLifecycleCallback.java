// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import android.view.View;

public interface ViewLifecycleCallback {
    void onViewClick(View view);

    void onStart();

    void onStop();
}
