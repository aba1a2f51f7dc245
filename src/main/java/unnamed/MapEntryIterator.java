/*
 * Iterates a CompactMap by index, building a new MapEntry for each position requested.
 */
package unnamed;

public final class MapEntryIterator extends IndexedIterator {

    public final CompactMap source;

    public MapEntryIterator(CompactMap source) {
        super(source, null);
        this.source = source;
    }

    @Override
    public final Object getItem(int index) {
        return new MapEntry(source, index);
    }
}
