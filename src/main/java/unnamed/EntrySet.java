/*
 * Entry-set view over a MapWrapper: membership is checked against the wrapper's submap entries,
 * iteration goes through EntryIterator, and removing an entry drops every value stored under that
 * entry's key in the backing multimap.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;

import javax.annotation.CheckForNull;

public final class EntrySet extends MapEntrySet {
    public final MapWrapper map;

    public EntrySet(MapWrapper map) {
        this.map = map;
    }

    @Override
    public final boolean contains(@CheckForNull Object o) {
        return Collections2.safeContains(this.map.submap.entrySet(), o);
    }

    @Override
    public final Map map() {
        return this.map;
    }

    @Override
    public final Iterator iterator() {
        return new EntryIterator(this.map);
    }

    @Override
    public final boolean remove(@CheckForNull Object o) {
        if (!contains(o)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) o;
        // Throws NullPointerException for a null entry before its key is used.
        entry.getClass();
        MapBasedMultimap.removeValuesForKey(this.map.multimap, entry.getKey());
        return true;
    }
}
