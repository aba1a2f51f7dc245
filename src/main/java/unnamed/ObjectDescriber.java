/*
 * Holds a class name; the second constructor argument is not kept.
 */
package unnamed;

public final class ObjectDescriber {
    public final String className;

    public ObjectDescriber(String className, Object unused) {
        this.className = className;
    }
}
