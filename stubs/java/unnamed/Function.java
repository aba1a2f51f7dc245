// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import android.content.Context;

public interface Function {
    void applyAsBoolean(boolean flag, Context context, Settings settings);
}
