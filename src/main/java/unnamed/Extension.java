/*
 * A final class that declares no fields or methods of its own.
 */
package unnamed;

public final class Extension {
}
