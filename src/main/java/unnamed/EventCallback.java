/*
 * A single callback method, invoke, taking no arguments and returning nothing.
 */
package unnamed;

public interface EventCallback {
    void invoke();
}
