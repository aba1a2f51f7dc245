/*
 * Empty marker interface with no methods or state.
 */
package unnamed;

public interface LiteMessage {
}
