/*
 * Set view over a map's keys. It is backed directly by the map, so its size and iteration follow
 * the map's current contents.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * The keys of a multimap; read-only.
 */
public class KeySet extends AbstractSet {
    public final MapBasedMultimap multimap;
    public final Map map;

    public KeySet(MapBasedMultimap multimap, Map map) {
        this.multimap = multimap;
        this.map = map;
    }

    @Override
    public Iterator iterator() {
        // Wrapping the key set as unmodifiable makes the iterator's remove throw, so no key can be
        // dropped through this view.
        return Collections.unmodifiableSet(map.keySet()).iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}
