/*
 * Shows an ad's HTML page over a dimmed background inside InterstitialActivity and turns the
 * page's events into notifications. show records the key and the ad and launches the activity.
 * setup then builds the views, and it must run before any page event or layout call, since those
 * all use the stored activity. BrowserWebView reports the page's events through the
 * PageEventListener methods, and a close or done request ends the ad through closeAd. The static
 * shown field lets rotation handling reach the overlay on screen.
 */
package com.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.adsdk.core.listener.PageEventListener;
import com.adsdk.core.listener.StateListener;
import com.adsdk.core.view.BrowserWebView;
import com.app.util.DebugLog;
import com.app.util.DeviceInfo;

import java.util.HashMap;

/**
 * HTML advertisement view: shows the html of an {@link InterstitialAd} in
 * {@link InterstitialActivity}, at the ad's size and position.
 */
public class WebOverlay extends OverlayBase implements PageEventListener {
	private static final String TAG = "WebOverlay";
	/**
	 * The overlay on screen, set by setup and cleared by closeAd; only one is tracked, so a later
	 * setup replaces it.
	 */
	private static WebOverlay shown;
	private final StateListener adCallback;
	private String adKey;
	private Activity activity;
	private BrowserWebView webView;
	/**
	 * Keeps onContentReady to one report per show, since a page can finish loading more than once.
	 */
	private boolean readyNotified;

	public WebOverlay(Context context, StateListener callback) {
		adCallback = callback;
	}

	@Override
	public void show(Context context, String key, InterstitialAd ad) {
		adKey = key;
		config = ad;
		readyNotified = false;
		// Visibility is reported only when the launch succeeds.
		if (InterstitialActivity.launch(context, this, ad)) {
			adCallback.onVisibilityChanged(true);
		}
	}

	/**
	 * Puts the ad's page into the activity that shows it.
	 */
	void setup(Activity current) {
		activity = current;
		shown = this;
		RelativeLayout rootLayout = new RelativeLayout(activity);
		rootLayout.setBackgroundColor(Color.BLACK);
		// The mask alpha scales the black background's opacity; for example, 0.8 gives (int) (255
		// * 0.8) = 204.
		rootLayout.getBackground().setAlpha((int) (255 * config.getMaskAlpha()));
		webView = new BrowserWebView(activity, this);
		webView.setBackgroundColor(Color.TRANSPARENT);
		rootLayout.addView(webView, layoutParams());
		activity.addContentView(rootLayout, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		webView.loadDataWithBaseURL(null, config.getHtml(), "text/html", "UTF-8", null);
	}

	/**
	 * Lays the shown overlay out again for the screen's new orientation.
	 */
	static void layoutForOrientation(int orientation) {
		DebugLog.logDebug(TAG, "orientation " + orientation);
		if (shown != null && shown.webView != null) {
			shown.webView.setLayoutParams(shown.layoutParams());
		}
	}

	/**
	 * The ad's size and position, fitted to the screen; the whole screen for
	 * a full-screen ad.
	 */
	private RelativeLayout.LayoutParams layoutParams() {
		if (config.isFullScreen()) {
			return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
		}
		// Each side is clamped to the current screen, which is read again on every call. A 300 by
		// 400 ad on a screen 320 pixels high gets a height of 320, while the margins from the ad's
		// position are used as they are.
		int[] screen = DeviceInfo.getScreenSize(activity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				Math.min(config.getWidth(), screen[0]), Math.min(config.getHeight(), screen[1]));
		params.leftMargin = config.getPositionX();
		params.topMargin = config.getPositionY();
		return params;
	}

	void closeAd() {
		// Cleared first so that later rotations no longer touch this overlay; the app hears onUrl
		// only after the activity is told to finish.
		shown = null;
		adCallback.onVisibilityChanged(false);
		activity.finish();
		notifyUrl(listener, adKey);
	}

	/**
	 * The page closes the ad: fires the close tracking URL.
	 */
	@Override
	public void onCloseRequested(WebView src) {
		// Close tracking uses the same flag as click tracking.
		if (config.isShouldClickTrack()) {
			sendTracking(activity, config.getCloseTrackingUrl(), config.isRealTimeCloseTracking());
		}
		closeAd();
	}

	/**
	 * A click on a landing URL fires that URL's click tracking URL.
	 */
	@Override
	public void onUrlClicked(WebView src, String url) {
		HashMap<String, String> urls = config.getUrlMap();
		// Only a landing URL with an exact entry in the map sends tracking; BrowserWebView opens
		// the URL either way.
		if (config.isShouldClickTrack() && urls != null && urls.get(url) != null) {
			sendTracking(activity, urls.get(url), config.isRealTimeClickTracking());
		}
	}

	@Override
	public void setOverrideState(WebView src, boolean shouldOverride) {
	}

	@Override
	public void onContentReady(WebView src) {
		// The flag passes only the first finished load of a show, so the app hears onFinish once.
		if (!readyNotified) {
			readyNotified = true;
			adCallback.onUrlState("", cancelled);
			notifyFinish(listener, adKey);
		}
	}

	@Override
	public void onLoadStart(WebView src) {
		// The page stays hidden while it loads, and onPageShown makes it visible again.
		src.setVisibility(View.GONE);
	}

	@Override
	public void onPageShown(WebView src) {
		src.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageDone(WebView src) {
		closeAd();
	}
}
