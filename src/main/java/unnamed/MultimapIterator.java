/*
 * Flattens a map-based multimap into one run of values by chaining an iterator over the backing
 * map's value collections with an iterator over the current one.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks every value of a multimap, one key's collection after the other.
 */
public final class MultimapIterator implements Iterator {
    private final Iterator collections;
    private Iterator values = Collections.emptyIterator();

    public MultimapIterator(MapBasedMultimap multimap) {
        this.collections = MapBasedMultimap.getMap(multimap).values().iterator();
    }

    @Override
    public boolean hasNext() {
        // Skips empty collections, so for collections [], [a], [] the walk yields a and then
        // reports no more values.
        while (!values.hasNext() && collections.hasNext()) {
            values = ((Collection) collections.next()).iterator();
        }
        return values.hasNext();
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return values.next();
    }
}
