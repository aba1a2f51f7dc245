/*
 * Keeps a multimap's bookkeeping in step with one key's list. Set only replaces an element, so it
 * leaves the counts alone. Add and remove adjust the multimap's total size by one. They also put
 * the key back in the map or drop it, depending on whether the list is empty.
 */
package unnamed;

import java.util.AbstractList;
import java.util.List;

/**
 * Live view of the values of one key. Changes go to the backing list and keep the multimap's
 * total size and its key entry up to date.
 */
public class WrappedList extends AbstractList implements ParentCollection {
    public final MapBasedMultimap multimap;
    public final Object key;
    public final List delegate;

    public WrappedList(MapBasedMultimap multimap, Object key, List delegate, ParentCollection ancestor) {
        this.multimap = multimap;
        this.key = key;
        this.delegate = delegate;
    }

    @Override
    public Object get(int index) {
        return delegate.get(index);
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public Object set(int index, Object element) {
        return delegate.set(index, element);
    }

    @Override
    public void add(int index, Object element) {
        delegate.add(index, element);
        MapBasedMultimap.setTotalSize(multimap, MapBasedMultimap.getTotalSize(multimap) + 1);
        // The first element after the list was empty puts the list back under its key. Remove
        // drops an empty list from the map, so without this step values added later would be
        // counted in the total but unreachable by key.
        if (delegate.size() == 1) {
            MapBasedMultimap.getMap(multimap).put(key, delegate);
        }
    }

    @Override
    public Object remove(int index) {
        Object removed = delegate.remove(index);
        MapBasedMultimap.setTotalSize(multimap, MapBasedMultimap.getTotalSize(multimap) - 1);
        // Drops the key once its last value goes, so the map never holds an empty list.
        // AbstractList routes iterator removal and clear through remove(int), so they keep these
        // counts too.
        if (delegate.isEmpty()) {
            MapBasedMultimap.getMap(multimap).remove(key);
        }
        return removed;
    }
}
