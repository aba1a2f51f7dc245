/*
 * Splits a sequence at each character the matcher accepts. All pieces are built into a list before
 * the iterator is returned, and the splitter argument is never used.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Cuts at every separator character; the separators are dropped.
 */
public final class SeparatorStrategy implements SplitStrategy {
    public final CharMatcher separator;

    public SeparatorStrategy(CharMatcher separator) {
        this.separator = separator;
    }

    @Override
    public Iterator iterator(Splitter splitter, CharSequence sequence) {
        ArrayList<String> pieces = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < sequence.length(); i++) {
            if (separator.matches(sequence.charAt(i))) {
                pieces.add(sequence.subSequence(start, i).toString());
                start = i + 1;
            }
        }
        // The trailing piece is always added, so n separators give n+1 pieces. For example,
        // "a,,b," yields "a", "", "b" and "", and an empty sequence yields one empty piece.
        pieces.add(sequence.subSequence(start, sequence.length()).toString());
        return pieces.iterator();
    }
}
