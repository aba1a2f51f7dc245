/*
 * Marker interface declaring no methods; MediaMessageBuilder implements it.
 */
package unnamed;

public interface MediaMessageOrBuilder {
}
