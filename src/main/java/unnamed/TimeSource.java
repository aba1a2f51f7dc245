/*
 * Supplies a time reading as a long through getTime.
 */
package unnamed;

public interface TimeSource {
    long getTime();
}
