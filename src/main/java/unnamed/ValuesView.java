/*
 * Collection view over every value of a multimap. A new MultimapIterator is built for each
 * iteration, and size is read from the multimap on each call. Adding throws, because add keeps
 * AbstractCollection's default.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * All values of a multimap, key after key.
 */
public final class ValuesView extends AbstractCollection {
    public final MapBasedMultimap multimap;

    public ValuesView(MapBasedMultimap multimap) {
        this.multimap = multimap;
    }

    @Override
    public Iterator iterator() {
        return new MultimapIterator(multimap);
    }

    @Override
    public int size() {
        return multimap.size();
    }
}
