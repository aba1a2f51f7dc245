/*
 * Creates collections presized for an expected element count, so hash tables at the default 0.75
 * load factor can hold that many entries without resizing.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public final class CollectionFactory {
    public static <K, V> HashSet<K> newHashSet(int size) {
        return new HashSet<K>(calculateCapacity(size));
    }

    public static <K, V> LinkedHashMap<K, V> newLinkedHashMap(int size) {
        return new LinkedHashMap<K, V>(calculateCapacity(size));
    }

    public static <T> List<T> newArrayList(int size) {
        if (size == 0) {
            // A zero size yields the shared immutable empty list, so adding to it throws.
            return Collections.<T>emptyList();
        }

        return new ArrayList<T>(size);
    }

    public static int calculateCapacity(int size) {
        if (size < 3) {
            return size + 1;
        }

        if (size < 1073741824) {
            // For example, size 8 gives 8 / 0.75 + 1 = 11.67, truncated to 11.
            return (int) (size / 0.75f + 1.0f);
        }

        return Integer.MAX_VALUE;
    }
}
