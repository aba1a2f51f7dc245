// Stand-in for an ad SDK measurement type: measurement is not rebuilt here.
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import com.google.android.gms.internal.measurement.zzcl;

/**
 * Every call is dropped: no measurement service is reached.
 */
public final class AppMeasurementProxy implements IMeasurementService {
    private final IBinder remote;

    public AppMeasurementProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void notifyObjectStarted(WrappedObject object, long timestamp) {
    }

    /**
     * A callback passed to any method here is never called, unlike a binder proxy, which sends the
     * request through remote to the service.
     */
    @Override
    public void requestLimitFor(String name, ServiceCallback callback) {
    }

    @Override
    public void setObjectNames(WrappedObject object, String name, String className, long timestamp) {
    }

    @Override
    public void clearProperty(String name, String key, Bundle bundle) {
    }

    @Override
    public void requestIdentifier(ServiceCallback callback) {
    }

    @Override
    public void notifyObjectCreated(WrappedObject object, Bundle bundle, long timestamp) {
    }

    @Override
    public void setPropertyBundle(Bundle bundle, long timestamp) {
    }

    @Override
    public void applyBundle(Bundle bundle, long timestamp) {
    }

    @Override
    public void requestName(ServiceCallback callback) {
    }

    @Override
    public void notifyObjectStopped(WrappedObject object, long timestamp) {
    }

    @Override
    public void reportStatus(int level, String message, WrappedObject first, WrappedObject second, WrappedObject third) {
    }

    @Override
    public void performAction(Bundle bundle, ServiceCallback callback, long timestamp) {
    }

    @Override
    public void setPropertyObject(String origin, String name, WrappedObject value, boolean flag, long timestamp) {
    }

    @Override
    public void initialize(WrappedObject object, zzcl params, long timestamp) {
    }

    @Override
    public void notifyObjectPaused(WrappedObject object, long timestamp) {
    }

    @Override
    public void logEvent(String origin, String name, Bundle params, boolean firstFlag, boolean secondFlag, long timestamp) {
    }

    @Override
    public void saveObjectState(WrappedObject object, ServiceCallback callback, long timestamp) {
    }

    @Override
    public void beginExposure(String name, long timestamp) {
    }

    @Override
    public void requestClassName(ServiceCallback callback) {
    }

    @Override
    public void requestLabel(ServiceCallback callback) {
    }

    @Override
    public void requestProperties(String origin, String name, ServiceCallback callback) {
    }

    @Override
    public void endExposure(String name, long timestamp) {
    }

    @Override
    public void notifyObjectResumed(WrappedObject object, long timestamp) {
    }

    @Override
    public void notifyObjectDestroyed(WrappedObject object, long timestamp) {
    }

    @Override
    public void requestCachedId(ServiceCallback callback) {
    }

    @Override
    public void requestUserProperties(String origin, String name, boolean flag, ServiceCallback callback) {
    }
}
