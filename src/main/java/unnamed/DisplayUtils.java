package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * Screen metrics and a row-title highlight.
 */
public class DisplayUtils {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float pxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /** Width (x) and height (y) of the screen in pixels. */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** Makes the title of the row reached by "go to" blink a few times. */
    public static void highlight(TextView view) {
        AlphaAnimation blink = new AlphaAnimation(1f, 0.2f);
        blink.setDuration(250);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(5);
        view.startAnimation(blink);
    }
}
