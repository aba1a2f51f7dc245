package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over the positions of an array-backed list; subclasses read the element at a position.
 */
public abstract class IndexedCursor implements Iterator {
    private final int size;
    private int position;

    /**
     * A null start means the first position.
     */
    public IndexedCursor(ArrayBackedList list, Integer start) {
        this.size = list.elements.length;
        this.position = start == null ? 0 : start;
    }

    public abstract Object elementAt(int index);

    @Override
    public final boolean hasNext() {
        return position < size;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return elementAt(position++);
    }
}
