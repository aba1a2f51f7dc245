package unnamed;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * The multimap seen as a map from each key to its values.
 */
public class MapWrapper extends AbstractMap {
    public final MapBasedMultimap multimap;
    public final Map submap;

    public MapWrapper(MapBasedMultimap multimap, Map submap) {
        this.multimap = multimap;
        this.submap = submap;
    }

    @Override
    public Set entrySet() {
        return new EntrySet(this);
    }
}
