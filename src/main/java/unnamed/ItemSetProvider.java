/*
 * Provider that takes a Key from an ItemProvider, asks the SetProvider for the matching Set and
 * returns it after a non-null check.
 */
package unnamed;

import java.util.Set;

public final class ItemSetProvider implements Provider {
    public final SetProvider provider;
    public final ItemProvider inputProvider;

    public ItemSetProvider(SetProvider provider, ItemProvider inputProvider) {
        this.provider = provider;
        this.inputProvider = inputProvider;
    }

    @Override
    public final Object get() {
        // The cast throws ClassCastException if the input provider yields anything other than a
        // Key.
        Set set = provider.provideSet((Key) inputProvider.get());
        NullChecks.checkNotNull(set);
        return set;
    }
}
