/*
 * Tests AdLoader and InterstitialAd parsing against a test AdServer. Preloading fetches, parses
 * and caches ads and reports each one through onRequest. Failures and an offline device still end
 * in onRequest, and overlapping preloads send a single request. loadAd reports when nothing is
 * cached, and fromJson reads the ad's fields and rejects JSON that lacks a required key.
 */
package com.ads.interstitial;

import static com.ads.interstitial.AdEvents.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
	private AdServer server;
	private final AdEvents events = new AdEvents();
	private final AdLoader loader = new AdLoader();
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		server = AdServer.start(0);
		// The listener is set before any call so that every onRequest is recorded.
		loader.setListener(events);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private long requestsFor(String placement) {
		// Matches AdFetcher's query layout, where placement is the first parameter, so
		// /ads?placement=home&type=... counts for home.
		return server.requests().stream().filter(r -> r.startsWith("/ads?placement=" + placement + "&")).count();
	}

	@Test
	public void preloadFetchesParsesAndCachesTheAds() throws Exception {
		loader.preload(context, "home", server.url() + "/ads");
		// Three onRequest events with no download still pending for the placement mean every ad
		// was parsed and its media saved.
		waitFor(() -> events.events.size() == 3 && !AdVideoView.hasPendingFor("home"));

		assertEquals(1, requestsFor("home"));
		// One request yields three ads, each reported with bkg true.
		assertEquals(Arrays.asList("request home true", "request home true", "request home true"), events.events);
		// each video ad's media is downloaded into a file of its own; the HTML ad's entry is not written
		File[] cached = context.getCacheDir().listFiles((dir, name) -> name.startsWith("home"));
		assertEquals(2, cached.length);
		for (File file : cached)
			assertArrayEquals(AdServer.VIDEO, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void preloadFailuresEndInOnRequest() {
		// A landing page is not ad JSON and /missing returns none, so both end in onRequest.
		loader.preload(context, "notads", server.url() + "/landing/x");
		loader.preload(context, "missing", server.url() + "/missing");
		waitFor(() -> events.events.size() == 2);
		assertTrue(events.events.containsAll(Arrays.asList("request notads true", "request missing true")));

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network puts the device offline; the result is asserted without
		// waiting, so it is reported at once and no request is sent.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		loader.preload(context, "offline", server.url() + "/ads");
		assertEquals("request offline true", events.events.get(2));
		assertEquals(0, requestsFor("offline"));
	}

	@Test
	public void secondPreloadWhileTheFirstIsUnderWaySendsNoRequest() {
		loader.preload(context, "twice", server.url() + "/landing/x");
		loader.preload(context, "twice", server.url() + "/landing/x");
		// Only one event is awaited and one request counted, so the second call must not start a
		// fetch of its own.
		waitFor(() -> events.events.size() == 1);
		assertEquals(1, server.requests().stream().filter(r -> r.contains("placement=twice")).count());
	}

	@Test
	public void loadWithoutACachedAdTellsTheListenerAndAllowsALaterLoad() {
		loader.loadAd(context, "load", server.url() + "/ads");
		loader.loadAd(context, "load", server.url() + "/ads");
		// Both calls report at once with bkg false, and the second is not refused as a duplicate.
		assertEquals(Arrays.asList("request load false", "request load false"), events.events);
	}

	@Test
	public void fromJsonReadsAnAdAndRefusesOneWithoutARequiredKey() throws Exception {
		String base = server.url();
		InterstitialAd ad = InterstitialAd.fromJson(new JSONObject(AdServer.videoAd(base, "v")));
		assertEquals(2, ad.getOrientation());
		assertEquals(10, ad.getPositionX());
		assertEquals(40, ad.getPositionY());
		assertTrue(ad.isFullScreen());
		// An exact float comparison: the parsed 0.8 must equal the literal.
		assertEquals(0.8f, ad.getMaskAlpha(), 0f);
		assertTrue(ad.isShouldClickTrack());
		assertEquals(base + "/track/close?ad=v", ad.getCloseTrackingUrl());
		assertEquals(base + "/landing/v", ad.getFirstLandingUrl());
		assertEquals(base + "/track/click?ad=v", ad.getUrlMap().get(base + "/landing/v"));
		assertTrue(ad.isMediaUrlPresent());
		assertEquals(base + "/video.mp4", ad.getMediaUrl());
		assertEquals(base + "/track/start?ad=v", ad.getMediaStartUrl());
		assertEquals(base + "/track/end?ad=v", ad.getMediaEndUrl());
		assertEquals(base + "/track/skip?ad=v", ad.getMediaSkipUrl());
		assertEquals(base + "/track/quartile?ad=v", ad.getSecondaryUrl());
		assertEquals(1, ad.getCache());
		assertEquals(5, ad.getAllowSkip());

		InterstitialAd html = InterstitialAd.fromJson(new JSONObject(AdServer.htmlAd(base)));
		assertFalse(html.isMediaUrlPresent());
		assertTrue(html.getHtml().contains(base + "/landing/html1"));

		JSONObject incomplete = new JSONObject(AdServer.htmlAd(base));
		// Dropping a required key makes fromJson return null rather than a partial ad.
		incomplete.remove("closeTrackingUrl");
		assertNull(InterstitialAd.fromJson(incomplete));
	}
}
