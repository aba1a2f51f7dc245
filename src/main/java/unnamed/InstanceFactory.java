/*
 * Single-method factory whose provide returns an untyped object.
 */
package unnamed;

public interface InstanceFactory {
    Object provide();
}
