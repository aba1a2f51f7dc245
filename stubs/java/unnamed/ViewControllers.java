// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public interface ViewControllers {
    Startable getStartable();

    Stoppable getPrimaryTask();

    Stoppable getSecondaryTask();

    interface Startable {
        void start();
    }

    interface Stoppable {
        void stop();
    }
}
