package unnamed;

import java.util.HashSet;

/** A set of items already seen (search result URLs). */
public class ItemSet<T> extends HashSet<T> {
}
