// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import android.os.IInterface;

public interface IAppOpenAd extends IInterface {
}
