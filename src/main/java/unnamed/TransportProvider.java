package unnamed;

/** Hands out transports for one destination. */
public interface TransportProvider {
}
