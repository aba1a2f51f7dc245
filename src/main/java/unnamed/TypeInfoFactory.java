/*
 * Wraps the object's simple class name in an ObjectDescriber; a null argument throws
 * NullPointerException.
 */
package unnamed;

public final class TypeInfoFactory {
    public static ObjectDescriber describeObject(Object obj) {
        Class type = obj.getClass();
        return new ObjectDescriber(type.getSimpleName(), null);
    }
}
