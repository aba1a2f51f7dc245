/*
 * Marker interface declaring no methods.
 */
package unnamed;

public interface MessageLite {
}
