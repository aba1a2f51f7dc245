/*
 * Reads elements by index directly from the elements array of the wrapped ArrayBackedList.
 */
package unnamed;

public final class ArrayItemAccessor extends IndexedCursor {
    public final ArrayBackedList source;

    public ArrayItemAccessor(ArrayBackedList source) {
        super(source, null);
        this.source = source;
    }

    @Override
    public final Object elementAt(int i) {
        Object[] elements = this.source.elements;
        // getClass forces a NullPointerException on a null array; an index outside it throws
        // ArrayIndexOutOfBoundsException.
        elements.getClass();
        return elements[i];
    }
}
