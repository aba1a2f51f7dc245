package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class Splitter {
    public final CharMatcher a;
    public final SplitStrategy strategy;

    /**
     * The matcher a is always CharMatchers.b, whatever strategy is given.
     */
    public Splitter(SplitStrategy strategy) {
        CharMatcher used = CharMatchers.b;
        this.strategy = strategy;
        this.a = used;
    }

    public static Splitter on(CharMatcher separatorMatcher) {
        return new Splitter(new SeparatorStrategy(separatorMatcher));
    }

    public final Iterable d(CharSequence sequence) {
        // Fails at once on a null sequence, before the lazy iterable is created.
        sequence.getClass();
        return new SplitIterable(this, sequence);
    }

    /**
     * The returned list cannot be modified; adding to it throws UnsupportedOperationException.
     */
    public final List splitToList(CharSequence sequence) {
        Iterator iterator = g(sequence);
        ArrayList result = new ArrayList();

        while (iterator.hasNext()) {
            result.add((String) iterator.next());
        }

        return Collections.unmodifiableList(result);
    }

    public final Iterator g(CharSequence sequence) {
        return strategy.a(this, sequence);
    }

    public static Splitter b(int length) {
        return new Splitter(new FixedLengthStrategy(length));
    }

    /**
     * Static accessors that take the splitter explicitly.
     */
    public static CharMatcher a(Splitter splitter) {
        return splitter.a;
    }

    public static Iterator e(Splitter splitter, CharSequence sequence) {
        return splitter.g(sequence);
    }
}
