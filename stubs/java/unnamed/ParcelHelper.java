// Stand-in for a store billing type: billing is not rebuilt here.
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelHelper {
    public static void writeParcelable(Parcel parcel, Parcelable value) {
    }

    public static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
        return null;
    }
}
