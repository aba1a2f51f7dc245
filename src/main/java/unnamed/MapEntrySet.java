package unnamed;

import java.util.AbstractSet;
import java.util.Map;

/**
 * Entry set of a map; its size is the map's.
 */
public abstract class MapEntrySet extends AbstractSet {
    public abstract Map map();

    @Override
    public int size() {
        return map().size();
    }
}
