/*
 * Key set over a navigable backing map, adding nothing to SortedKeySet.
 */
package unnamed;

import java.util.NavigableMap;

public final class NavigableKeySet extends SortedKeySet {
    public NavigableKeySet(MapBasedMultimap multimap, NavigableMap map) {
        super(multimap, map);
    }
}
