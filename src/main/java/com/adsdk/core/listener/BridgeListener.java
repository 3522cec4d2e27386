package com.adsdk.core.listener;

/**
 * Implemented by the app to hear of its ads.
 */
public interface BridgeListener {

	/** A request for the placement ended with this result. */
	void onRequest(String placement, String result, boolean bkg);

	/** A video ad ended: true when it played to its end. */
	void onToggle(boolean completed);

	/** An ad for the placement is ready in the cache, or was closed. */
	void onUrl(String placement);

	/** An ad's end card was clicked, or its video ended without one. */
	void onReady(String placement);

	/** An ad for the placement is shown. */
	void onFinish(String placement);

	/** An ad for the placement was cancelled. */
	void onCancelled(String placement);
}
