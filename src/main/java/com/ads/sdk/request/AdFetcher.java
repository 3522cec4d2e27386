/*
 * Builds an ad request URL from a base URL and query parameters, runs a GET on a shared cached
 * thread pool, and hands the response body to a UrlListListener on the main thread. Requests run
 * concurrently, so their answers can arrive in any order. The listener is called once per fetch,
 * with a one-element list on success or null on failure.
 */
package com.ads.sdk.request;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.adsdk.core.listener.UrlListListener;
import com.app.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests ads from the ad server.
 */
public class AdFetcher {

	public enum RequestType {
		INTERSTITIAL
	}

	private static final ExecutorService executor = Executors.newCachedThreadPool();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * GETs configUrl with the placement, the request type and the connection
	 * as query parameters, off the main thread, and hands the answer's body in
	 * a list to the listener on the main thread, or null when the request
	 * fails.
	 *
	 * @param params
	 *            further query parameters, or null
	 */
	public static void fetch(Context context, RequestType type, Map<String, String> params,
			String connection, String placement, boolean background, String configUrl,
			final UrlListListener listener) {
		// The placement comes first, so a request reads
		// configUrl?placement=home&type=interstitial&connection=wifi, followed by any extra
		// params.
		Uri.Builder builder = Uri.parse(configUrl).buildUpon()
				.appendQueryParameter("placement", placement)
				.appendQueryParameter("type", type.name().toLowerCase())
				.appendQueryParameter("connection", connection);
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				builder.appendQueryParameter(param.getKey(), param.getValue());
			}
		}
		final String url = builder.build().toString();
		executor.execute(new Runnable() {
			public void run() {
				final String body = get(url);
				mainHandler.post(new Runnable() {
					public void run() {
						ArrayList<String> list = null;
						if (body != null) {
							list = new ArrayList<String>();
							list.add(body);
						}
						listener.onListReceived(list);
					}
				});
			}
		});
	}

	private static String get(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Integer division keeps only 2xx answers: 404 / 100 is 4 and is refused, while 204 /
			// 100 is 2 and yields an empty body.
			if (connection.getResponseCode() / 100 != 2) {
				DebugLog.logError("AdFetcher", url + " answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the answer declares.
			return body.toString("UTF-8");
		} catch (Exception e) {
			// Any failure, from a malformed URL to a dropped connection, is logged and reported as
			// null.
			DebugLog.logError("AdFetcher", url + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
