/*
 * Clock that reports the current system time in milliseconds since the epoch.
 */
package unnamed;

public class WallClock implements Clock {

    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }
}
