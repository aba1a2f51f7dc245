package unnamed;

import java.util.AbstractList;

/**
 * Immutable list that may be a window on a shared array: arrayStart/arrayEnd give its place there.
 */
public abstract class FixedList extends AbstractList {
    public abstract int arrayStart();

    public abstract int arrayEnd();

    public abstract boolean isView();

    public abstract Object[] backingArray();

    @Override
    public FixedList subList(int fromIndex, int toIndex) {
        IndexChecks.checkPositionIndexes(fromIndex, toIndex, size());
        return new SubList(this, fromIndex, toIndex - fromIndex);
    }
}
