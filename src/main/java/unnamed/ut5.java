package unnamed;

import java.util.Iterator;

/**
 * The pieces of one sequence; each iteration splits it again.
 */
public final class ut5 implements Iterable {
    public final Splitter splitter;
    public final CharSequence sequence;

    public ut5(Splitter splitter, CharSequence sequence) {
        this.splitter = splitter;
        this.sequence = sequence;
    }

    @Override
    public Iterator iterator() {
        return Splitter.e(splitter, sequence);
    }
}
