// Stand-in for an ad SDK measurement type: measurement is not rebuilt here.
package unnamed;

public interface WrappedObject {
}
