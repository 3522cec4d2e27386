package com.ads.interstitial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.adsdk.core.listener.BridgeListener;
import com.adsdk.core.listener.PageEventListener;
import com.adsdk.core.listener.StateListener;
import com.app.util.DebugLog;
import com.app.util.DeviceInfo;
import com.app.util.FileDownloader;
import com.adsdk.core.view.BrowserWebView;
import com.adsdk.core.view.SkippableVideoView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Video advertisement view: plays the cached video of an
 * {@link InterstitialAd} with an overlay banner and an end card.
 */
public class AdVideoView extends OverlayBase implements PageEventListener {
	private static final String TAG = "";
	private Context context;
	boolean endCardLoaded = true;
	private SkippableVideoView videoPlayer;
	private BrowserWebView bannerView;
	private BrowserWebView endCardView;
	private BrowserWebView companionView;
	private RelativeLayout rootLayout;
	private RelativeLayout adLayout;
	private Activity activity = null;
	private boolean debug = false;
	private boolean playing, finishOnClose, prepared, errored, completed,
			readyNotified, impressionSent, startPositionApplied,
			startPositionPending, firstQuartileSent, midpointSent,
			thirdQuartileSent, toggleNotified, endSent, resumeOnShow;

	private String adKey;
	private StateListener adCallback;
	private int width, height;
	private static HashMap<String, InterstitialAd> pendingDownloads = new HashMap<String, InterstitialAd>();

	private BridgeListener eventListener;
	int remainingSeconds;
	int skipCountdown;

	/**
	 * Create new video-based ad view with given {@link StateListener}
	 * 
	 * @param context
	 * @param callback
	 *            state listener for layout events.
	 */
	public AdVideoView(Context context, StateListener callback) {
		this.context = context;
		adLayout = new RelativeLayout(context);
		adCallback = callback;
	}

	/**
	 * Save current video player state and pause playback; sets
	 * {@link #resumeOnShow} to <code>true</code>.
	 */
	@Override
	public void onPause() {
		if (videoPlayer != null) {
			if (playing) {
				resumeOnShow = true;
				videoPlayer.saveAndPause();
				remainingSeconds = Math.round((videoPlayer.getDuration() - videoPlayer
						.getCurrentPosition()) / 1000f);
				skipCountdown = Math
						.round((videoPlayer.getSkipAllowTime() * 1000 - videoPlayer
								.getCurrentPosition()) / 1000f);
			}
		}
	}

	/**
	 * Resumes playback of the video, if it was previously suspended, and
	 * displays the "skip" and "remaining" time values again.
	 */
	@Override
	public void onResume() {
		if (videoPlayer != null && resumeOnShow) {
			resumeOnShow = false;
			videoPlayer.resumeFromSaved();
		}

		trackRemaining(remainingSeconds);

		if (skipCountdown >= 0) {
			trackSkipTime(skipCountdown);
		}
	}

	@Override
	public void setListener(BridgeListener listener) {
		eventListener = listener;
	}

	/**
	 * Resets the state for the given ad and starts it, if its video is
	 * cached.
	 */
	@Override
	public void show(Context context, String adkey, InterstitialAd adInfo) {
		adKey = adkey;
		playing = false;
		resumeOnShow = false;
		finishOnClose = false;
		readyNotified = false;
		impressionSent = false;
		completed = false;
		endSent = false;
		toggleNotified = false;
		firstQuartileSent = false;
		midpointSent = false;
		thirdQuartileSent = false;

		if (debug) {
			DebugLog.logDebug(TAG, InterstitialAd.decode(""));
		}

		this.config = adInfo;

		if (context != null && adkey != null && adInfo != null) {
			width = config.getHeight();
			height = config.getWidth();

			playIfCached();
		} else {
			DebugLog.logError(TAG, InterstitialAd.decode(""));
		}
	}

	@Override
	public void onCloseRequested(WebView ignored) {
		DebugLog.logDebug(TAG, InterstitialAd.decode(""));

		boolean shouldClick = config.isShouldClickTrack();
		boolean realtime = config.isRealTimeCloseTracking();
		String endUrl = config.getCloseTrackingUrl();

		if (shouldClick) {
			if ((null != endUrl) && (endUrl.length() > 0)) {
				DebugLog.logDebug(TAG, new StringBuilder(InterstitialAd.decode("")).append(
						endUrl).toString());
				sendTracking(context, endUrl, realtime);
			}
		} else {
			DebugLog.logDebug(TAG, InterstitialAd.decode(""));
		}

		closeAd();
	}

