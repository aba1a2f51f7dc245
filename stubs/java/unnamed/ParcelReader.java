// Stand-in for a Play services client type: Play services are not rebuilt here.
package unnamed;

import android.os.Parcel;

/**
 * Nothing is read: an object reads as empty.
 */
public final class ParcelReader {
    public static int validateObjectHeader(Parcel parcel) {
        return parcel.dataPosition();
    }

    public static int readHeader(Parcel parcel) {
        return 0;
    }

    public static int getFieldId(int header) {
        return 0;
    }

    public static int readInt(Parcel parcel, int header) {
        return 0;
    }

    public static String createString(Parcel parcel, int header) {
        return null;
    }

    public static void skipUnknownField(Parcel parcel, int header) {
    }

    public static void ensureAtEnd(Parcel parcel, int end) {
    }
}
