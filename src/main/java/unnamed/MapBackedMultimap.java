/*
 * Supplies each key of a map-based multimap with a new, empty ArrayList as its value collection,
 * and exposes the parent's wrapList under a final name.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Multimap that keeps each key's values in an ArrayList.
 */
public abstract class MapBackedMultimap extends MapBasedMultimap {
    public MapBackedMultimap(Map map) {
        super(map);
    }

    @Override
    public Collection createCollection() {
        return new ArrayList();
    }

    public final Collection wrapListView(Object key, List list, ParentCollection ancestor) {
        return wrapList(key, list, ancestor);
    }
}