	@Override
	public void onUrlClicked(WebView src, String url) {
		DebugLog.logDebug(TAG,
				new StringBuilder(InterstitialAd.decode("")).append(url).toString());

		if (src == bannerView)
			return;

		if (src == endCardView) {
			if (null != eventListener) {
				notifyReady(eventListener, adKey);
			}
		}

		boolean shouldClick = config.isShouldClickTrack();
		boolean realtimeClick = config.isRealTimeClickTracking();
		HashMap<String, String> urls = config.getUrlMap();

		if (shouldClick && urls != null) {
			DebugLog.logDebug(TAG, InterstitialAd.decode(""));
			String click = urls.get(url);
			if (click == null) {
				String name = "";
				String fallback = urls.get(name);
				if (fallback != null) {
					DebugLog.logDebug(TAG, InterstitialAd.decode(""));
					sendTracking(context, fallback, realtimeClick);
				}
			} else {
				DebugLog.logDebug(TAG, new StringBuilder(
						InterstitialAd.decode("")).append(url)
						.toString());
				sendTracking(context, click, realtimeClick);
			}
		} else {
			DebugLog.logDebug(TAG, InterstitialAd.decode(""));
		}
	}

	@Override
	public void setOverrideState(WebView src, boolean shouldOverride) {
	}

	/**
	 * Downloads the media file of the ad into the file cache and reports the
	 * result to the given {@link AdLoader}.
	 * 
	 * @param ad
	 *            ad whose media is downloaded
	 * @param key
	 *            key for this ad
	 * @param callback
	 *            manager of downloaded ads
	 * @param state
	 *            state passed to the callback
	 * @return always <code>false</code>
	 */
	public static boolean download(final InterstitialAd ad, final String key,
			final AdLoader callback, final boolean state) {
		FileDownloader.DownloadCallback call = new FileDownloader.DownloadCallback() {
			public void onDownloaded(String fileName) {
				if (pendingDownloads.get(new StringBuilder(String.valueOf(key))
						.append(InterstitialAd.decode("")).append(ad.getDelayMillis())
						.toString()) != null) {
					pendingDownloads.remove(new StringBuilder(String
							.valueOf(key)).append(InterstitialAd.decode("")).append(
							ad.getDelayMillis()).toString());
				}

				if (fileName == null) {
					DebugLog.logError(TAG, InterstitialAd.decode(""));

					if (callback != null) {
						callback.onUrlState("", state);
					}
				} else {
					ad.setExtraHtml(fileName);
					FileCache.writeEntry(
							FileCache.cacheFileFor(key, ad.getDelayMillis()),
							ad);

					if (callback != null) {
						callback.onUrlState("", state);
					}
				}
			}
		};

		if (ad.getDelayMillis() != 0) {
			File f = FileCache.getCacheFile(key, ad.getDelayMillis());
			FileDownloader.getInstance().downloadAsync(ad.getMediaUrl(),
					f.getParent(), f.getName(), call);
			pendingDownloads.put(new StringBuilder(String.valueOf(key))
					.append(InterstitialAd.decode("")).append(ad.getDelayMillis())
					.toString(), ad);
		}

		return false;
	}

	public static boolean isPending(String key, String timestamp) {
		boolean pending = false;

		for (Map.Entry<String, InterstitialAd> e : pendingDownloads.entrySet()) {
			if (e.getKey().equals(
					new StringBuilder(String.valueOf(key)).append(InterstitialAd.decode(""))
							.append(timestamp).toString())) {
				pending = true;
				break;
			}
		}

		return pending;
	}

	public static boolean hasPendingFor(String adKey) {
		boolean pending = false;

		for (Map.Entry<String, InterstitialAd> e : pendingDownloads.entrySet()) {
			if (e.getKey().indexOf(
					new StringBuilder(String.valueOf(adKey)).append(
							InterstitialAd.decode("")).toString()) == 0) {
				pending = true;
				break;
			}
		}

		return pending;
	}

