/*
 * A final class that declares no fields or methods, only the implicit constructor.
 */
package unnamed;

public final class DefaultFactory {
}
