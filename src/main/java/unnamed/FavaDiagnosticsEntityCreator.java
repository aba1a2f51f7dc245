/*
 * Rebuilds a FavaDiagnosticsEntity from a parcel by reading tagged fields until the end offset
 * given by the object header, then constructing the entity from the values found.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.FavaDiagnosticsEntity;

public final class FavaDiagnosticsEntityCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        Parcel parcel2 = parcel;
        int end = ParcelReader.validateObjectHeader(parcel);
        int i = 0;
        String str = null;
        int i2 = 0;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            // Fields 1 and 3 are ints and field 2 is a string; fields may arrive in any order,
            // unknown IDs are skipped, and absent fields keep 0 or null.
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    i = ParcelReader.readInt(parcel2, header);
                    break;
                case 2:
                    str = ParcelReader.createString(parcel2, header);
                    break;
                case 3:
                    i2 = ParcelReader.readInt(parcel2, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel2, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel2, end);
        return new FavaDiagnosticsEntity(i, str, i2);
    }

    @Override
    public final Object[] newArray(int i) {
        // Returns a typed array, as Parcelable.Creator requires for array unparceling.
        return new FavaDiagnosticsEntity[i];
    }
}
