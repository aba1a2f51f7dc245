/*
 * Key-to-values view over a navigable submap; all behavior comes from SortedWrappedMap.
 */
package unnamed;

import java.util.NavigableMap;

public final class NavigableWrappedMap extends SortedWrappedMap {
    public NavigableWrappedMap(MapBasedMultimap multimap, NavigableMap submap) {
        super(multimap, submap);
    }
}
