/*
 * Supplies a ContextTaskRunner built from the static ConsentConfig executor and the Context held
 * by the context provider.
 */
package unnamed;

import android.content.Context;

public final class ContextProviderFactory implements InstanceFactory {
    public final ItemProvider schedulerProvider;
    public final ItemProvider contextProvider;

    public ContextProviderFactory(ItemProvider schedulerProvider, ItemProvider contextProvider) {
        this.schedulerProvider = schedulerProvider;
        this.contextProvider = contextProvider;
    }

    @Override
    public final Object provide() {
        TaskExecutor executor = ConsentConfig.executor;

        // The executor is checked before use; contextProvider must also be a ContextSource, or the
        // cast below throws ClassCastException.
        NullChecks.checkNotNull(executor);
        ContextSource contextSource = (ContextSource)this.contextProvider;

        Context context = contextSource.getContext();

        return new ContextTaskRunner(executor, context);
    }
}
