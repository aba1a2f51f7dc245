/*
 * Bounds checks that throw IndexOutOfBoundsException with the offending values in the message.
 */
package unnamed;

public final class IndexChecks {
    /**
     * Returns the index unchanged, so the check can be used inline.
     */
    public static int checkElementIndex(int index, int size, String description) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(description + " (" + index + ") must be in [0, " + size + ")");
        }
        return index;
    }

    /**
     * The range is half-open, and end may equal size. For example, start 2 and end 5 with size 5
     * passes, while end 6 throws.
     */
    public static void checkPositionIndexes(int start, int end, int size) {
        if (start < 0 || end < start || end > size) {
            throw new IndexOutOfBoundsException("[" + start + ", " + end + ") is not within [0, " + size + "]");
        }
    }
}
