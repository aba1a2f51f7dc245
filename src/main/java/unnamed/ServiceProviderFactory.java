/*
 * Each get call takes a SignalSource from sourceProvider and returns a new SignalWrapper around it
 * with ConsentConfig.defaultConfig. Callers therefore never share a wrapper instance.
 */
package unnamed;

public final class ServiceProviderFactory implements InstanceProvider {
    public final SetProvider module;
    public final ItemProvider sourceProvider;

    public ServiceProviderFactory(SetProvider module, ItemProvider sourceProvider) {
        this.module = module;
        this.sourceProvider = sourceProvider;
    }

    @Override
    public final Object get() {
        SignalSource source = (SignalSource) sourceProvider.get();
        return new SignalWrapper(source, ConsentConfig.defaultConfig);
    }
}
