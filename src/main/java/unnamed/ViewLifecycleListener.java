/*
 * Forwards view lifecycle events to controllers: start starts one startable, stop stops the
 * primary then the secondary task, and clicks are ignored.
 */
package unnamed;

import android.view.View;

public final class ViewLifecycleListener implements ViewLifecycleCallback {
  public final ViewControllers controller;

  public ViewLifecycleListener(ViewLifecycleHost host, ViewControllers controller) {
    this.controller = controller;
  }

  @Override
  public final void onViewClick(View view) {
  }

  @Override
  public final void onStart() {
    this.controller.getStartable().start();
  }

  @Override
  public final void onStop() {
    this.controller.getPrimaryTask().stop();
    this.controller.getSecondaryTask().stop();
  }
}
