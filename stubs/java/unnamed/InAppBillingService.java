// Stand-in for a store billing type: billing is not rebuilt here.
package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Declares the store billing calls: support checks, buy intents, owned purchases with a
 * continuation token, item details and acknowledgement, each able to throw RemoteException.
 */
public interface InAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getPurchasesExtraParams(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams)
            throws RemoteException;

    Bundle getSkuDetailsExtraParams(int apiVersion, String packageName, String type, Bundle skus, Bundle extraParams) throws RemoteException;

    Bundle acknowledgePurchase(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) throws RemoteException;
}
