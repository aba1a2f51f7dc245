/*
 * Holds a single shared ValueSchema, created once when the class loads.
 */
package unnamed;

public final class ValueSchemas {
    public static final ValueSchema defaultSchema = new ValueSchema();
}
