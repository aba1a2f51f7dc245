/*
 * Client-side binder proxy for a billing service. Each method writes its arguments into a data
 * parcel from obtainData and sends it with transact under a fixed transaction code. It then reads
 * either an int or a Bundle from the reply and recycles the reply. The remote side reads fields by
 * position, so the write order and the code of each method must match what the service expects. No
 * method catches RemoteException; it passes to the caller.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class BillingServiceProxy extends BaseProxy implements InAppBillingService {
    public BillingServiceProxy(IBinder remote) {
        super(remote, "com.android.vending.billing.IInAppBillingService");
    }

    @Override
    public final Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String price, String developerString,
                           Bundle extraParams) throws RemoteException {
        // For code 8 the wire layout is an int, four string slots, then the Bundle; reordering any
        // write shifts every field the service reads.
        Parcel obtain = obtainData();
        obtain.writeInt(apiVersion);
        obtain.writeString(packageName);
        obtain.writeString(sku);
        obtain.writeString(price);
        obtain.writeString(null);
        ParcelHelper.writeParcelable(obtain, extraParams);
        Parcel out = transact(8, obtain);
        // The Bundle is read before recycle, because a recycled parcel must not be read again.
        Bundle bundle = (Bundle) ParcelHelper.readParcelable(out, Bundle.CREATOR);
        out.recycle();
        return bundle;
    }

    @Override
    public final Bundle acknowledgePurchase(int i, String s, String s2, Bundle bundle) throws RemoteException {
        Parcel obtain = obtainData();
        obtain.writeInt(9);
        obtain.writeString(s);
        obtain.writeString(s2);
        ParcelHelper.writeParcelable(obtain, bundle);
        // Codes 901 and 902 lie outside the 1 to 11 range the other calls use; each must equal the
        // code the service assigns to that method.
        Parcel reply = transact(902, obtain);
        Bundle bundle2 = (Bundle) ParcelHelper.readParcelable(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle2;
    }

    @Override
    public final Bundle getPurchases(int i, String s, String s2, String s3) throws RemoteException {
        Parcel obtain = obtainData();
        obtain.writeInt(3);
        obtain.writeString(s);
        obtain.writeString(s2);
        obtain.writeString(s3);
        // This variant sends three strings and no Bundle; the Bundle-carrying form uses code 11.
        Parcel reply = transact(4, obtain);
        Bundle bundle = (Bundle) ParcelHelper.readParcelable(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle;
    }

    @Override
    public final int isBillingSupportedExtraParams(int i, String s, String s2, Bundle bundle) throws RemoteException {
        Parcel obtain = obtainData();
        obtain.writeInt(i);
        obtain.writeString(s);
        obtain.writeString(s2);
        ParcelHelper.writeParcelable(obtain, bundle);
        Parcel reply = transact(10, obtain);
        // The reply here is a bare int status, read with readInt rather than as a parcelable.
        int result = reply.readInt();
        reply.recycle();
        return result;
    }

    @Override
    public final int isBillingSupported(int i, String s, String s2) throws RemoteException {
        Parcel obtain = obtainData();
        obtain.writeInt(i);
        obtain.writeString(s);
        obtain.writeString(s2);
        Parcel reply = transact(1, obtain);
        int result = reply.readInt();
        reply.recycle();
        return result;
    }

    @Override
    public final Bundle getSkuDetailsExtraParams(int i, String s, String s2, Bundle bundle, Bundle bundle2) throws RemoteException {
        Parcel obtain = obtainData();
        obtain.writeInt(i);
        obtain.writeString(s);
        obtain.writeString(s2);
        ParcelHelper.writeParcelable(obtain, bundle);
        // The two Bundles go in parameter order, bundle before bundle2.
        ParcelHelper.writeParcelable(obtain, bundle2);
        Parcel reply = transact(901, obtain);
        Bundle bundle3 = (Bundle) ParcelHelper.readParcelable(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle3;
    }

    @Override
    public final Bundle getBuyIntent(int i, String s, String s2, String s3, String s4) throws RemoteException {
        Parcel obtain = obtainData();
        obtain.writeInt(3);
        obtain.writeString(s);
        obtain.writeString(s2);
        obtain.writeString(s3);
        obtain.writeString(null);
        Parcel reply = transact(3, obtain);
        Bundle bundle = (Bundle) ParcelHelper.readParcelable(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle;
    }

    @Override
    public final Bundle getPurchasesExtraParams(int i, String s, String s2, String s3, Bundle bundle) throws RemoteException {
        Parcel obtain = obtainData();
        obtain.writeInt(i);
        obtain.writeString(s);
        obtain.writeString(s2);
        obtain.writeString(s3);
        ParcelHelper.writeParcelable(obtain, bundle);
        Parcel reply = transact(11, obtain);
        Bundle bundle2 = (Bundle) ParcelHelper.readParcelable(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle2;
    }
}
