// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public interface ThreadFactoryCreator {
    Thread createThread(String name, Runnable runnable);
}
