/*
 * Bundles the accepted payload encodings, a backend context and a transport factory in public
 * final fields, set once by the constructor.
 */
package unnamed;

import java.util.Set;

public final class DefaultTransportProvider implements TransportProvider {
    public final Set<PayloadEncoding> encodings;
    public final BackendContext context;
    public final EventTransportFactory runtime;

    /**
     * Stores the three references as given, with no null check and no copy of the set.
     */
    public DefaultTransportProvider(Set<PayloadEncoding> encodings, BackendContext context, EventTransportFactory runtime) {
        this.encodings = encodings;
        this.context = context;
        this.runtime = runtime;
    }
}
