/*
 * Accepts a Runnable through one execute method; implementations decide when and on which thread
 * it runs.
 */
package unnamed;

public interface TaskExecutor {
    void execute(Runnable task);
}
