/*
 * Passes zt6.K() to the jp6 constructor, whatever builder is given.
 */
package unnamed;

public final class ProtoWrapper extends jp6 implements yq6 {
    public ProtoWrapper(et6 builder) {
        super(zt6.K());
    }
}
