package unnamed;

import java.util.Collection;

public final class Collections2 {
    /**
     * contains() that answers false, instead of throwing, for an element of a type or a null the
     * collection refuses.
     */
    public static boolean safeContains(Collection collection, Object object) {
        try {
            return collection.contains(object);
        } catch (ClassCastException | NullPointerException e) {
            return false;
        }
    }
}
