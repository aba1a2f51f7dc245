package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List filled on demand: items holds what was already taken from pending.
 */
public final class LazyList {
    public final List items = new ArrayList();
    public final Iterator pending;

    public LazyList(Iterator pending) {
        this.pending = pending;
    }
}
