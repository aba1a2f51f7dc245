package unnamed;

import java.util.Collection;
import java.util.Iterator;

/**
 * A map from keys to several values each. size counts values, not keys; iterator walks values.
 */
public abstract class MultimapBase {
    public abstract int size();

    public abstract boolean put(Object key, Object value);

    public abstract Collection values();

    public abstract Iterator iterator();

    public abstract void clear();
}
