/*
 * Builds, on each call to c(), a new SignalWrapper from the zi5 object fetched from the item
 * provider and the ConsentConfig.f value.
 */
package unnamed;

public final class AdSessionProvider implements hw6 {
    public final SetProvider factory;
    public final ItemProvider provider;

    public AdSessionProvider(SetProvider adSessionServiceFactory, ItemProvider sessionStateProvider) {
        this.factory = adSessionServiceFactory;
        this.provider = sessionStateProvider;
    }

    @Override
    public final Object c() {
        zi5 adSessionService = (zi5) provider.get();

        return new SignalWrapper(adSessionService, ConsentConfig.f);
    }
}