	/**
	 * Verify if the file of the given ad's {@link InterstitialAd#getExtraHtml()
	 * path} exists on the file system.
	 * 
	 * @param adInfo
	 *            ad to use
	 * @param key
	 *            key of the ad
	 * @return true, if the file exists
	 */
	public static boolean isFileCached(InterstitialAd adInfo, final String key) {
		boolean cached = false;

		if (adInfo.getExtraHtml() != null) {
			File f = new File(adInfo.getExtraHtml());

			if (f.exists()
					&& (f.getName().indexOf("" + adInfo.getDelayMillis()) > 0)) {
				cached = true;
			}
		}

		return cached;
	}

	void setVideoHidden(boolean flag) {
		int vis = (flag) ? View.GONE : View.VISIBLE;
		videoPlayer.setVisibility(vis);
		setBannerHidden(true);
	}

	void setBannerHidden(boolean flag) {
		Log.d(InterstitialAd.decode(""),
				new StringBuilder(InterstitialAd.decode("")).append(flag)
						.toString());
		int vis = (flag) ? View.GONE : View.VISIBLE;

		if (bannerView != null) {
			bannerView.setVisibility(vis);
		}
	}

	void setEndCardHidden(boolean flag) {
		int vis = (flag) ? View.GONE : View.VISIBLE;
		endCardView.setVisibility(vis);
	}

	public boolean attach(Activity current) {
		if (current != null) {
			activity = current;
		}

		rootLayout = new RelativeLayout(activity);
		adLayout = new RelativeLayout(activity);
		rootLayout.setBackgroundColor(Color.BLACK);
		int alpha = (int) (255 * config.getMaskAlpha());
		rootLayout.getBackground().setAlpha(alpha);

		if (config.isAutoPlay()) {
			if (!readyNotified) {
				readyNotified = true;
				adCallback.onUrlState("", cancelled);
				notifyFinish(eventListener, adKey);
			}
			createPlayer();
			startVideo();
			loadBanner();
			setBannerHidden(true);
		} else {
			createPlayer();
			endCardLoaded = loadEndCard(false);
		}

		rootLayout.addView(adLayout);

		onOrientationChanged(activity.getResources().getConfiguration().orientation);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		activity.addContentView(rootLayout, layoutParams);
		return true;
	}

