// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

import android.os.RemoteException;
import com.google.android.gms.internal.ads.zzawb;
import com.google.android.gms.internal.ads.zzawe;

public interface CacheService {
    zzawb getEntryV2(zzawe request) throws RemoteException;

    zzawb getEntry(zzawe request) throws RemoteException;
}
