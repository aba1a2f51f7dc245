package unnamed;

import java.util.Iterator;

/**
 * How a Splitter cuts a sequence into pieces.
 */
public interface SplitStrategy {
    Iterator iterator(Splitter splitter, CharSequence sequence);
}
