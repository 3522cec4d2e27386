/*
 * Shows one interstitial ad full screen, backed by either an AdVideoView or a WebOverlay that a
 * caller hands over before the activity exists. Each launch overload stores its view in a static
 * field, clears the other so only one is live, and starts this activity with the ad's orientation
 * as an intent extra. onCreate fixes fullscreen and orientation and attaches the stored view,
 * later lifecycle and configuration events are forwarded to it, and onDestroy drops both
 * references.
 */
package com.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.app.util.DebugLog;

public class InterstitialActivity extends Activity {

	/**
	 * Static so the view can reach the instance Android creates from the intent; onCreate reads
	 * it, so launch has to run first.
	 */
	private static AdVideoView adVideoView;
	private static WebOverlay webOverlay;
	private int orientation = Configuration.ORIENTATION_UNDEFINED;

	public static boolean launch(Context context, AdVideoView adVideoView, InterstitialAd ad) {

		if (context == null || ad == null || adVideoView == null) {

			DebugLog.logError("", InterstitialAd.decode(""));
			return false;
		}

		InterstitialActivity.adVideoView = adVideoView;
		webOverlay = null;

		final Intent i = new Intent(context, InterstitialActivity.class);
		// NEW_TASK lets a context that is not an Activity, such as an application context, start
		// this activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("", ad.getOrientation());
		context.startActivity(i);

		return true;
	}

	public static boolean launch(Context context, WebOverlay webOverlay, InterstitialAd ad) {

		if (context == null || ad == null || webOverlay == null) {

			DebugLog.logError("", InterstitialAd.decode(""));
			return false;
		}

		InterstitialActivity.webOverlay = webOverlay;
		adVideoView = null;

		final Intent i = new Intent(context, InterstitialActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("", ad.getOrientation());
		context.startActivity(i);

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		// Reached, for example, when the system recreates the activity after onDestroy has already
		// nulled both statics.
		if (intent == null || (adVideoView == null && webOverlay == null)) {

			DebugLog.logError("", InterstitialAd.decode(""));
			finish();
			return;
		}

		// Android requires window features to be requested before content is set, so this stays
		// ahead of attachCallbacks.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		orientation = intent.getIntExtra("", 0);

		// The ad's orientation: 1 asks for landscape, 2 for portrait, anything else follows the sensor.
		if (orientation == 1) {

			// The sensor-based landscape and portrait constants arrived in API level 9, so older
			// devices get the fixed orientation.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		} else if (orientation == 2) {

			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		} else {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		attachCallbacks();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// Other values, such as undefined, are not passed on.
		if ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)) {

			if (adVideoView != null) {
				adVideoView.onOrientationChanged(newConfig.orientation);
			}

			if (webOverlay != null) {

				WebOverlay.layoutForOrientation(newConfig.orientation);
			}
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		adVideoView = null;
		webOverlay = null;
	}

	@Override
	protected void onPause() {

		super.onPause();
		if (adVideoView != null) {

			adVideoView.onPause();
		}

	}

	@Override
	public void onBackPressed() {

		// super is not called, so Back leaves the ad on screen.
		DebugLog.logDebug("", InterstitialAd.decode(""));
	}

	@Override
	protected void onResume() {

		super.onResume();
		if (adVideoView != null) {

			adVideoView.onResume();
		}

	}

	private void attachCallbacks() {

		if (adVideoView != null) {
			adVideoView.attach(this);
		}

		if (webOverlay != null) {
			webOverlay.setup(this);
		}
	}
}
