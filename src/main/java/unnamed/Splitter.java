/*
 * Splits character sequences either at characters a separator matcher accepts or into fixed-length
 * pieces, as chosen by the SplitStrategy given at construction. split returns a lazy
 * SplitIterable, while splitToList runs the strategy's iterator at once and copies each piece into
 * an unmodifiable list. The static helpers expose the matcher and iterator of a given Splitter.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class Splitter {
    public final CharMatcher a;
    public final SplitStrategy strategy;

    /**
     * The matcher a is always CharMatchers.NONE, whatever strategy is given.
     */
    public Splitter(SplitStrategy strategy) {
        this.strategy = strategy;
        this.a = CharMatchers.NONE;
    }

    public static Splitter on(CharMatcher separatorMatcher) {
        return new Splitter(new SeparatorStrategy(separatorMatcher));
    }

    public final Iterable split(CharSequence sequence) {
        // getClass() throws NullPointerException on a null sequence here, at call time, rather
        // than later when the iterable is used.
        sequence.getClass();
        return new SplitIterable(this, sequence);
    }

    public final List splitToList(CharSequence sequence) {
        Iterator iterator = splittingIterator(sequence);
        ArrayList result = new ArrayList();

        while (iterator.hasNext()) {
            result.add((String) iterator.next());
        }

        return Collections.unmodifiableList(result);
    }

    public final Iterator splittingIterator(CharSequence sequence) {
        return strategy.iterator(this, sequence);
    }

    public static Splitter fixedLength(int length) {
        return new Splitter(new FixedLengthStrategy(length));
    }

    public static CharMatcher a(Splitter splitter) {
        return splitter.a;
    }

    public static Iterator splittingIterator(Splitter splitter, CharSequence sequence) {
        return splitter.splittingIterator(sequence);
    }
}
