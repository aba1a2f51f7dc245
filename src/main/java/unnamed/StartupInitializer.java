/*
 * Declares one no-argument start method, so a lambda can implement it.
 */
package unnamed;

public interface StartupInitializer {
    void start();
}
