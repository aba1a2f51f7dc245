// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public final class et6 {
}
