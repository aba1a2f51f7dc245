/*
 * Holds a public object array and has no other members.
 */
package unnamed;

public class ArrayBackedList {
    public Object[] elements;
}
