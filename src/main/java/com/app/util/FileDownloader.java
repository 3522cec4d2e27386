/*
 * Downloads a URL into a file on one background thread and posts the file's path, or null, to a
 * callback on the main thread. The single shared instance runs downloads one at a time in the
 * order they were queued, so the callbacks also arrive in that order.
 */
package com.app.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files off the main thread and reports each result on the main
 * thread.
 */
public class FileDownloader {

	public interface DownloadCallback {
		/**
		 * @param fileName
		 *            the downloaded file's path, or null on failure
		 */
		void onDownloaded(String fileName);
	}

	private static FileDownloader instance;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized FileDownloader getInstance() {
		if (instance == null) {
			instance = new FileDownloader();
		}
		return instance;
	}

	public void downloadAsync(final String url, final String dir, final String name,
			final DownloadCallback callback) {
		executor.execute(new Runnable() {
			public void run() {
				final String path = download(url, new File(dir, name));
				mainHandler.post(new Runnable() {
					public void run() {
						callback.onDownloaded(path);
					}
				});
			}
		});
	}

	private static String download(String url, File target) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// A non-2xx answer returns null before the target file is created.
			if (connection.getResponseCode() / 100 != 2) {
				DebugLog.logError("FileDownloader", url + " answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				// The output is closed first so that the file is complete before its path is
				// returned.
				out.close();
				in.close();
			}
			return target.getAbsolutePath();
		} catch (Exception e) {
			DebugLog.logException("FileDownloader", e);
			// Removes a partly written file, so a failed download never leaves a file that looks
			// cached; a missing directory also ends up here.
			target.delete();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
