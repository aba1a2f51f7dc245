// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import android.content.Context;

public final class RequestParcelMapper {
    public static final RequestParcelMapper INSTANCE = new RequestParcelMapper();

    public Object toParcel(Context context, AdRequestData request) {
        return null;
    }
}
