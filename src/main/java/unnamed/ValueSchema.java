/*
 * Empty class with no members; ValueSchemas holds one shared instance of it.
 */
package unnamed;

public class ValueSchema {
}
