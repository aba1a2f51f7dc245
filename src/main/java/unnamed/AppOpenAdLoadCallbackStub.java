/*
 * Receives app-open ad load callbacks over Binder. j7 decodes each incoming transaction code,
 * unpacks its Parcel arguments and forwards them to onAdLoaded or onAdFailedToLoad, which
 * subclasses implement. The constructor passes the interface descriptor to kr1, and asInterface
 * turns a raw binder back into the callback type.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zze;

public abstract class AppOpenAdLoadCallbackStub extends kr1 implements IAppOpenAdLoadCallback {
    public AppOpenAdLoadCallbackStub() {
        super("com.google.android.gms.ads.internal.appopen.client.IAppOpenAdLoadCallback");
    }

    /**
     * A binder in the same process yields its local object directly; otherwise it is wrapped in
     * AppOpenAdLoadCallbackProxy. A null binder gives null.
     */
    public static IAppOpenAdLoadCallback asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.appopen.client.IAppOpenAdLoadCallback");
        if (queryLocalInterface instanceof IAppOpenAdLoadCallback) {
            return (IAppOpenAdLoadCallback) queryLocalInterface;
        }
        return new AppOpenAdLoadCallbackProxy(iBinder);
    }

    @Override // unnamed.kr1
    public final boolean j7(int code, Parcel data, Parcel reply, int flags) {
        // Code 1 carries an IAppOpenAd binder, which becomes the local object if one is registered
        // in this process, otherwise an AppOpenAdProxy, or stays null when the binder itself is
        // null.
        if (code == 1) {
            IBinder readStrongBinder = data.readStrongBinder();
            IAppOpenAd appOpenAd = null;
            if (readStrongBinder != null) {
                IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.ads.internal.appopen.client.IAppOpenAd");
                if (queryLocalInterface instanceof IAppOpenAd) {
                    appOpenAd = (IAppOpenAd) queryLocalInterface;
                } else {
                    appOpenAd = new AppOpenAdProxy(readStrongBinder);
                }
            }
            lr1.c(data);
            onAdLoaded(appOpenAd);
        } else if (code == 2) {
            // Code 2 reads and discards an int, and no callback method is called.
            data.readInt();
            lr1.c(data);
        } else if (code == 3) {
            zze error = (zze) lr1.a(data, zze.CREATOR);
            lr1.c(data);
            onAdFailedToLoad(error);
        } else {
            // Unknown codes return false without writing anything to the reply.
            return false;
        }
        // Each handled code writes a no-exception marker to the reply before returning true.
        reply.writeNoException();
        return true;
    }
}
