package unnamed;

import java.util.Iterator;

/**
 * The pieces of one sequence; each iteration splits it again.
 */
public final class SplitIterable implements Iterable {
    public final Splitter splitter;
    public final CharSequence sequence;

    public SplitIterable(Splitter splitter, CharSequence sequence) {
        this.splitter = splitter;
        this.sequence = sequence;
    }

    @Override
    public Iterator iterator() {
        return Splitter.splittingIterator(splitter, sequence);
    }
}
