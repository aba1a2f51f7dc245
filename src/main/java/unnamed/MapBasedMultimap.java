/*
 * Multimap backed by a map from each key to the collection of its values, with totalSize caching
 * the sum of all collection sizes so size() needs no counting. Subclasses choose the collection
 * type through the create methods. The values, iterator, key set and asMap views are built over
 * this same multimap, and the static accessors let those helpers read the map and adjust
 * totalSize. Any change outside put, clear and removeValuesForKey must keep totalSize equal to the
 * summed collection sizes.
 */
package unnamed;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.RandomAccess;
import java.util.Set;
import java.util.SortedMap;

import javax.annotation.CheckForNull;

public abstract class MapBasedMultimap extends MultimapBase implements Serializable {
    public final transient Map map;
    public transient int totalSize;

    public MapBasedMultimap(Map map2) {
        // The map must start empty, because totalSize starts at 0 and would otherwise miss values
        // already present.
        PreconditionChecks.checkArgument(map2.isEmpty());
        this.map = map2;
    }

    public static int getTotalSize(MapBasedMultimap wrappedMultimap) {
        return wrappedMultimap.totalSize;
    }

    public static Map getMap(MapBasedMultimap wrappedMultimap) {
        return wrappedMultimap.map;
    }

    public static void setTotalSize(MapBasedMultimap wrappedMultimap, int i) {
        wrappedMultimap.totalSize = i;
    }

    public static void removeValuesForKey(MapBasedMultimap wrappedMultimap, Object key) {
        Map map2 = wrappedMultimap.map;
        Object removed = null;
        try {
            // A map that rejects the key's type or a null key throws here, and that is treated as
            // having no mapping.
            removed = map2.remove(key);
        } catch (ClassCastException | NullPointerException e) {
        }
        Collection collection2 = (Collection) removed;
        if (collection2 != null) {
            int size = collection2.size();
            // The size is read before clearing, and clearing makes any wrapped view still holding
            // this collection see it empty.
            collection2.clear();
            wrappedMultimap.totalSize -= size;
        }
    }

    public abstract Collection createCollection();

    public abstract Collection createCollectionFrom(Collection collection);

    public abstract Collection createCollectionFor(Object obj, Collection collection);

    @Override
    public final int size() {
        return this.totalSize;
    }

    @Override
    public final boolean put(Object key, Object value) {
        Collection collection = (Collection) this.map.get(key);
        if (collection == null) {
            Collection collection2 = createCollection();
            if (collection2.add(value)) {
                this.totalSize++;
                // A key is mapped only after its first value is stored, so put never leaves a key
                // mapped to an empty collection.
                this.map.put(key, collection2);
                return true;
            }
            throw new AssertionError("New Collection violated the Collection spec");
        } else if (!collection.add(value)) {
            return false;
        } else {
            this.totalSize++;
            return true;
        }
    }

    public final List wrapList(Object key, List list, @CheckForNull ParentCollection ancestor) {
        // A RandomAccess list keeps that marker in its wrapper, so callers can still detect fast
        // indexed access.
        return list instanceof RandomAccess ? new RandomAccessWrappedList(this, key, list, ancestor) : new WrappedList(this, key, list, ancestor);
    }

    @Override
    public final Collection values() {
        return new ValuesView(this);
    }

    @Override
    public final Iterator iterator() {
        return new MultimapIterator(this);
    }

    public final Map createAsMap() {
        Map map2 = this.map;
        // NavigableMap is tested before SortedMap because every NavigableMap is also a SortedMap.
        if (map2 instanceof NavigableMap) {
            return new NavigableWrappedMap(this, (NavigableMap) this.map);
        }
        if (map2 instanceof SortedMap) {
            return new SortedWrappedMap(this, (SortedMap) this.map);
        }
        return new MapWrapper(this, this.map);
    }

    @Override
    public final void clear() {
        for (Collection collection : (Collection<Collection>) this.map.values()) {
            collection.clear();
        }
        this.map.clear();
        this.totalSize = 0;
    }

    public final Set createKeySet() {
        Map map2 = this.map;
        if (map2 instanceof NavigableMap) {
            return new NavigableKeySet(this, (NavigableMap) this.map);
        }
        if (map2 instanceof SortedMap) {
            return new SortedKeySet(this, (SortedMap) this.map);
        }
        return new KeySet(this, this.map);
    }
}
