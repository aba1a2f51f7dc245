/*
 * A KeySet built from a multimap and a SortedMap, both handed unchanged to KeySet.
 */
package unnamed;

import java.util.SortedMap;

public class SortedKeySet extends KeySet {
    public SortedKeySet(MapBasedMultimap multimap, SortedMap map) {
        super(multimap, map);
    }
}
