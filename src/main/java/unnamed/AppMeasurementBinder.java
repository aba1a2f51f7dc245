/*
 * Turns an IBinder into an IMeasurementService. A null binder gives null. If the binder's local
 * interface for the service descriptor already implements the type, it is returned as is. Any
 * other binder is wrapped in an AppMeasurementProxy, which forwards calls across it.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AppMeasurementBinder extends BinderBase implements IMeasurementService {
    public static IMeasurementService asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.measurement.api.internal.IAppMeasurementDynamiteService");
        if (queryLocalInterface instanceof IMeasurementService) {
            return (IMeasurementService) queryLocalInterface;
        }
        return new AppMeasurementProxy(iBinder);
    }

    protected AppMeasurementBinder() {
        super(null);
    }
}
