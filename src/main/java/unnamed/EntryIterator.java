package unnamed;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Walks the keys of a wrapped map; each entry holds the key and the multimap's view of its values.
 */
public final class EntryIterator implements Iterator {
    public final MapWrapper map;
    private final Iterator entries;

    public EntryIterator(MapWrapper map) {
        this.map = map;
        this.entries = map.submap.entrySet().iterator();
    }

    @Override
    public boolean hasNext() {
        return entries.hasNext();
    }

    @Override
    public Object next() {
        Map.Entry entry = (Map.Entry) entries.next();
        Object key = entry.getKey();
        return new AbstractMap.SimpleImmutableEntry(key, map.multimap.createCollectionFor(key, (Collection) entry.getValue()));
    }
}
