/*
 * Final class with no members, so it carries no behavior.
 */
package unnamed;

public final class MessageBuilderAccess {
}
