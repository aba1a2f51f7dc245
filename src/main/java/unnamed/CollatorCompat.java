package unnamed;

import java.text.Collator;

/**
 * Name comparison that tolerates a missing collator and null names (nulls sort first).
 */
public class CollatorCompat {

    public static int compare(String s, String s2, Collator collator) {
        if (s == null || s2 == null) {
            return s == null ? (s2 == null ? 0 : -1) : 1;
        }
        return collator != null ? collator.compare(s, s2) : s.compareToIgnoreCase(s2);
    }
}
