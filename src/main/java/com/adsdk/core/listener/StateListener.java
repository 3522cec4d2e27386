/*
 * Lets an ad display report its load state and its visibility.
 */
package com.adsdk.core.listener;

/**
 * Told by an ad display of its state.
 */
public interface StateListener {

	void onUrlState(String state, boolean bkg);

	void onVisibilityChanged(boolean visible);
}
