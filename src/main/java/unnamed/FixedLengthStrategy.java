package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Cuts into pieces of a fixed length; the last piece may be shorter.
 */
public final class FixedLengthStrategy implements SplitStrategy {
    public final int length;

    public FixedLengthStrategy(int length) {
        this.length = length;
    }

    @Override
    public Iterator iterator(Splitter splitter, CharSequence sequence) {
        ArrayList<String> pieces = new ArrayList<>();
        for (int i = 0; i < sequence.length(); i += length) {
            pieces.add(sequence.subSequence(i, Math.min(sequence.length(), i + length)).toString());
        }
        return pieces.iterator();
    }
}
