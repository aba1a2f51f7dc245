package unnamed;

/**
 * Strategy for a platform that cannot record suppressed exceptions: nothing is recorded.
 */
public class BaseStrategy {
    public void suppress(Throwable cause, Throwable exception) {
    }
}
