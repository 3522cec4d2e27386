/*
 * Reads the screen size in pixels from an activity's current display metrics, width first.
 */
package com.app.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DeviceInfo {

	/**
	 * @return the activity's screen width and height in pixels
	 */
	public static int[] getScreenSize(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}
}
