/*
 * Yields map items either by position or through an explicit index table, with the item lookup
 * left to a subclass.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterator over a CompactMap's entry indices (all of them, or the given ones) that yields getItem(index). */
public abstract class IndexedIterator implements Iterator<Object> {
    private final CompactMap map;
    private final int[] indices;
    private int position;

    protected IndexedIterator(CompactMap map, int[] indices) {
        this.map = map;
        this.indices = indices;
    }

    public abstract Object getItem(int index);

    @Override
    public boolean hasNext() {
        // With null indices, the map size is read on every call, so a size change during iteration
        // is seen.
        return position < (indices != null ? indices.length : map.size());
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // With indices [4, 7], next() yields getItem(4) and then getItem(7). With null indices,
        // the positions 0, 1, 2 and so on are used directly.
        int index = indices != null ? indices[position] : position;
        position++;
        return getItem(index);
    }
}
