/*
 * Holds what every ad display shares: the ad being shown, the cancelled flag and the app's
 * BridgeListener. It also offers static helpers that check a listener for null before notifying
 * it, and that send tracking requests through NetworkUtil. A subclass implements show, which
 * stores the ad in config. setListener must be called before show for the app to hear any event;
 * with a null listener the notifiers do nothing.
 */
package com.ads.interstitial;

import android.content.Context;

import com.adsdk.core.listener.BridgeListener;
import com.sdk.core.service.NetworkUtil;

/**
 * The base of the ad displays: the ad, its listener, and the notifiers and
 * tracking requests that they share.
 */
public abstract class OverlayBase {

	/**
	 * Null until a subclass's show stores the ad.
	 */
	protected InterstitialAd config;
	protected boolean cancelled;
	protected BridgeListener listener;

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public void setListener(BridgeListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the ad under the given key.
	 */
	public abstract void show(Context context, String key, InterstitialAd ad);

	/** The activity that shows the ad pauses. */
	public void onPause() {
	}

	/** The activity that shows the ad resumes. */
	public void onResume() {
	}

	public static void notifyUrl(BridgeListener listener, String placement) {
		if (listener != null)
			listener.onUrl(placement);
	}

	public static void notifyReady(BridgeListener listener, String placement) {
		if (listener != null)
			listener.onReady(placement);
	}

	public static void notifyFinish(BridgeListener listener, String placement) {
		if (listener != null)
			listener.onFinish(placement);
	}

	public static void notifyCancelled(BridgeListener listener, String placement) {
		if (listener != null)
			listener.onCancelled(placement);
	}

	/**
	 * Sends a click or close tracking request; realtime and deferred ones
	 * alike are sent at once.
	 */
	static void sendTracking(Context context, String url, boolean realtime) {
		sendTracking(url);
	}

	/**
	 * Sends a tracking request, if there is a URL.
	 */
	static void sendTracking(String url) {
		// Null and empty URLs are skipped, so an ad without a given tracking URL sends nothing.
		if (url != null && url.length() > 0)
			NetworkUtil.processUrl(url);
	}
}
