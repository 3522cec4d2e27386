/*
 * Drives the interstitial displays from end to end under Robolectric against a test AdServer. Each
 * test shows an ad, builds InterstitialActivity from the intent that show started, finds the ad's
 * views in the window and fakes video and page events. It then checks the tracking requests the
 * server received and the events that AdEvents recorded. Tracking requests leave on NetworkUtil's
 * background thread, so hits are awaited with waitFor rather than checked at once.
 */
package com.ads.interstitial;

import static com.ads.interstitial.AdEvents.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adsdk.core.view.BrowserWebView;
import com.adsdk.core.view.SkippableVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdDisplayTest {
	private AdServer server;
	private final AdEvents events = new AdEvents();
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		server = AdServer.start(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void waitForHit(String request) {
		waitFor(() -> server.requests().contains(request));
	}

	/** A video ad of the stand-in's, its video cached unless told otherwise. */
	private InterstitialAd videoAd(boolean cached) throws Exception {
		// The delay value names the cache file, so it must be set before the file is looked up and
		// its path handed to the ad.
		InterstitialAd ad = InterstitialAd.fromJson(new JSONObject(AdServer.videoAd(server.url(), "v1")));
		FileCache.initCacheDir(context);
		ad.setDelayMillis(1700000000000L);
		File video = FileCache.getCacheFile("show", ad.getDelayMillis());
		// Leaving the file unwritten makes the video count as not cached, which the third test
		// relies on.
		if (cached) {
			FileOutputStream out = new FileOutputStream(video);
			out.write(AdServer.VIDEO);
			out.close();
		}
		ad.setExtraHtml(video.getPath());
		return ad;
	}

	/** Shows the ad and builds the activity from the intent that it starts. */
	private ActivityController<InterstitialActivity> show(OverlayBase overlay, InterstitialAd ad) {
		overlay.setListener(events);
		overlay.show(context, "show", ad);
		// Robolectric records the started intent instead of launching the activity, so the test
		// builds the activity itself and setup takes it to resumed.
		Intent started = shadowOf(context).getNextStartedActivity();
		assertEquals(InterstitialActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(InterstitialActivity.class, started).setup();
	}

	/**
	 * Walks the view tree depth first, collecting every view of the given type, the root included.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
		return found;
	}

	/**
	 * Several web views can be present at once, so the one wanted is picked by the HTML it last
	 * loaded.
	 */
	private static BrowserWebView showing(InterstitialActivity activity, String html) {
		for (BrowserWebView view : find(activity.getWindow().getDecorView(), BrowserWebView.class))
			if (html.equals(shadowOf(view).getLastLoadDataWithBaseURL().data))
				return view;
		throw new AssertionError("no view shows " + html);
	}

	private static void load(WebView view, String url) {
		// Calls the web view client directly and requires it to catch the URL, as it does for the
		// close URL and for click URLs.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
	}

	@Test
	public void videoAdPlaysPausesEndsOnItsEndCardAndCloses() throws Exception {
		InterstitialAd ad = videoAd(true);
		ActivityController<InterstitialActivity> controller = show(new AdVideoView(context, events), ad);
		InterstitialActivity activity = controller.get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

		ShadowVideoView video = shadowOf(find(activity.getWindow().getDecorView(), SkippableVideoView.class).get(0));
		assertEquals(ad.getExtraHtml(), video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		waitForHit("/track/start?ad=v1");
		showing(activity, ad.getOverlayHtml());

		// Pausing and resuming the activity must pause and restart the video.
		controller.pause();
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		controller.resume();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// Completing the video shows the end card and sends end tracking, but no skip tracking,
		// since the video was not skipped.
		video.getOnCompletionListener().onCompletion(null);
		BrowserWebView endCard = showing(activity, ad.getEndingHtml());
		waitForHit("/track/end?ad=v1");
		assertFalse(server.requests().contains("/track/skip?ad=v1"));
		assertTrue(events.events.contains("toggle true"));

		load(endCard, BrowserWebView.CLOSE_URL);
		waitForHit("/track/close?ad=v1");
		assertTrue(activity.isFinishing());
		assertTrue(events.events.contains("visible false"));
		assertTrue(events.events.contains("url show"));
	}

	@Test
	public void videoAdWithoutEndCardClosesAndOpensTheLandingPage() throws Exception {
		InterstitialAd ad = videoAd(true);
		// Without an end card, completion finishes the activity and opens the first landing URL.
		ad.setEndingHtml(null);
		InterstitialActivity activity = show(new AdVideoView(context, events), ad).get();

		shadowOf(find(activity.getWindow().getDecorView(), SkippableVideoView.class).get(0))
				.getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
		assertEquals(ad.getFirstLandingUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
		waitForHit("/track/end?ad=v1");
	}

	@Test
	public void videoAdWhoseVideoIsNotCachedOpensNothing() throws Exception {
		new AdVideoView(context, events).show(context, "show", videoAd(false));
		// An uncached video starts no activity and first reports its state with bkg false.
		assertNull(shadowOf(context).getNextStartedActivity());
		assertEquals("state false", events.events.get(0));
	}

	@Test
	public void htmlAdTracksClicksIgnoresBackFollowsRotationAndCloses() throws Exception {
		InterstitialAd ad = InterstitialAd.fromJson(new JSONObject(AdServer.htmlAd(server.url())));
		// The 300 by 400 ad is not full screen, so in portrait the page keeps the ad's height of
		// 400.
		ad.setWidth(300);
		ad.setHeight(400);
		ActivityController<InterstitialActivity> controller = show(new WebOverlay(context, events), ad);
		InterstitialActivity activity = controller.get();
		BrowserWebView page = showing(activity, ad.getHtml());
		assertEquals(400, page.getLayoutParams().height);

		load(page, ad.getFirstLandingUrl());
		waitForHit("/track/click?ad=html1");
		assertEquals(ad.getFirstLandingUrl(), shadowOf(context).getNextStartedActivity().getDataString());

		// Back is ignored while the ad shows.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// After rotating to landscape, the shorter screen height clamps the page's height.
		assertEquals(activity.getResources().getDisplayMetrics().heightPixels, page.getLayoutParams().height);

		load(page, BrowserWebView.CLOSE_URL);
		waitForHit("/track/close?ad=html1");
		assertTrue(activity.isFinishing());
		assertTrue(events.events.contains("url show"));
	}
}
