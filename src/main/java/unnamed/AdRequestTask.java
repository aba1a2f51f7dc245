/*
 * Creates a remote ad manager for one ad unit and sends it a single ad request. The constructor
 * only stores its inputs and takes the shared RequestParcelMapper. loadAd gets the manager from
 * AdClientRegistry and configures it. It then sets a listener that wraps adLoadListener together
 * with the ad unit id, and submits the mapped request. A RemoteException from any of these remote
 * calls is logged and swallowed, so the caller never sees it.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzq;
import com.google.android.gms.ads.internal.client.zzw;

public final class AdRequestTask {
    public final Context context;
    public final String adUnitId;
    public final AdRequestData requestParcel;
    public final AdapterFactory adListenerStub = new AdapterFactory();
    public final RequestParcelMapper mediationHelper;
    public final int adType;
    public final AdBase.LoadCallback adLoadListener;
    public RemoteAdManager ad;

    public AdRequestTask(Context context, String adUnitId, AdRequestData requestParcel, int adType, AdBase.LoadCallback adLoadListener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.requestParcel = requestParcel;
        this.adType = adType;
        this.adLoadListener = adLoadListener;
        mediationHelper = RequestParcelMapper.INSTANCE;
    }

    public final void loadAd() {
        try {
            zzq adSize = zzq.W();
            ad = AdClientRegistry.getInstance().createAdManager(context, adSize, adUnitId, adListenerStub);
            // When the registry returns null, no listener is set and no request is sent, so
            // adLoadListener is never called.
            if (ad != null) {
                // Type 3 skips the zzw configuration; any other adType value goes into zzw and is
                // applied before the request is submitted.
                if (adType != 3) {
                    zzw adVideoOptions = new zzw(adType);
                    ad.setConfiguration(adVideoOptions);
                }
                ad.setLoadListener(new LoadListenerAdapter(adLoadListener, adUnitId));
                ad.submitRequest(mediationHelper.toParcel(context, requestParcel));
            }
        } catch (RemoteException e) {
            AdLog.warn("#007 Could not call remote method.", e);
        }
    }
}
