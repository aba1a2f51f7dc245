package unnamed;

import java.util.Iterator;

/**
 * How a Splitter cuts a sequence into pieces.
 */
public interface wt5 {
    Iterator a(Splitter splitter, CharSequence sequence);
}
