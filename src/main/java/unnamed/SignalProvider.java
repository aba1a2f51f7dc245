/*
 * Each get call takes a fresh item from the supplier and wraps it, together with
 * ConsentConfig.DEFAULT, in a new SignalWrapper.
 */
package unnamed;

public final class SignalProvider implements InstanceProvider {
    public final ItemProvider supplier;

    public SignalProvider(ItemProvider afSupplier) {
        this.supplier = afSupplier;
    }

    @Override
    public final Object get() {
        NoOpPlaybackListener source = (NoOpPlaybackListener) this.supplier.get();
        return new SignalWrapper(source, ConsentConfig.DEFAULT);
    }
}
