// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public interface hw6 {
    Object c();
}
