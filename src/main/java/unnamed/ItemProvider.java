/*
 * Single-method supplier whose get returns an untyped object.
 */
package unnamed;

public interface ItemProvider {
    Object get();
}
