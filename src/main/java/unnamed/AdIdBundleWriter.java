/*
 * Stores adIdEnabled in a Bundle as the string "1" or "0" under the key adid_p; a non-Bundle
 * argument fails the cast.
 */
package unnamed;

import android.os.Bundle;

public final class AdIdBundleWriter implements BundleWriter {
    public final boolean adIdEnabled;

    public AdIdBundleWriter(boolean adIdEnabled) {
        this.adIdEnabled = adIdEnabled;
    }

    @Override // unnamed.BundleWriter
    public final void writeTo(Object obj) {
        ((Bundle) obj).putString("adid_p", true != this.adIdEnabled ? "0" : "1");
    }
}
