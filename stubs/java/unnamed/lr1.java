// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class lr1 {
    public static void c(Parcel parcel) {
    }

    public static Object a(Parcel parcel, Parcelable.Creator creator) {
        return null;
    }
}
