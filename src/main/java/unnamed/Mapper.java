/*
 * Single-method interface that turns an Input into an arbitrary result object.
 */
package unnamed;

public interface Mapper {
  Object map(Input input);
}
