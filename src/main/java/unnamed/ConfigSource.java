/*
 * An interface with a single method, build(), which returns an untyped Object.
 */
package unnamed;

public interface ConfigSource {
    Object build();
}
