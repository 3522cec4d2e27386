/*
 * Holds the settings of one interstitial ad and builds them from a JSON object. fromJson reads
 * display, tracking and click-URL fields in one pass, where a missing required key or wrong type
 * discards the whole ad. It then reads an optional nested video object whose keys are each
 * optional, and finally copies every value into a new instance through its setters.
 * InterstitialActivity reads only the orientation when launching, and decode turns each stored
 * label or message into text before it is logged or printed.
 */
package com.ads.interstitial;

import java.io.Serializable;
import java.util.HashMap;

import com.app.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialAd implements Serializable {

	/**
	 * 21 × 24 × 60 × 60 = 1,814,400, small enough for int arithmetic before widening to long.
	 */
	private static final long DEFAULT_EXPIRY_SECONDS = 21 * 24 * 60 * 60;

	private String html;

	private int width;
	private int height;
	private int positionX;
	private int positionY;

	private int allowSkip;
	private boolean autoPlay;
	private int allowMediaNotifier;

	private float maskAlpha;

	private boolean shouldClickTrack;
	private boolean realTimeCloseTracking;
	private boolean realTimeClickTracking;
	private String closeTrackingUrl;

	private boolean fullScreen;

	private String firstLandingUrl;
	/**
	 * Maps each landing URL to its click-tracking URL; package-private, so classes in this package
	 * can reach it without the getter.
	 */
	HashMap<String, String> urlMap;

	private boolean mediaUrlPresent;
	private long delayMillis;

	/**
	 * fromJson never sets this, so parsed ads keep 1,814,400 unless setCacheExpiry is called.
	 */
	private long cacheExpiry = DEFAULT_EXPIRY_SECONDS;

	private int orientation;
	private String mediaUrl;
	private String videoUrl;

	private int cache;
	private String mediaStartUrl;
	private String mediaEndUrl;
	private String mediaSkipUrl;

	private String extraHtml;
	private String backgroundHtml;
	private String startingHtml;
	private String endingHtml;
	private String overlayHtml;
	private String mediaHtml;
	private String secondaryUrl;
	private boolean keepAspectRatio;

	/**
	 * Returns null on null input or on any JSONException, never a partly filled ad. Required keys
	 * are positionX, positionY, the three tracking flags, closeTrackingUrl, fullScreen and the
	 * urls array; html and orientation fall back to an empty string and 0.
	 */
	public static InterstitialAd fromJson(final JSONObject jsonObject) {

		if (jsonObject == null) {

			DebugLog.logError("", decode(""));
			return null;
		}
		final String html;
		final int width;
		final int height;
		final int orientation;
		final int positionX;
		final int positionY;

		final boolean shouldClickTrack;
		final boolean realTimeCloseTracking;
		final boolean realTimeClickTracking;
		final String closeTrackingUrl;

		final boolean fullScreen;
		final float maskAlpha;

		final HashMap<String, String> urlMap;
		final String firstLandingUrl;

		int cache;
		String mediaStartUrl;
		String mediaEndUrl;
		String mediaSkipUrl;
		String mediaUrl;
		String backgroundHtml;
		String startingHtml;
		String overlayHtml;
		String endingHtml;
		String mediaHtml;
		String secondaryUrl;
		String videoUrl;

		// Values kept when the video object or its key is absent: autoPlay and keepAspectRatio
		// true, allowSkip and allowMediaNotifier 0.
		int allowMediaNotifier = 0;
		boolean autoPlay = true;
		int allowSkip = 0;
		boolean keepAspectRatio = true;
		boolean mediaUrlPresent = false;

		try {
			html = jsonObject.has("html") ? (String) jsonObject.get("html") : "";
			width = jsonObject.has("") ? jsonObject.getInt("") : 0;
			height = jsonObject.has("") ? jsonObject.getInt("") : 0;
			orientation = jsonObject.has("orientation") ? jsonObject.getInt("orientation") : 0;
			positionX = jsonObject.getInt("positionX");
			positionY = jsonObject.getInt("positionY");

			// A flag is true only for exactly 1, so 0, 2 or -1 all read as false.
			shouldClickTrack = jsonObject.getInt("shouldClickTrack") == 1;
			realTimeCloseTracking = jsonObject.getInt("realTimeCloseTracking") == 1;
			realTimeClickTracking = jsonObject.getInt("realTimeClickTracking") == 1;
			closeTrackingUrl = jsonObject.getString("closeTrackingUrl");

			fullScreen = jsonObject.getInt("fullScreen") == 1;

			// Any failure reading maskAlpha is swallowed and leaves 0.5, whether the key is
			// missing or unparsable; a numeric JSON value also falls back, because of the String
			// cast.
			float alpha = 0.5f;
			try {
				alpha = Float.parseFloat((String) jsonObject.get("maskAlpha"));
			} catch (Exception exception) {
			}

			maskAlpha = alpha;

			urlMap = new HashMap<String, String>();
			final JSONArray jsonArray = jsonObject.getJSONArray("urls");

			// Example: urls [{clickTrackingUrl "", landingUrl "a"}, {clickTrackingUrl "t",
			// landingUrl "b"}] yields firstLandingUrl "a" and urlMap {b=t}. The first landing URL
			// is kept even when its entry is skipped, and a repeated landing URL keeps the last
			// tracking URL seen.
			String firstUrl = null;
			// An empty array leaves firstLandingUrl null and the map empty.
			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject clickUrlObject = jsonArray.getJSONObject(i);
				String clickTrackingUrl = clickUrlObject.getString("clickTrackingUrl");
				String landingUrl = clickUrlObject.getString("landingUrl");

				if (i == 0) {
					firstUrl = landingUrl;
				}

				if (clickTrackingUrl == null || "".equals(clickTrackingUrl)) {

					continue;
				}

				if (landingUrl == null || "".equals(landingUrl)) {

					continue;
				}
				urlMap.put(landingUrl, clickTrackingUrl);
			}
			firstLandingUrl = firstUrl;

			// Starting values for the video fields, replaced only by keys found in the optional
			// video object below.
			cache = 2;
			mediaStartUrl = null;
			mediaEndUrl = null;
			mediaSkipUrl = null;
			mediaUrl = null;
			backgroundHtml = null;
			startingHtml = null;
			overlayHtml = null;
			endingHtml = null;
			mediaHtml = null;
			secondaryUrl = null;
			videoUrl = null;

		} catch (JSONException e) {

			DebugLog.logError("", decode("") + e);
			return null;
		}

		// A separate try, so a missing video object is accepted while a present key of the wrong
		// type still rejects the whole ad.
		try {

			if (jsonObject.has("video")) {
				JSONObject video = jsonObject.getJSONObject("video");

				if (video.has("cache"))
					cache = video.getInt("cache");

				if (video.has("allowSkip"))
					allowSkip = video.getInt("allowSkip");

				if (video.has("autoPlay"))
					autoPlay = video.getInt("autoPlay") == 1;

				if (video.has("keepAspectRatio"))
					keepAspectRatio = video.getInt("keepAspectRatio") == 1;

				if (video.has("mediaStartUrl"))
					mediaStartUrl = video.getString("mediaStartUrl");
				if (video.has("mediaEndUrl"))
					mediaEndUrl = video.getString("mediaEndUrl");
				if (video.has("mediaSkipUrl"))
					mediaSkipUrl = video.getString("mediaSkipUrl");

				if (video.has("mediaUrl"))
					mediaUrl = video.getString("mediaUrl");

				if (video.has("backgroundHtml"))
					backgroundHtml = video.getString("backgroundHtml");

				if (video.has("startingHtml"))
					startingHtml = video.getString("startingHtml");

				if (video.has("overlayHtml"))
					overlayHtml = video.getString("overlayHtml");

				if (video.has("endingHtml"))
					endingHtml = video.getString("endingHtml");

				if (video.has(""))
					mediaHtml = video.getString("");

				if (video.has(""))
					secondaryUrl = video.getString("");

				if (video.has(""))
					videoUrl = video.getString("");

				if (video.has("allowMediaNotifier"))
					allowMediaNotifier = video.getInt("allowMediaNotifier");
			}

		} catch (JSONException e) {

			DebugLog.logError("", decode("") + e);
			return null;
		}

		// Derived rather than read: true exactly when the video object carried mediaUrl.
		mediaUrlPresent = mediaUrl != null;

		InterstitialAd interstitialAd = new InterstitialAd();
		interstitialAd.setWidth(width);
		interstitialAd.setHeight(height);
		interstitialAd.setFullScreen(fullScreen);
		interstitialAd.setPositionX(positionX);
		interstitialAd.setPositionY(positionY);
		interstitialAd.setMaskAlpha(maskAlpha);
		interstitialAd.setShouldClickTrack(shouldClickTrack);
		interstitialAd.setUrlMap(urlMap);
		interstitialAd.setCloseTrackingUrl(closeTrackingUrl);
		interstitialAd.setRealTimeCloseTracking(realTimeCloseTracking);
		interstitialAd.setRealTimeClickTracking(realTimeClickTracking);
		interstitialAd.setHtml(html);
		interstitialAd.setMediaUrlPresent(mediaUrlPresent);
		interstitialAd.setCachePolicy(cache);
		interstitialAd.setMediaStartUrl(mediaStartUrl);
		interstitialAd.setMediaEndUrl(mediaEndUrl);
		interstitialAd.setMediaSkipUrl(mediaSkipUrl);
		interstitialAd.setAllowSkip(allowSkip);
		interstitialAd.setAutoPlay(autoPlay);
		interstitialAd.setKeepAspectRatio(keepAspectRatio);
		interstitialAd.setOrientation(orientation);
		interstitialAd.setMediaUrl(mediaUrl);
		// extraHtml and delayMillis do not come from the JSON and are always reset here.
		interstitialAd.setExtraHtml(null);
		interstitialAd.setBackgroundHtml(backgroundHtml);
		interstitialAd.setStartingHtml(startingHtml);
		interstitialAd.setOverlayHtml(overlayHtml);
		interstitialAd.setEndingHtml(endingHtml);
		interstitialAd.setDelayMillis(0);
		interstitialAd.setFirstLandingUrl(firstLandingUrl);
		interstitialAd.setMediaHtml(mediaHtml);
		interstitialAd.setSecondaryUrl(secondaryUrl);
		interstitialAd.setVideoUrl(videoUrl);
		interstitialAd.setAllowMediaNotifier(allowMediaNotifier);

		return interstitialAd;
	}

	public int getAllowMediaNotifier() {

		return allowMediaNotifier;
	}

	public void setWidth(int width) {

		this.width = width;
	}

	public void setHeight(int height) {

		this.height = height;
	}

	public boolean isFullScreen() {

		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen) {

		this.fullScreen = fullScreen;
	}

	public void setPositionY(int positionY) {

		this.positionY = positionY;
	}

	public void setPositionX(int positionX) {

		this.positionX = positionX;
	}

	public void setMaskAlpha(float maskAlpha) {

		this.maskAlpha = maskAlpha;
	}

	public void setShouldClickTrack(boolean shouldClickTrack) {

		this.shouldClickTrack = shouldClickTrack;
	}

	public void setRealTimeCloseTracking(boolean realTimeCloseTracking) {

		this.realTimeCloseTracking = realTimeCloseTracking;
	}

	public void setRealTimeClickTracking(boolean realTimeClickTracking) {

		this.realTimeClickTracking = realTimeClickTracking;
	}

	public void setCloseTrackingUrl(String closeTrackingUrl) {

		this.closeTrackingUrl = closeTrackingUrl;
	}

	public void setUrlMap(HashMap<String, String> urlMap) {

		this.urlMap = urlMap;
	}

	public void setDelayMillis(long delayMillis) {

		this.delayMillis = delayMillis;
	}

	public void setMediaUrl(String mediaUrl) {

		this.mediaUrl = mediaUrl;
	}

	public void setMediaUrlPresent(boolean mediaUrlPresent) {

		this.mediaUrlPresent = mediaUrlPresent;
	}

	public void setExtraHtml(String extraHtml) {

		this.extraHtml = extraHtml;
	}

	public void setBackgroundHtml(String backgroundHtml) {

		this.backgroundHtml = backgroundHtml;
	}

	public void setStartingHtml(String startingHtml) {

		this.startingHtml = startingHtml;
	}

	public void setOverlayHtml(String overlayHtml) {

		this.overlayHtml = overlayHtml;
	}

	public void setEndingHtml(String endingHtml) {

		this.endingHtml = endingHtml;
	}

	public void setHtml(String html) {

		this.html = html;
	}

	/**
	 * Stores into the field cache, which is read back through getCache.
	 */
	public void setCachePolicy(int cache) {

		this.cache = cache;
	}

	public void setMediaStartUrl(String mediaStartUrl) {

		this.mediaStartUrl = mediaStartUrl;
	}

	public void setMediaEndUrl(String mediaEndUrl) {

		this.mediaEndUrl = mediaEndUrl;
	}

	public void setMediaSkipUrl(String mediaSkipUrl) {

		this.mediaSkipUrl = mediaSkipUrl;
	}

	public void setOrientation(int orientation) {

		this.orientation = orientation;
	}

	public int getHeight() {

		return height;
	}

	public int getWidth() {

		return width;
	}

	public int getPositionX() {

		return positionX;
	}

	public int getPositionY() {

		return positionY;
	}

	public float getMaskAlpha() {

		return maskAlpha;
	}

	public boolean isShouldClickTrack() {

		return shouldClickTrack;
	}

	public boolean isRealTimeCloseTracking() {

		return realTimeCloseTracking;
	}

	public boolean isRealTimeClickTracking() {

		return realTimeClickTracking;
	}

	public String getCloseTrackingUrl() {

		return closeTrackingUrl;
	}

	/**
	 * Returns the stored map itself, so a caller's changes show in this ad.
	 */
	public HashMap<String, String> getUrlMap() {

		return urlMap;
	}

	public String getHtml() {

		return html;
	}

	public long getDelayMillis() {

		return delayMillis;
	}

	public boolean isMediaUrlPresent() {

		return mediaUrlPresent;
	}

	/**
	 * Returns 1,814,400 unless setCacheExpiry changed it.
	 */
	public long getCacheExpiry() {

		return cacheExpiry;
	}

	public String getMediaHtml() {

		return mediaHtml;
	}

	public void setCacheExpiry(long cacheExpiry) {

		this.cacheExpiry = cacheExpiry;
	}

	public int getCache() {

		return cache;
	}

	public String getMediaStartUrl() {

		return mediaStartUrl;
	}

	public String getMediaEndUrl() {

		return mediaEndUrl;
	}

	public String getMediaSkipUrl() {

		return mediaSkipUrl;
	}

	public boolean isAutoPlay() {

		return autoPlay;
	}

	public void setAutoPlay(boolean autoPlay) {

		this.autoPlay = autoPlay;
	}

	public int getAllowSkip() {

		return allowSkip;
	}

	public void setAllowSkip(int allowSkip) {

		this.allowSkip = allowSkip;
	}

	public int getOrientation() {

		return orientation;
	}

	public String getMediaUrl() {

		return mediaUrl;
	}

	public String getExtraHtml() {

		return extraHtml;
	}

	public String getStartingHtml() {

		return startingHtml;
	}

	public String getOverlayHtml() {

		return overlayHtml;
	}

	public String getEndingHtml() {

		return endingHtml;
	}

	public boolean isKeepAspectRatio() {

		return keepAspectRatio;
	}

	public void setKeepAspectRatio(boolean keepAspectRatio) {

		this.keepAspectRatio = keepAspectRatio;
	}

	public String getFirstLandingUrl() {

		return firstLandingUrl;
	}

	public void setFirstLandingUrl(String firstLandingUrl) {

		this.firstLandingUrl = firstLandingUrl;
	}

	public void setMediaHtml(String mediaHtml) {

		this.mediaHtml = mediaHtml;
	}

	public String getSecondaryUrl() {

		return secondaryUrl;
	}

	public void setSecondaryUrl(String secondaryUrl) {

		this.secondaryUrl = secondaryUrl;
	}

	public String getVideoUrl() {

		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {

		this.videoUrl = videoUrl;
	}

	public void setAllowMediaNotifier(int allowMediaNotifier) {

		this.allowMediaNotifier = allowMediaNotifier;
	}

	@Override
	public String toString() {

		// Lists height, width, position, fullScreen, maskAlpha, the tracking flags and close URL,
		// urlMap, cacheExpiry, delayMillis and html, each after a decoded label; the video fields
		// are left out.
		return new StringBuilder(decode(""))
				.append(height)
				.append(decode(""))
				.append(width)
				.append(decode(""))
				.append(positionX)
				.append(decode(""))
				.append(positionY)
				.append(decode(""))
				.append(fullScreen)
				.append(decode(""))
				.append(maskAlpha)
				.append(decode(""))
				.append(shouldClickTrack)
				.append(decode(""))
				.append(realTimeCloseTracking)
				.append(decode(""))
				.append(realTimeClickTracking)
				.append(decode(""))
				.append(closeTrackingUrl)
				.append(decode(""))
				.append(urlMap)
				.append(decode(""))
				.append(cacheExpiry)
				.append(decode(""))
				.append(delayMillis)
				.append(decode(""))
				.append(html)
				.toString();
	}

	// Walks the string from its end, XOR-ing characters alternately with 0x5e and 0x75.
	public static String decode(String s) {

		// For length 5, indices 4, 2 and 0 are XOR-ed with 0x5e and 3 and 1 with 0x75; for length
		// 4, index 0 gets 0x75. Because XOR undoes itself, passing an output through again
		// restores the input.
		int length = s.length();
		char[] chars = new char[length];
		int index = length - 1;
		while (index >= 0) {
			char current = s.charAt(index);
			int previous = index - 1;
			chars[index] = (char) (current ^ 0x5e);
			// Odd lengths stop here, once index 0 has taken 0x5e; even lengths end when index
			// drops to -1.
			if (previous < 0) {
				break;
			}
			index = previous - 1;
			chars[previous] = (char) (s.charAt(previous) ^ 0x75);
		}
		return new String(chars);
	}
}
