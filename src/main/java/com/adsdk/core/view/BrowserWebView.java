/*
 * Wraps a WebView whose client turns page loads into PageEventListener calls. The two fixed URLs
 * are caught as close and done signals, and the URL set by setLoadingURL loads inside the view.
 * Every other navigation is reported as a click and handed to an outside viewer. Visibility
 * callbacks bracket each page load unless setVisibilityControl turns them off.
 */
package com.adsdk.core.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adsdk.core.listener.PageEventListener;
import com.app.util.DebugLog;

/**
 * A web view for an ad's page that reports the page's events to a
 * {@link PageEventListener}. The page closes the ad by loading
 * {@link #CLOSE_URL} and says that it is done by loading {@link #DONE_URL};
 * any other URL that it loads is a click, and opens in the browser.
 */
public class BrowserWebView extends WebView {

	public static final String CLOSE_URL = "adsdk://close";
	public static final String DONE_URL = "adsdk://done";

	private final PageEventListener listener;
	private boolean visibilityControl = true;
	private String loadingUrl;

	@SuppressLint("SetJavaScriptEnabled")
	public BrowserWebView(Context context, PageEventListener pageListener) {
		super(context);
		listener = pageListener;
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (visibilityControl) {
					listener.onLoadStart(view);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Readiness is reported on every finished load, whatever the visibility setting.
				listener.onContentReady(view);
				if (visibilityControl) {
					listener.onPageShown(view);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (CLOSE_URL.equals(url)) {
					listener.onCloseRequested(view);
					return true;
				}
				if (DONE_URL.equals(url)) {
					listener.onPageDone(view);
					return true;
				}
				// With no loading URL set, every navigation other than close and done counts as a
				// click.
				boolean override = !url.equals(loadingUrl);
				listener.setOverrideState(view, override);
				if (override) {
					listener.onUrlClicked(view, url);
					try {
						// The new-task flag lets this start from a context that is not an
						// activity.
						getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} catch (Exception e) {
						// A URL that no app can open is only logged; the click was already
						// reported.
						DebugLog.logException("BrowserWebView", e);
					}
				}
				return override;
			}
		});
	}

	/**
	 * @param control
	 *            true to have the listener hide the view while its page loads
	 *            and show it when loaded
	 */
	public void setVisibilityControl(boolean control) {
		visibilityControl = control;
	}

	/**
	 * @param url
	 *            a URL that the page loads in this view itself, not as a click;
	 *            null for none
	 */
	public void setLoadingURL(String url) {
		loadingUrl = url;
	}
}
