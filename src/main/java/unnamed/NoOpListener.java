/*
 * Shared stateless Function whose applyAsBoolean ignores its flag, context and settings and does
 * nothing.
 */
package unnamed;

import android.content.Context;

public final class NoOpListener implements Function {
    public static final NoOpListener INSTANCE = new NoOpListener();

    public NoOpListener() {
    }

    @Override
    public final void applyAsBoolean(boolean flag, Context context, Settings settings) {
    }
}
