/*
 * Receives the result of an ad request that AdFetcher started.
 */
package com.adsdk.core.listener;

import java.util.ArrayList;

public interface UrlListListener {

	/**
	 * @param list
	 *            the answers' bodies, or null when the request failed
	 */
	void onListReceived(ArrayList<String> list);
}
