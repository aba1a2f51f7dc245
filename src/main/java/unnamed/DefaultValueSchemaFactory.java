/*
 * Implements ValueSchemaFactory but declares no members of its own.
 */
package unnamed;

public final class DefaultValueSchemaFactory implements ValueSchemaFactory {
}
