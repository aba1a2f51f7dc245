/*
 * Wraps a non-null Activity as host so callers can test its type with isActivity or
 * isFragmentActivity and then use the matching getter, which casts host directly.
 */
package unnamed;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

public class ActivityHolder {
    public final Object host;

    public ActivityHolder(Activity activity) {
        NullChecks.checkNotNull(activity, "Activity must not be null");
        this.host = activity;
    }

    public final Activity getActivity() {
        return (Activity) this.host;
    }

    public final FragmentActivity getFragmentActivity() {
        // Throws ClassCastException when host is a plain Activity, so check isFragmentActivity
        // first.
        return (FragmentActivity) this.host;
    }

    public final boolean isActivity() {
        return this.host instanceof Activity;
    }

    public final boolean isFragmentActivity() {
        return this.host instanceof FragmentActivity;
    }
}
