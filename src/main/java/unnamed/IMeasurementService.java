/*
 * Declares a remote Binder interface covering lifecycle notices for WrappedObject values, property
 * and event updates, and request calls. Every method returns void and may throw RemoteException,
 * so each request method takes a ServiceCallback rather than returning a value. Most other calls
 * carry a long timestamp.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.zzcl;

public interface IMeasurementService extends IInterface {
    /**
     * The notifyObject methods share one shape, a WrappedObject plus a timestamp, except
     * notifyObjectCreated, which also passes a Bundle.
     */
    void notifyObjectStarted(WrappedObject object, long timestamp) throws RemoteException;

    void requestLimitFor(String name, ServiceCallback callback) throws RemoteException;

    void setObjectNames(WrappedObject object, String name, String className, long timestamp) throws RemoteException;

    void clearProperty(String name, String key, Bundle bundle) throws RemoteException;

    void requestIdentifier(ServiceCallback callback) throws RemoteException;

    void notifyObjectCreated(WrappedObject object, Bundle bundle, long timestamp) throws RemoteException;

    void setPropertyBundle(Bundle bundle, long timestamp) throws RemoteException;

    void applyBundle(Bundle bundle, long timestamp) throws RemoteException;

    void requestName(ServiceCallback callback) throws RemoteException;

    void notifyObjectStopped(WrappedObject object, long timestamp) throws RemoteException;

    /**
     * Takes a level, a message and three WrappedObject slots, and unlike most calls it has no
     * timestamp.
     */
    void reportStatus(int level, String message, WrappedObject first, WrappedObject second, WrappedObject third) throws RemoteException;

    void performAction(Bundle bundle, ServiceCallback callback, long timestamp) throws RemoteException;

    /**
     * Passes its value as a WrappedObject plus a boolean flag, unlike setPropertyBundle, which
     * takes a whole Bundle.
     */
    void setPropertyObject(String origin, String name, WrappedObject value, boolean flag, long timestamp) throws RemoteException;

    void initialize(WrappedObject object, zzcl params, long timestamp) throws RemoteException;

    void notifyObjectPaused(WrappedObject object, long timestamp) throws RemoteException;

    /**
     * The two boolean flags are positional and share a type, so swapping them still compiles.
     */
    void logEvent(String origin, String name, Bundle params, boolean firstFlag, boolean secondFlag, long timestamp) throws RemoteException;

    void saveObjectState(WrappedObject object, ServiceCallback callback, long timestamp) throws RemoteException;

    /**
     * Matches endExposure in signature: both take only a name and a timestamp.
     */
    void beginExposure(String name, long timestamp) throws RemoteException;

    void requestClassName(ServiceCallback callback) throws RemoteException;

    void requestLabel(ServiceCallback callback) throws RemoteException;

    void requestProperties(String origin, String name, ServiceCallback callback) throws RemoteException;

    void endExposure(String name, long timestamp) throws RemoteException;

    void notifyObjectResumed(WrappedObject object, long timestamp) throws RemoteException;

    void notifyObjectDestroyed(WrappedObject object, long timestamp) throws RemoteException;

    void requestCachedId(ServiceCallback callback) throws RemoteException;

    void requestUserProperties(String origin, String name, boolean flag, ServiceCallback callback) throws RemoteException;
}
