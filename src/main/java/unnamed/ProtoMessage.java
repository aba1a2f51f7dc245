/*
 * Interface that declares no methods.
 */
package unnamed;

public interface ProtoMessage {
}
