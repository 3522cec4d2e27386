/*
 * Checks connectivity and sends URL requests in the background. isNetworkAvailable also records
 * the connection type in shared static state that getConnectionType returns, so the type is only
 * current after a check. processUrl queues each request on one thread, so tracking requests go out
 * one at a time in call order.
 */
package com.sdk.core.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.app.util.DebugLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkUtil {

	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private static String connectionType = "none";

	/**
	 * @return true when the device has a connected network; its type is kept
	 *         for {@link #getConnectionType()}
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		boolean available = info != null && info.isConnected();
		if (!available)
			connectionType = "none";
		else
			connectionType = info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
		return available;
	}

	/**
	 * @return the type of the network that the last
	 *         {@link #isNetworkAvailable(Context)} found: "wifi", "mobile" or "none"
	 */
	public static String getConnectionType() {
		return connectionType;
	}

	/**
	 * Requests the given URL off the main thread; its answer is dropped.
	 */
	public static void processUrl(final String url) {
		executor.execute(new Runnable() {
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = connection.getInputStream();
					// The body is read to its end and dropped; an error status makes
					// getInputStream throw, and that is logged like any other failure.
					while (in.read() != -1) {
					}
					in.close();
				} catch (Exception e) {
					DebugLog.logError("NetworkUtil", url + ": " + e);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		});
	}
}
