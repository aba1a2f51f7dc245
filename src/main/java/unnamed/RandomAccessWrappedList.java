/*
 * WrappedList that adds only the RandomAccess marker; the constructor passes everything to
 * WrappedList.
 */
package unnamed;

import java.util.List;
import java.util.RandomAccess;

public final class RandomAccessWrappedList extends WrappedList implements RandomAccess {
    public RandomAccessWrappedList(MapBasedMultimap multimap, Object key, List delegate, ParentCollection ancestor) {
        super(multimap, key, delegate, ancestor);
    }
}
