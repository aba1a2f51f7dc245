// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public class jp6 {
    public jp6(zt6 defaultInstance) {
    }
}
