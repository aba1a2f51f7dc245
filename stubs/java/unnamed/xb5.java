// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import java.util.List;

public class xb5 {
    public List q;
}
