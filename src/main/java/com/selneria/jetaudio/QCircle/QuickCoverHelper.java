package com.selneria.jetaudio.QCircle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

/**
 * Static helper for the circle-window cover. All state lives in static fields, so every caller in
 * the process shares it.
 */
public class QuickCoverHelper {

	public static int quickCoverState = 0;
	public static int coverType = 0;
	public static boolean smartCaseEnabled = false;
	public static int circleDiameter = 0;
	public static int circleHeight = 0;
	public static int circleXPos = 0;
	/**
	 * Stays -1 until loadCircleDimensions runs with the smart case on. Until then, and while the
	 * case is off, all circle fields keep their defaults or last loaded values.
	 */
	public static int circleYPos = -1;

	/**
	 * Callbacks for quick cover state changes.
	 */
	public interface CoverStateListener {
		void onQuickCoverOn();

		void onQuickCoverOff();
	}

	public static int getQuickCoverState() {
		return quickCoverState;
	}

	public static int setQuickCoverState(int state) {
		quickCoverState = state;
		return quickCoverState;
	}

	/**
	 * Creates a receiver that stores the accessory cover state and notifies
	 * the listener when the cover is turned on (1) or off (0).
	 */
	public static BroadcastReceiver createCoverReceiver(
			final CoverStateListener l) {
		BroadcastReceiver coverReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action == null)
					return;

				if ("com.lge.android.intent.action.ACCESSORY_COVER_EVENT"
						.equals(action)) {
					Log.d("[QCircleSamepleCode]", "ACTION_ACCESSORY_COVER_EVENT");
					// A missing extra reads as 0, so an event without a state is reported as cover
					// off.
					setQuickCoverState(intent.getIntExtra("com.lge.intent.extra.ACCESSORY_COVER_STATE", 0));
					Log.d("[QCircleSamepleCode]", "mQuickCoverState:"+ getQuickCoverState());
					// Any state other than 0 or 1 is stored but notifies no listener.
					if (getQuickCoverState() == 1) {
						if (l != null)
							l.onQuickCoverOn();
					} else if (getQuickCoverState() == 0) {
						if (l != null)
							l.onQuickCoverOff();
					}
				}
			}
		};
		return coverReceiver;
	}

	/**
	 * Loads the circle window dimensions from the platform resources.
	 * 
	 * @return None
	 */
	public static void loadCircleDimensions(Context context) {

		// get only when smartcase info is enable and there is circletype case.
		if (!isSmartCaseEnabled(context))
			return;

		/* load custom circle values */
		int circle_diameter = context.getResources().getIdentifier(
				"config_circle_diameter", "dimen", "com.lge.internal");

		// getIdentifier returns 0 when the resource is absent, and getDimensionPixelSize(0) then
		// throws Resources.NotFoundException.
		circleDiameter = context.getResources().getDimensionPixelSize(
				circle_diameter);
		int config_circle_window_height = context.getResources()
				.getIdentifier("config_circle_window_height", "dimen",
						"com.lge.internal");

		circleHeight = context.getResources().getDimensionPixelSize(
				config_circle_window_height);
		int config_circle_window_x_pos = context.getResources()
				.getIdentifier("config_circle_window_x_pos", "dimen",
						"com.lge.internal");

		circleXPos = context.getResources().getDimensionPixelSize(
				config_circle_window_x_pos);

		int config_circle_window_y_pos = context.getResources()
				.getIdentifier("config_circle_window_y_pos", "dimen",
						"com.lge.internal");

		circleYPos = context.getResources().getDimensionPixelSize(
				config_circle_window_y_pos);

		Log.d("[QCircleSamepleCode]", "circleDiameter:" + circleDiameter);
		Log.d("[QCircleSamepleCode]", "circleHeight:" + circleHeight);
		Log.d("[QCircleSamepleCode]", "circleXpos:" + circleXPos);
		Log.d("[QCircleSamepleCode]", "circleYpos:" + circleYPos);

	}

	/**
	 * get smartcase info
	 * 
	 * @return true = Smartcase is enabled and the cover type is the circle
	 *         type (3), false = otherwise
	 */

	public static boolean isSmartCaseEnabled(Context context) {
		ContentResolver cr = context.getContentResolver();
		if (cr == null)
			return false;

		// A missing setting reads as 0, which means disabled. Each call also overwrites the static
		// fields.
		smartCaseEnabled = Settings.Global.getInt(cr, "quick_view_enable", 0) == 1 ? true : false;

		Log.d("[QCircleSamepleCode]", "smartcaseEnabled:" + smartCaseEnabled);

		if (!smartCaseEnabled)
			return false;

		coverType = Settings.Global.getInt(cr, "cover_type", 0);

		Log.d("[QCircleSamepleCode]", "smartcaseType:" + coverType);

		// Only cover type 3 counts. coverType is stored whatever its value.
		if (coverType == 3) {

			return true;
		} else {

			return false;
		}
	}

	/**
	 * Sizes and positions the given RelativeLayout to fit the circle window.
	 * The layout's width and height from xml are overridden.
	 * 
	 * @return None
	 */
	public static void applyCircleLayout(Context context, View mainLayout) {

		String modelName = Build.DEVICE;
		Boolean isG3 = modelName.equals("g3") || modelName.equals("tiger6");

		// If the case is off nothing is loaded, so a first call sizes the layout 0 by 0.
		loadCircleDimensions(context);
		// mainLayout must be a RelativeLayout that already carries RelativeLayout.LayoutParams.
		// Otherwise these casts throw ClassCastException.
		RelativeLayout mRelativeLayout = (RelativeLayout) mainLayout;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRelativeLayout
				.getLayoutParams();
		layoutParams.height = layoutParams.width = circleDiameter;

		if (circleXPos < 0) {
			// center horizontally
			layoutParams.addRule(14, 13);
		} else {
			layoutParams.leftMargin = circleXPos;
		}

		if (isG3) { // G3-type devices
			layoutParams.topMargin = circleYPos;
			Log.i("[QCircleSamepleCode]", "topMargin :" + circleYPos);
		} else { // Common QCircle Case
			// Centers the circle vertically within the window band. Example: y 100, height 1200,
			// diameter 1000 gives 100 + 100 = 200. An odd difference is truncated.
			int pTopMargin = circleYPos + (circleHeight - circleDiameter) / 2;
			layoutParams.topMargin = pTopMargin;
			Log.i("[QCircleSamepleCode]", "topMargin :" + pTopMargin);
		}
		mRelativeLayout.setLayoutParams(layoutParams);
	}

	public static void setWindowFlags(Context context) {
		// FLAG_SHOW_WHEN_LOCKED | FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON = 525440

		Window window = ((Activity) context).getWindow();
		if (window != null) {
			window.addFlags(525440);
		}
	}

}
