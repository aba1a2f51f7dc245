package unnamed;

import android.content.Context;
import android.os.SystemClock;

/**
 * Builds the event runtime for an application context. This build has no upload backend, so the
 * runtime's scheduler drops the events it is given.
 */
public final class RuntimeComponentFactory {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Context context;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public RuntimeComponent build() {
            if (context == null) {
                throw new IllegalStateException("Context must be set");
            }
            final EventTransportFactory runtime = new EventTransportFactory(new WallClock(), () -> SystemClock.elapsedRealtime(),
                    (eventContext, event, callback) -> { }, new EventStore() { }, () -> { });
            return () -> runtime;
        }
    }
}
