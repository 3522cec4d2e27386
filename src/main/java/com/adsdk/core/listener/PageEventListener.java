package com.adsdk.core.listener;

import android.webkit.WebView;

/**
 * Told by a {@link com.adsdk.core.view.BrowserWebView} of its page's events.
 */
public interface PageEventListener {

	/** The page asks to close the ad. */
	void onCloseRequested(WebView src);

	/** The user clicked this URL in the page. */
	void onUrlClicked(WebView src, String url);

	/** Whether the view keeps the clicked URL from loading in itself. */
	void setOverrideState(WebView src, boolean shouldOverride);

	/** The page has loaded. */
	void onContentReady(WebView src);

	/** The page starts loading. */
	void onLoadStart(WebView src);

	/** The loaded page may be shown. */
	void onPageShown(WebView src);

	/** The page says that it is done. */
	void onPageDone(WebView src);
}
