/*
 * Empty Reader implementation that adds no state or behaviour of its own.
 */
package unnamed;

public final class DefaultSettings implements Reader {
    public DefaultSettings() {
    }

}