	public void onOrientationChanged(int orientation) {
		try {
			int[] screenSize = DeviceInfo.getScreenSize(activity);
			int w = screenSize[0];
			int h = screenSize[1];

			if ((orientation == Configuration.ORIENTATION_PORTRAIT && height > width)
					|| (orientation == Configuration.ORIENTATION_LANDSCAPE && height < width)) {
				ViewGroup.MarginLayoutParams adParams = new ViewGroup.MarginLayoutParams(
						width, height);
				adParams.setMargins((w - width) / 2, (h - height) / 2, 0, 0);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						adParams);

				if (adLayout.getParent() == rootLayout) {
					rootLayout.updateViewLayout(adLayout, layoutParams);
				}
			} else {
				ViewGroup.MarginLayoutParams adParams = new ViewGroup.MarginLayoutParams(
						height, width);
				adParams.setMargins((w - height) / 2, (h - width) / 2, 0, 0);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						adParams);

				if (adLayout.getParent() == rootLayout) {
					rootLayout.updateViewLayout(adLayout, layoutParams);
				}
			}
		} catch (Exception e) {
			DebugLog.logException(TAG, e);
		}
	}

	boolean openInterstitial() {
		InterstitialActivity.launch(context, this, config);
		finishOnClose = true;
		return true;
	}

	@SuppressLint("NewApi")
	void createPlayer() {
		videoPlayer = new SkippableVideoView(activity, config);
		videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				DebugLog.logWarning(TAG,
						new StringBuilder(InterstitialAd.decode("")).append(
								what).append(InterstitialAd.decode(""))
								.append(extra).toString());
				videoPlayer.setMediaPlayer(mp);
				errored = true;
				return false;
			}

		});

		videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				DebugLog.logDebug(TAG, InterstitialAd.decode(""));
				videoPlayer.setMediaPlayer(mp);
				errored = false;
				prepared = true;

				if (startPositionPending && !startPositionApplied) {
					startPositionApplied = true;
					int startTime = config.getAllowSkip();
					int duration = videoPlayer.getDuration() / 1000;
					trackProgress(startTime, duration);
				}

				final int remaining = (videoPlayer.getDuration() - videoPlayer
						.getLastPausedPosition()) / 1000;
				trackRemaining(remaining);

				final int skipTime = (videoPlayer.getSkipAllowTime() * 1000 - videoPlayer
						.getLastPausedPosition()) / 1000;

				if (skipTime >= 0) {
					trackSkipTime(skipTime);
				}

				if (remaining > 2) {
					videoPlayer.postDelayed(new Runnable() {
						public void run() {
							trackRemaining(remaining - 2);

							if (skipTime > 2) {
								trackSkipTime(skipTime - 2);
							}
						}
					}, 2000);
				}

				// polls the playback position and fires the quartile trackers
				videoPlayer.post(new Runnable() {
					public void run() {
						if (null != videoPlayer) {
							if (!firstQuartileSent
									&& (float) videoPlayer.getCurrentPosition()
											/ videoPlayer.getDuration() >= 0.25) {
								firstQuartileSent = true;
								sendTracking(config.getSecondaryUrl());
							}

							if (!midpointSent
									&& (float) videoPlayer.getCurrentPosition()
											/ videoPlayer.getDuration() >= 0.5) {
								midpointSent = true;
								sendTracking(config.getMediaHtml());
							}

							if (!thirdQuartileSent
									&& (float) videoPlayer.getCurrentPosition()
											/ videoPlayer.getDuration() >= 0.75) {
								thirdQuartileSent = true;
								sendTracking(config.getVideoUrl());
							}

							if (!(firstQuartileSent && midpointSent && thirdQuartileSent)) {
								videoPlayer.postDelayed(this, 500);
							}
						}
					}
				});
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			videoPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					DebugLog.logWarning(TAG,
							new StringBuilder(InterstitialAd.decode("")).append(
									what).append(InterstitialAd.decode(""))
									.append(extra).toString());
					return false;
				}
			});
		}

		videoPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						DebugLog.logDebug(TAG, InterstitialAd.decode(""));
						completed = true;
						endPlayback(false);
					}
				});

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		if (config.isKeepAspectRatio()) {
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		} else {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}

		rootLayout.addView(videoPlayer, layoutParams);
		videoPlayer.setVideoPath(config.getExtraHtml());
	}

	/**
	 * Reports the playback progress to the banner view.
	 * 
	 * @param progress
	 * @param duration
	 * @return false, if one of the values is negative
	 */
	boolean trackProgress(int progress, int duration) {
		boolean incorrect = (progress < 0) || (duration < 0);
		boolean success = false;

		if (!incorrect) {
			String url = new StringBuilder(InterstitialAd.decode(""))
					.append(progress).append(InterstitialAd.decode(""))
					.append(duration)
					.append(InterstitialAd.decode("")).toString();
			bannerView.loadUrl(url);
			success = true;
		} else {
			DebugLog.logError(TAG, new StringBuilder(InterstitialAd.decode(""))
					.append(progress).append(InterstitialAd.decode("")).append(duration)
					.toString());
		}

		return success;
	}

	/**
	 * Show end card content in current {@link #adLayout}. For the closing end
	 * card, the back key closes the ad and the banner view is cleared.
	 * 
	 * @return true, if the ad supplies its own end card html
	 */
	boolean loadEndCard(final boolean fallback) {
		boolean shouldClose = false;
		String html = null;

		if (endCardView != null) {
			adLayout.removeView(endCardView);
			endCardView = null;
		}

		if (fallback) {
			html = config.getEndingHtml();

			if (html == null || "".equals(html)) {
				return shouldClose;
			} else {
				shouldClose = true;
			}
		} else {
			html = config.getStartingHtml();

			if (html == null || "".equals(html)) {
				html = String.format(InterstitialAd.decode(""), width,
						height);
				shouldClose = false;
			} else {
				shouldClose = true;
			}
		}

		if (endCardView == null) {
			endCardView = new BrowserWebView(activity, this);
			endCardView.setBackgroundColor(Color.TRANSPARENT);
			endCardView.setVisibilityControl(false);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			ViewGroup parent = (ViewGroup) endCardView.getParent();

			if (parent != null) {
				parent.removeView(endCardView);
			}

			adLayout.addView(endCardView, layoutParams);
			endCardView.requestFocus();
		}

		setEndCardHidden(false);
		endCardView.setLoadingURL(null);
		loadHtml(endCardView, html);

		if (fallback) {
			endCardView.setOnKeyListener(new View.OnKeyListener() {

				public boolean onKey(View v, int key, KeyEvent event) {
					boolean isConsumed = false;

					if (key == KeyEvent.KEYCODE_BACK) {
						isConsumed = true;
						closeAd();
					}

					return isConsumed;
				}
			});

			if (bannerView != null) {
				bannerView.clearView();
			}
		}

		return shouldClose;
	}

	/**
	 * Starts the cached ad: reports the state if the ad was cancelled,
	 * otherwise opens the interstitial.
	 * 
	 * @return true
	 * @see #openInterstitial()
	 */
	boolean startPlayback() {
		if (config.getExtraHtml() != null) {
			if (!cancelled) {
				requestClose();
			} else {
				adCallback.onUrlState("", cancelled);
				notifyCancelled(eventListener, adKey);
			}
		}

		return true;
	}

	/**
	 * Load banner overlay, the content is taken from
	 * {@link InterstitialAd#getOverlayHtml()}. If it is empty, the method
	 * returns <code>false</code>.
	 * 
	 * @return true, if the overlay banner is loaded
	 */
	boolean loadBanner() {
		String html = config.getOverlayHtml();
		boolean success = false;

		if (!((html == null) || (html.length() == 0))) {
			if (bannerView == null) {
				bannerView = new BrowserWebView(activity, this);
				bannerView.setVisibilityControl(false);
				bannerView.setBackgroundColor(Color.TRANSPARENT);
			}

			ViewGroup parent = (ViewGroup) bannerView.getParent();

			if (parent != null) {
				parent.removeView(bannerView);
			}

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			adLayout.addView(bannerView, layoutParams);
			bannerView.setLoadingURL(null);
			loadHtml(bannerView, html);
			success = true;
			setBannerHidden(true);
		}

		return success;
	}

	/**
	 * Utility method: post html content to a web view; equivalent of
	 * {@link WebView#loadData(String, String, String)}
	 * 
	 * @param webView
	 *            target view
	 * @param html
	 *            html to load
	 */
	void loadHtml(WebView webView, String html) {
		webView.loadDataWithBaseURL(null, html, InterstitialAd.decode(""),
				InterstitialAd.decode(""), null);
	}

	/**
	 * Sends the impression and starts the video player.
	 * 
	 * @return true
	 * @see #stopVideo()
	 */
	boolean startVideo() {
		sendImpression();

		videoPlayer.start();
		playing = true;
		return true;
	}

	/**
	 * Hide video player and stop playback; reset playing field to
	 * <code>false</code>
	 */
	void stopVideo() {
		videoPlayer.setLastPausedPosition(0);
		setVideoHidden(true);
		videoPlayer.stopPlayback();
		playing = false;
	}

	/**
	 * Send the impression tracking event once.
	 */
	private void sendImpression() {
		boolean shouldClick = config.isShouldClickTrack();
		String startUrl = config.getMediaStartUrl();

		if (shouldClick && (startUrl != null) && (startUrl.length() > 0) && !impressionSent) {
			impressionSent = true;
			sendTracking(startUrl);
		}
	}

	/**
	 * Stops the video and shows the closing end card; without one, closes the
	 * ad and opens the landing page. Fires the matching tracking event.
	 * 
	 * @param skipped
	 *            false, when the video played to its end
	 */
	void endPlayback(boolean skipped) {
		stopVideo();

		if (!loadEndCard(true)) {
			try {
				notifyReady(eventListener, adKey);
				closeAd();

				Intent browser = new Intent(
						InterstitialAd.decode(""),
						Uri.parse(config.getFirstLandingUrl()));
				browser.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				activity.startActivity(browser);
			} catch (Exception e) {
				DebugLog.logException(TAG, e);
			}
		}

		if (skipped) {
			boolean clickAllowed = config.isShouldClickTrack();
			String skipUrl = config.getMediaSkipUrl();

			if (clickAllowed && (skipUrl != null) && (skipUrl.length() > 0)
					&& !completed) {
				completed = true;
				sendTracking(skipUrl);
			}
		} else {
			boolean clickAllowed = config.isShouldClickTrack();
			String endUrl = config.getMediaEndUrl();

			if (clickAllowed && (endUrl != null) && (endUrl.length() > 0)
					&& !endSent) {
				endSent = true;
				sendTracking(endUrl);
			}
		}

		if ((eventListener != null) && !toggleNotified
				&& (config.getAllowMediaNotifier() == 1)) {
			eventListener.onToggle(!skipped);
		}

		toggleNotified = true;
		firstQuartileSent = true;
		midpointSent = true;
		thirdQuartileSent = true;
	}

	/**
	 * Close current advertisement. This method will destroy all webviews and
	 * release the {@link #adLayout} contents.
	 * 
	 * @see #deleteCachedAd()
	 * @see #notifyUrl(BridgeListener, String)
	 * @see Activity#finish()
	 */
	public void closeAd() {
		releaseResources();
		deleteCachedAd();
		adCallback.onVisibilityChanged(false);

		if (finishOnClose) {
			activity.finish();
		}

		notifyUrl(eventListener, adKey);
	}

	/**
	 * Deletes the cached files of this ad with this key.
	 * 
	 * @return true on delete
	 */
	boolean deleteCachedAd() {
		boolean deleted = false;

		try {
			File fileKey = FileCache.cacheFileFor(adKey,
					config.getDelayMillis());
			deleted = FileCache.deleteFilesWithKey(fileKey);
		} catch (Exception e) {
		}

		return deleted;
	}

	void releaseResources() {
		try {
			if (adLayout != null) {
				adLayout.removeAllViews();
			}

			if (rootLayout != null) {
				rootLayout.removeAllViews();
			}

			ViewGroup parent = (ViewGroup) adLayout.getParent();
			parent.removeView(adLayout);
		} catch (Exception e) {
			DebugLog.logError(TAG,
					new StringBuilder(InterstitialAd.decode("")).append(
							e.getMessage()).toString());
		}

		try {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (endCardView != null) {
						endCardView.destroy();
						endCardView = null;
					}

					if (companionView != null) {
						companionView.destroy();
						companionView = null;
					}

					if (bannerView != null) {
						bannerView.destroy();
						bannerView = null;
					}

					if (videoPlayer != null) {
						videoPlayer.stopPlayback();
						videoPlayer = null;
					}
				}
			});
		} catch (Exception e) {
			DebugLog.logError(TAG,
					new StringBuilder(InterstitialAd.decode("")).append(
							e.getMessage()).toString());
		}
	}

	/**
	 * Called when a page has loaded. For the end card, notifies the state
	 * listener and the event listener once.
	 */
	@Override
	public void onContentReady(WebView src) {
		if (src == endCardView && !readyNotified) {
			readyNotified = true;
			adCallback.onUrlState("", cancelled);
			notifyFinish(eventListener, adKey);
		}
	}

	/**
	 * Use {@link #isFileCached(InterstitialAd, String)} to verify whether the
	 * video media file is present and start it; otherwise report the state to
	 * the callback, if the ad is not cancelled.
	 * 
	 * @return <code>true</code> if file from cache is used
	 * @see #isFileCached(InterstitialAd, String)
	 */
	boolean playIfCached() {
		boolean hasCache = false;

		if (isFileCached(config, adKey)) {
			hasCache = true;
			startPlayback();
		} else if (!cancelled) {
			adCallback.onUrlState("", cancelled);
		}

		return hasCache;
	}

	@Override
	public void onLoadStart(WebView src) {
		if (src != null) {
			src.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageShown(WebView src) {
		if (src != null) {
			src.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Closes the ad.
	 */
	@Override
	public void onPageDone(WebView src) {
		DebugLog.logInfo(TAG, InterstitialAd.decode(""));
		closeAd();
	}

	/**
	 * Shows the seconds left until the video may be skipped.
	 * 
	 * @param skipTime
	 *            seconds until skipping is allowed
	 */
	void trackSkipTime(int skipTime) {
		if (bannerView != null) {
			bannerView.loadUrl(new StringBuilder(InterstitialAd.decode(""))
					.append(skipTime).append(InterstitialAd.decode("")).toString());
		}
	}

	void trackRemaining(int remaining) {
		if (bannerView != null) {
			bannerView
					.loadUrl(new StringBuilder(InterstitialAd.decode(""))
							.append(remaining).append(InterstitialAd.decode(""))
							.toString());
		}
	}

	boolean requestClose() {
		adCallback.onVisibilityChanged(true);
		return openInterstitial();
	}
}
