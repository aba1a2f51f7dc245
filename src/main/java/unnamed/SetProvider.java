/*
 * Supplies a raw Set for a given Key through its one method.
 */
package unnamed;

import java.util.Set;

public interface SetProvider {
    Set provideSet(Key key);
}
