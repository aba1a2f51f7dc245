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
    public final boolean j7(int i, Parcel parcel, Parcel parcel2, int i2) {
        if (i == 1) {
            IBinder readStrongBinder = parcel.readStrongBinder();
            IAppOpenAd appOpenAd = null;
            if (readStrongBinder != null) {
                IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.ads.internal.appopen.client.IAppOpenAd");
                if (queryLocalInterface instanceof IAppOpenAd) {
                    appOpenAd = (IAppOpenAd) queryLocalInterface;
                } else {
                    appOpenAd = new AppOpenAdProxy(readStrongBinder);
                }
            }
            lr1.c(parcel);
            onAdLoaded(appOpenAd);
        } else if (i == 2) {
            // Code 2 reads its int argument and discards it.
            parcel.readInt();
            lr1.c(parcel);
        } else if (i == 3) {
            zze parcelable = (zze) lr1.a(parcel, zze.CREATOR);
            lr1.c(parcel);
            onAdFailedToLoad(parcelable);
        } else {
            return false;
        }
        // Written for every handled code, so the caller's reply always carries the no-exception
        // header.
        parcel2.writeNoException();
        return true;
    }
}
