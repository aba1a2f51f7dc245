/*
 * A map that keeps its entries in two parallel arrays, where keys[i] pairs with values[i] for
 * every i below size. Each lookup is a linear scan. put either overwrites a value in place or
 * appends at index size. Iteration over entries is handed to MapEntryIterator.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Small map kept in two parallel arrays; entries are addressed by their index. */
public class CompactMap extends AbstractMap<Object, Object> {
    /**
     * There is room for four entries at the start. Slots at or past size hold nothing meaningful.
     */
    Object[] keys = new Object[4];
    Object[] values = new Object[4];
    int size;

    /**
     * Uses null-aware equality and returns -1 when the key is absent, so each get or put costs
     * time in proportion to size.
     */
    int indexOf(Object key) {
        for (int i = 0; i < size; i++) {
            if (key == null ? keys[i] == null : key.equals(keys[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object get(Object key) {
        int i = indexOf(key);
        // A missing key and a key mapped to null both give null.
        return i < 0 ? null : values[i];
    }

    @Override
    public Object put(Object key, Object value) {
        int i = indexOf(key);
        // For a known key, the value is replaced, size stays the same and the old value is
        // returned.
        if (i >= 0) {
            Object old = values[i];
            values[i] = value;
            return old;
        }
        // Both arrays double together so they stay the same length: 4, then 8, then 16.
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        keys[size] = key;
        // The post-increment stores the value at the old size, then counts the new entry.
        values[size++] = value;
        return null;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        return new AbstractSet<Map.Entry<Object, Object>>() {
            @Override
            @SuppressWarnings("unchecked")
            public Iterator<Map.Entry<Object, Object>> iterator() {
                // The double cast through Iterator<?> lets the iterator be returned as the entry
                // iterator type.
                return (Iterator<Map.Entry<Object, Object>>) (Iterator<?>) new MapEntryIterator(CompactMap.this);
            }

            @Override
            public int size() {
                return size;
            }
        };
    }
}
