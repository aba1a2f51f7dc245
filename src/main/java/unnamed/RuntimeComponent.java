/*
 * Exposes one EventTransportFactory through a single getter, so a lambda can implement it.
 */
package unnamed;

public interface RuntimeComponent {
    EventTransportFactory getRuntime();
}
