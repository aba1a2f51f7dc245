/*
 * Wraps a sorted submap of a multimap, handing both unchanged to MapWrapper.
 */
package unnamed;

import java.util.SortedMap;

public class SortedWrappedMap extends MapWrapper {
    public SortedWrappedMap(MapBasedMultimap multimap, SortedMap submap) {
        super(multimap, submap);
    }
}
