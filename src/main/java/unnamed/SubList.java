/*
 * A fixed-length window, given by an offset and a length, onto another FixedList. It reads through
 * to the source and reports its slice of the source's backing array.
 */
package unnamed;

import javax.annotation.CheckForNull;

public final class SubList extends FixedList {
    public final transient int length;
    public final transient int offset;
    public final FixedList source;

    public SubList(FixedList source, int offset, int length) {
        this.source = source;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final Object get(int i) {
        // The index is checked against this window's length, not the source's, and is then shifted
        // by the offset.
        IndexChecks.checkElementIndex(i, this.length, "index");
        return this.source.get(i + this.offset);
    }

    @Override
    public final int arrayEnd() {
        // For example, with source start 0, offset 2 and length 3, the start is 2 and the end is
        // 5.
        return this.source.arrayStart() + this.offset + this.length;
    }

    @Override
    public final int arrayStart() {
        return this.source.arrayStart() + this.offset;
    }

    @Override
    public final int size() {
        return this.length;
    }

    @Override
    public final FixedList subList(int i, int i2) {
        IndexChecks.checkPositionIndexes(i, i2, this.length);
        FixedList src = this.source;
        int i3 = this.offset;
        // Offsets compose against the source so views never nest: subList(1, 3) on offset 2 asks
        // the source for (3, 5).
        return src.subList(i + i3, i2 + i3);
    }

    @Override
    public final boolean isView() {
        return true;
    }

    @Override
    @CheckForNull
    public final Object[] backingArray() {
        return this.source.backingArray();
    }
}
