/*
 * Read-only view over a LazyStringList. Reads, size and raw elements are passed to the wrapped
 * list on every call, so later changes to it show through. Adding a ByteString throws, and set,
 * add and remove also throw UnsupportedOperationException because they keep AbstractList's
 * defaults.
 */
package unnamed;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/**
 * Read-only view of a LazyStringList; it sees later changes to that list.
 */
public final class UnmodifiableLazyStringList extends AbstractList implements LazyStringCollection, RandomAccess {
    private final LazyStringList list;

    public UnmodifiableLazyStringList(LazyStringList list) {
        this.list = list;
    }

    @Override
    public Object get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Object getRaw(int index) {
        return list.getRaw(index);
    }

    @Override
    public LazyStringCollection asUnmodifiableView() {
        // Already read-only, so it returns itself rather than wrapping itself again.
        return this;
    }

    @Override
    public List getUnmodifiableList() {
        return list.getUnmodifiableList();
    }

    @Override
    public void addByteString(ByteString value) {
        throw new UnsupportedOperationException();
    }
}
