package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Null-safe checks and small helpers for lists and arrays.
 */
public class ListUtils {

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(long[] array) {
        return array == null || array.length == 0;
    }

    /** Position of value in array (equals), or -1 when absent or the array is null. */
    public static int indexOf(String[] array, String value) {
        return array == null ? -1 : Arrays.asList(array).indexOf(value);
    }

    public static void sort(long[] array) {
        Arrays.sort(array);
    }

    public static long[] toLongArray(List<Long> list) {
        long[] result = new long[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }
}
