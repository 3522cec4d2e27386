/*
 * Records every BridgeListener and StateListener call as a short string in call order. It also
 * provides the polling helper that the tests use to wait for background work.
 */
package com.ads.interstitial;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adsdk.core.listener.BridgeListener;
import com.adsdk.core.listener.StateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Records what the ad library tells the app and its state listener. */
class AdEvents implements BridgeListener, StateListener {
	final List<String> events = new ArrayList<String>();

	public void onRequest(String placement, String result, boolean bkg) {
		events.add("request " + placement + " " + bkg);
	}

	public void onToggle(boolean completed) {
		events.add("toggle " + completed);
	}

	public void onUrl(String placement) {
		events.add("url " + placement);
	}

	public void onReady(String placement) {
		events.add("ready " + placement);
	}

	public void onFinish(String placement) {
		events.add("finish " + placement);
	}

	public void onCancelled(String placement) {
		events.add("cancelled " + placement);
	}

	public void onUrlState(String url, boolean bkg) {
		// Only the bkg flag is recorded; the state string is dropped.
		events.add("state " + bkg);
	}

	public void onVisibilityChanged(boolean visible) {
		events.add("visible " + visible);
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			// Idling the main looper runs callbacks that background threads posted to it, such as
			// fetch and download results; without this they would never run during the wait.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep lets background threads make progress between checks.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
