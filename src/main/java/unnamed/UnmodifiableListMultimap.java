/*
 * Multimap over a map of lists. Copied value collections are wrapped read-only with
 * Collections.unmodifiableList, and the collection for a key goes through wrapListView.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UnmodifiableListMultimap extends MapBackedMultimap implements ListMultimapView {
    public UnmodifiableListMultimap(Map wrappedMap) {
        super(wrappedMap);
    }

    @Override
    public final Collection createCollectionFrom(Collection collection) {
        return Collections.unmodifiableList((List) collection);
    }

    @Override
    public final Collection createCollectionFor(Object key, Collection wrappedCollection) {
        return wrapListView(key, (List) wrappedCollection, null);
    }
}
