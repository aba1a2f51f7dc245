// Stand-in for a Play services client type: Play services are not rebuilt here.
package unnamed;

import android.os.Bundle;

public abstract class SessionCallbackStub {
    public abstract void onSessionResult(Bundle bundle);
}
