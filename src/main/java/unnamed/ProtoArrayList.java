/*
 * Reads go straight to the wrapped list; each change first calls ensureMutable from the base
 * class. The list passed to the constructor is stored as given, not copied.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

/**
 * Repeated field of any element type, backed by an ArrayList. EMPTY is shared and unmodifiable.
 */
public final class ProtoArrayList extends AbstractProtoList implements RandomAccess {
    public static final ProtoArrayList EMPTY = new ProtoArrayList(new ArrayList(0), false);

    private final List items;

    public ProtoArrayList(List items, boolean modifiable) {
        super(modifiable);
        this.items = items;
    }

    @Override
    public Object get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int index, Object element) {
        ensureMutable();
        items.add(index, element);
        // Adding and removing bump modCount because they change the size, so iterators over the
        // list can notice those changes; set leaves it alone.
        modCount++;
    }

    @Override
    public Object set(int index, Object element) {
        ensureMutable();
        return items.set(index, element);
    }

    @Override
    public Object remove(int index) {
        ensureMutable();
        modCount++;
        return items.remove(index);
    }

    @Override
    public ProtoList mutableCopyWithCapacity(int capacity) {
        // The capacity must cover the current size: size 3 with capacity 2 throws. The copy is
        // modifiable whatever the source was.
        if (capacity < size()) {
            throw new IllegalArgumentException();
        }
        ArrayList copy = new ArrayList(capacity);
        copy.addAll(items);
        return new ProtoArrayList(copy, true);
    }
}
