// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import java.util.List;

public interface kk5 {
    void d(List items);
}
