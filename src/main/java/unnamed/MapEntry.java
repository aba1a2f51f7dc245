package unnamed;

import java.util.AbstractMap;

/** Entry of a CompactMap at one index; reads and writes through to the map's arrays. */
public class MapEntry extends AbstractMap.SimpleEntry<Object, Object> {
    private final CompactMap map;
    private final int index;

    public MapEntry(CompactMap map, int index) {
        super(map.keys[index], map.values[index]);
        this.map = map;
        this.index = index;
    }

    @Override
    public Object getValue() {
        return map.values[index];
    }

    @Override
    public Object setValue(Object value) {
        Object old = map.values[index];
        map.values[index] = value;
        return old;
    }
}
