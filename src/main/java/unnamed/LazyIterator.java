/*
 * Iterates a LazyList, serving cached items first and pulling further ones from its pending
 * iterator on demand. Each pulled item is appended to the shared cache, so later iterators over
 * the same list see it without pulling again.
 */
package unnamed;

import java.util.Iterator;

public final class LazyIterator implements Iterator {
    public int position;
    public final LazyList source;

    public LazyIterator(LazyList lazyList) {
        this.source = lazyList;
        this.position = 0;
    }

    @Override
    public final boolean hasNext() {
        return this.position < this.source.items.size() || this.source.pending.hasNext();
    }

    @Override
    public final Object next() {
        if (this.position < this.source.items.size()) {
            return this.source.items.get(this.position++);
        } else {
            this.source.items.add(this.source.pending.next());
            return next();
        }
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
