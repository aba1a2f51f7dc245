/*
 * Offers a single method, load, which returns an untyped Object whose meaning each implementation
 * sets.
 */
package unnamed;

public interface DataSource {
    Object load();
}
