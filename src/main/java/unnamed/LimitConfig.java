/*
 * Final class with no members; it carries no limits yet.
 */
package unnamed;

public final class LimitConfig {
}
