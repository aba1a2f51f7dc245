/*
 * Final class with no members; it carries no configuration yet.
 */
package unnamed;

public final class GainConfig {
}
