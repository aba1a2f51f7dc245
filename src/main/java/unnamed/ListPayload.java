/*
 * Writes the stored list under the Bundle key "ad_types"; the list reference is kept exactly as
 * passed.
 */
package unnamed;

import android.os.Bundle;

import java.util.ArrayList;

public final class ListPayload implements BundleWriter {
    public final ArrayList adTypes;

    public ListPayload(ArrayList arrayList) {
        this.adTypes = arrayList;
    }

    @Override
    public final void writeTo(Object obj) {
        ((Bundle) obj).putStringArrayList("ad_types", this.adTypes);
    }
}
