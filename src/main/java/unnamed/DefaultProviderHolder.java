/*
 * Holds a DefaultValueSchemaFactory instance; getInstance returns the shared
 * ValueSchemas.defaultSchema.
 */
package unnamed;

public final class DefaultProviderHolder {
    public static final ValueSchemaFactory instance = new DefaultValueSchemaFactory();

    public static ValueSchema getInstance() {
        return ValueSchemas.defaultSchema;
    }
}
