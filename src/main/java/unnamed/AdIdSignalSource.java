/*
 * Supplies an already-completed signal future. When the AD_ID_PERMISSION_CHECK flag is on, the
 * future carries an AdIdBundleWriter holding whether the AD_ID permission is granted; otherwise it
 * completes with null.
 */
package unnamed;

import android.content.Context;

public final class AdIdSignalSource implements PayloadSource {
    public final Context context;

    public AdIdSignalSource(Context context2) {
        this.context = context2;
    }

    @Override
    public final ListenableResult getSignal() {
        Flag flag = AdFlags.AD_ID_PERMISSION_CHECK;
        if ((Boolean) FlagRegistry.get().getValue(flag)) {
            // 0 is Android's PERMISSION_GRANTED value.
            return FutureUtils.immediateFuture(new AdIdBundleWriter(PermissionHelper.checkSelfPermission(context, "com.google.android.gms.permission.AD_ID") == 0));
        }
        return FutureUtils.immediateFuture(null);
    }

    @Override
    public final int getSignalVersion() {
        return 2;
    }
}
