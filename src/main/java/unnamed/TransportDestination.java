/*
 * Describes a destination by its name and a byte array of extras.
 */
package unnamed;

public interface TransportDestination {
    String getName();

    byte[] getExtras();
}
