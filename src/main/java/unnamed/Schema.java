/*
 * Declares a concrete class with no fields or methods.
 */
package unnamed;

public class Schema {
}
