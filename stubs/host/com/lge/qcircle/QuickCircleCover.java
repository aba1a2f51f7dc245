// Stand-in for the round-window phone cover (QuickCircle): it sends the cover's close/open events the device framework would send, and gives the cover window's dimensions.
package com.lge.qcircle;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;

import com.selneria.jetaudio.QCircle.QuickCoverHelper;

public final class QuickCircleCover {
    public static final String ACTION_COVER_EVENT = "com.lge.android.intent.action.ACCESSORY_COVER_EVENT";
    public static final String EXTRA_COVER_STATE = "com.lge.intent.extra.ACCESSORY_COVER_STATE";

    private QuickCircleCover() {
    }

    /**
     * Cover shut over the screen (state 1): the circle window shows the app's mini player. The device's own
     * config_circle_* dimensions (package com.lge.internal, which this host lacks) are handed to the helper that
     * reads them: a circle 9/10 of the screen's width, centred, its window band as high as the circle, 24 dp down.
     */
    public static void close(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        QuickCoverHelper.circleDiameter = QuickCoverHelper.circleHeight = dm.widthPixels * 9 / 10;
        QuickCoverHelper.circleXPos = -1;
        QuickCoverHelper.circleYPos = Math.round(24 * dm.density);
        send(context, 1);
        context.startActivity(new Intent().setClassName(context, "com.selneria.jetaudio.QCircle.QCircleActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Cover opened (state 0). */
    public static void open(Context context) {
        send(context, 0);
    }

    private static void send(Context context, int state) {
        Intent intent = new Intent(ACTION_COVER_EVENT).putExtra(EXTRA_COVER_STATE, state);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
