/*
 * Provider that creates a new NoOpPlaybackListener on each get; create returns the instance held
 * by SUPPLIER_INSTANCE.
 */
package unnamed;

public final class SupplierFactory implements Provider {
    public SupplierFactory() {
    }

    @Override
    public final Object get() {
        return new NoOpPlaybackListener();
    }

    public static SupplierFactory create() {
        return SUPPLIER_INSTANCE.instance();
    }

}
