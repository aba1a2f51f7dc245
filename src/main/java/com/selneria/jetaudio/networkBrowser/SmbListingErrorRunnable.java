/*
 * Reports a failed SMB listing on the UI thread. With host lookup enabled it shows a long toast;
 * otherwise it only marks the path's listing status false.
 */
package com.selneria.jetaudio.networkBrowser;

import android.widget.Toast;

import com.selneria.jetaudioplut.R;

import unnamed.FeatureFlags;

public class SmbListingErrorRunnable implements Runnable
{
    public final SmbListingCallback callback;
    public final String message;
    public final String path;

    public SmbListingErrorRunnable(SmbListingCallback callback, String message, String path) {
        this.callback = callback;
        this.message = message;
        this.path = path;
    }

    @Override
    public void run()
    {
        try
        {
            if (FeatureFlags.isHostLookupEnabled())
            {
                String str = this.message;
                // A message equal to the path, case ignored, is replaced by the unknown-host text
                // formatted with the host taken from that message; any other message is shown as
                // it is.
                if (str.equalsIgnoreCase(this.path)) {
                    str = String.format(this.callback.activity.getString(R.string.network_unknown_host_msg), JNetworkUtils.getHostFromPath(this.message, true));
                }

                Toast.makeText(this.callback.activity, str, Toast.LENGTH_LONG).show();
            }
            else
            {
                JNetworkBrowserActivity.setListingStatus(this.callback.activity, this.path, false);
            }
        }
        catch (Exception localException) {}
    }
}
