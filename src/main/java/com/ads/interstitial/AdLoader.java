/*
 * Loads interstitial ads for a placement, either for immediate display through loadAd or as a
 * background preload through preload; both go through load. A foreground request is refused while
 * the static canLoad flag is cleared, and reportResult or onUrlState sets it again, so only one
 * foreground request runs at a time across all instances. A cached FileCache entry is used first,
 * and only a background miss calls AdFetcher. The JSON reply is turned into InterstitialAd objects
 * by parseResponse, and loadAds either shows one ad or passes them to dispatchAd, which caches
 * plain ads on disk and hands video ads to AdVideoView. The static pendingRequests map keeps a
 * placement from being fetched twice at once.
 */
package com.ads.interstitial;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.adsdk.core.listener.BridgeListener;
import com.adsdk.core.listener.StateListener;
import com.adsdk.core.listener.UrlListListener;
import com.ads.sdk.request.AdFetcher;
import com.sdk.core.service.NetworkUtil;
import com.app.util.DebugLog;

public class AdLoader implements StateListener {
    private final boolean enabled;
    /**
     * Set only by showAd on the foreground path; holds the last overlay created for display.
     */
    private OverlayBase currentDisplay;
    private String placement;
    private BridgeListener listener;
    private Context context;
    private List<InterstitialAd> ads;
    /**
     * Static, so it is shared by every loader; load clears all of its pending callbacks, including
     * delayed onUrlState posts made by other instances.
     */
    private static Handler handler = new Handler();
    private static boolean canLoad = true;
    /**
     * Filled from the server reply by parseAds and read only by the background branch of loadAds
     * to schedule a delayed onUrlState.
     */
    private int delaySeconds = 0;
    /**
     * Keys are placements with a background fetch in flight; the value repeats the key and only
     * its presence is checked.
     */
    private static HashMap<String, String> pendingRequests = new HashMap<String, String>();

    public void setListener(BridgeListener listener) {
        this.listener = listener;
    }

    /**
     * The bkg flag selects the preload path; context and placement are stored on the instance
     * because the fetch callback, loadAds and showAd read them later.
     */
    private void load(Context context, String placement, boolean bkg, String configUrl) {
        this.context = context;
        this.placement = placement;
        if (!bkg) {
            if (!canLoad) {
                DebugLog.logWarning("", InterstitialAd.decode(""));
                DebugLog.trackerWarning(InterstitialAd.decode(""));
                return;
            }
            DebugLog.logWarning("", InterstitialAd.decode(""));

            // Cleared before any asynchronous work, so a second foreground call is rejected until
            // reportResult or onUrlState runs.
            canLoad = false;
        }
        handler.removeCallbacksAndMessages(null);

        FileCache.initCacheDir(this.context);
        // With no network, the request ends at once through reportResult and nothing is fetched.
        if (!NetworkUtil.isNetworkAvailable(this.context)) {
            DebugLog.trackerError(InterstitialAd.decode(""));
            reportResult(listener, placement, "", bkg);
        } else {
            InterstitialAd ad = FileCache.getEntry(placement);
            if (ad != null) {
                showAd(ad, bkg);
            } else {
                // A foreground miss is reported instead of fetched; only preload fills the cache
                // from the network.
                if (!bkg) {

                    DebugLog.trackerWarning(new StringBuilder(InterstitialAd.decode("")).append(placement).append(InterstitialAd.decode("")).toString());
                    reportResult(listener, placement, "", bkg);
                } else {
                    // A fetch is skipped if one is already pending here or AdVideoView still has a
                    // download for this placement.
                    if (pendingRequests.get(placement) != null || AdVideoView.hasPendingFor(placement)) {
                        DebugLog.trackerWarning(InterstitialAd.decode(""));
                    } else {
                        pendingRequests.put(placement, placement);

                        AdFetcher.fetch(this.context, AdFetcher.RequestType.INTERSTITIAL, null, NetworkUtil.getConnectionType(), placement, bkg, configUrl, new UrlListListener() {
                            @Override
                            public void onListReceived(ArrayList<String> list) {
                                if (list != null) {
                                    String content = getFirst(list);
                                    if (content.length() > 0) {
                                        try {
                                            // Stored in the field rather than a local because
                                            // loadAds reads the ads list from the instance.
                                            ads = parseResponse(new JSONObject(content));

                                            if (ads == null) {
                                                reportResult(listener, placement, "", bkg);
                                            } else if (ads.size() == 0) {
                                                reportResult(listener, placement, "", bkg);
                                            } else {

                                                loadAds(bkg);
                                            }
                                        } catch (Exception e) {

                                            DebugLog.logError("", new StringBuilder(InterstitialAd.decode("")).append(e.getMessage()).toString());
                                            DebugLog.logException("", e);

                                            reportResult(listener, placement, "", bkg);
                                        }
                                    } else {
                                        DebugLog.logError("", InterstitialAd.decode(""));

                                        reportResult(listener, placement, "", bkg);
                                    }
                                } else {
                                    DebugLog.logError("", InterstitialAd.decode(""));
                                    DebugLog.trackerError(InterstitialAd.decode(""));
                                    reportResult(listener, placement, "", bkg);
                                }
                                // Runs after every outcome of the callback so the placement can be
                                // fetched again by a later preload.
                                if (pendingRequests.get(placement) != null)
                                    pendingRequests.remove(placement);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Static and only ever raised, so timestamps stay unique across all loaders in the process.
     */
    static long lastTimestamp = 0;

    public void loadAd(Context context, String placement, String configUrl) {
        load(context, placement, false, configUrl);
    }

    private static boolean paused = false;

    public static boolean isPaused() {
        return paused;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        paused = visible;
    }

    private void dispatchAd(final InterstitialAd ad, boolean hasPendingVideoRequests, final boolean bkg) {
        long timestamp = 0;
        // A zero delay means the current time is used; for example, with lastTimestamp 1000 and a
        // clock reading of 1000, the ad gets 1001.
        if (ad.getDelayMillis() == 0)
            timestamp = System.currentTimeMillis();
        else
            timestamp = ad.getDelayMillis();
        // Each ad gets a distinct timestamp, which also keys its cache entry.
        if (timestamp <= lastTimestamp) timestamp = lastTimestamp + 1;
        lastTimestamp = timestamp;
        ad.setDelayMillis(timestamp);

        // The pending flag is sampled once per batch in loadAds, so when a download was already
        // running, no video ad in the batch starts another.
        if (ad.isMediaUrlPresent()) {
            if (!hasPendingVideoRequests) {
                AdVideoView.download(ad, placement, this, bkg);
            }
        }
        else
            FileCache.writeEntry(FileCache.cacheFileFor(placement, ad.getDelayMillis()), ad);
    }

    /**
     * Works on the ads field set by the fetch callback and must run only after it has been filled.
     */
    private void loadAds(boolean bkg) {
        boolean displayed = false;
        boolean hasPendingVideoRequests = AdVideoView.hasPendingFor(placement);

        if (bkg) {
            for (InterstitialAd ad : ads) {
                if (!ad.isMediaUrlPresent())
                    displayed = true;
                // Every preloaded ad gets cache policy 1 before it is stored.
                ad.setCachePolicy(1);
                dispatchAd(ad, hasPendingVideoRequests, bkg);
            }

            if (displayed)
                onUrlState("", bkg);
            else {

                // When only video ads were preloaded and delaySeconds is 5, onUrlState is posted
                // after 5000 ms; with a zero delay nothing is reported here.
                if (delaySeconds != 0)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onUrlState("", bkg);
                        }
                    }, (delaySeconds) * 1000);
            }
            return;
        }

        // First pass shows the first non-video ad whose cache value is 0 and stops.
        for (InterstitialAd ad : ads) {
            if ((ad.getCache() == 0) && !ad.isMediaUrlPresent()) {
                showAd(ad, bkg);
                displayed = true;
                break;
            }
        }

        // Second pass skips cache value 0, so a video ad with that value is neither shown nor
        // stored on this path; the others are stored, except that the first non-video ad reached
        // before anything is shown is displayed instead.
        for (InterstitialAd ad : ads) {
            if (ad.getCache() == 0)
                continue;
            if ((ad.getCache() == 1) || displayed) {
                dispatchAd(ad, hasPendingVideoRequests, bkg);
            } else if (!displayed && !ad.isMediaUrlPresent()) {
                showAd(ad, bkg);
                displayed = true;
            } else {
                dispatchAd(ad, hasPendingVideoRequests, bkg);
            }
        }
        // When nothing could be shown, the request still ends through onUrlState so canLoad is
        // released.
        if (!displayed) {
            onUrlState("", bkg);
        }
    }

    /**
     * Returns false only for a null ad; the background path just tells the listener through
     * OverlayBase.notifyUrl and creates no view.
     */
    private boolean showAd(InterstitialAd ad, boolean bkg) {
        if (ad == null) {
            DebugLog.logError("", InterstitialAd.decode(""));
            return false;
        }

        if (!bkg) {
            currentDisplay = createDisplay(ad);
            currentDisplay.setCancelled(bkg);
            if (listener != null)
                currentDisplay.setListener(listener);
            currentDisplay.show(context, placement, ad);
        } else {
            OverlayBase.notifyUrl(listener, placement);
        }
        return true;
    }

    public AdLoader() {
        enabled = false;
        delaySeconds = 0;
    }

    /**
     * Which branch runs depends only on the state string and bkg; apart from reportResult, only
     * the final foreground branch sets canLoad again, so each foreground request must reach one of
     * these to allow the next loadAd.
     */
    @Override
    public void onUrlState(String state, boolean bkg) {
        if (!state.equals("") && !state.equals("")) {
            if (state.equals("")) {
                if (bkg)
                    OverlayBase.notifyUrl(listener, placement);
            } else if (state.equals("")) {
                DebugLog.logError("", InterstitialAd.decode(""));
                reportResult(listener, placement, "", bkg);
            } else if (!bkg)
                canLoad = true;
        } else {
            reportResult(listener, placement, state, bkg);
        }
    }

    /**
     * Static so other classes can end a request; it re-arms canLoad for foreground calls before
     * notifying, and a null listener is tolerated.
     */
    public static void reportResult(BridgeListener listener, String placement, String result, boolean bkg) {
        if (!bkg)
            canLoad = true;
        if (bkg)
            DebugLog.trackerError(new StringBuilder(InterstitialAd.decode("")).append(placement).append(InterstitialAd.decode("")).append(result).toString());
        else
            DebugLog.trackerError(new StringBuilder(InterstitialAd.decode("")).append(placement).append(InterstitialAd.decode("")).append(result).toString());
        if (listener != null)
            listener.onRequest(placement, result, bkg);
    }

    /**
     * Ads with a media URL get a video overlay and all others a web overlay; both receive this
     * loader.
     */
    private OverlayBase createDisplay(InterstitialAd ad) {
        if (ad.isMediaUrlPresent())
            return new AdVideoView(context, this);
        else
            return new WebOverlay(context, this);
    }

    /**
     * Handles the single-ad reply format; a failed lookup is logged and leaves its value null, and
     * the result holds zero or one ad, never null.
     */
    private List<InterstitialAd> parseSingleAd(JSONObject jResponse) {
        Rect r = getScreenRect();
        int maxHeight = r.height();
        int maxWidth = r.width();

        JSONObject jsonObject = null;
        String adHtml = null;

        try {
            jsonObject = jResponse.getJSONObject("");
        } catch (Exception e) {
            DebugLog.logError("", new StringBuilder(InterstitialAd.decode("")).append(e).toString());
        }
        try {
            DebugLog.logDebug("", new StringBuilder(InterstitialAd.decode("")).append(jResponse.toString()).toString());
            adHtml = (String) jResponse.get("");
        } catch (Exception e) {
            DebugLog.logError("", InterstitialAd.decode(""));
        }
        InterstitialAd ad;
        List<InterstitialAd> ads = new ArrayList<InterstitialAd>();
        ad = InterstitialAd.fromJson(jsonObject);
        if (ad != null) {
            // A zero dimension from the reply is replaced by the full screen size in pixels.
            if (ad.getHeight() == 0)
                ad.setHeight(maxHeight);
            if (ad.getWidth() == 0)
                ad.setWidth(maxWidth);

            ad.setHtml(adHtml);
        }
        if (ad != null)
            ads.add(ad);
        return ads;
    }

    /**
     * Presence of a key picks the multi-ad format handled by parseAds over the single-ad format;
     * only parseAds can make this return null.
     */
    private List<InterstitialAd> parseResponse(JSONObject jResponse) {
        List<InterstitialAd> ads = null;
        if (jResponse.has(InterstitialAd.decode(""))) {
            if (jResponse.has(InterstitialAd.decode(""))) {
                String url = null;
                try {
                    // A failure in this optional URL step is logged and does not stop the ads from
                    // being parsed.
                    url = jResponse.getJSONObject(InterstitialAd.decode("")).getString(InterstitialAd.decode(""));
                    if (url != null)
                        NetworkUtil.processUrl(url);
                } catch (Exception e) {
                    DebugLog.logError("", new StringBuilder(InterstitialAd.decode("")).append(e).toString());

                }
            }
            ads = parseAds(jResponse);
        } else {
            ads = parseSingleAd(jResponse);
        }
        return ads;
    }

    /**
     * Reads context, so it needs load to have run first.
     */
    private Rect getScreenRect() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return new Rect(0, 0, width, height);
    }

    private List<InterstitialAd> parseAds(JSONObject jResponse) {
        Rect r = getScreenRect();
        int maxHeight = r.height();
        int maxWidth = r.width();

        InterstitialAd.decode("");
        InterstitialAd.decode("");
        // Default lifetime of 1,814,400 seconds, which is 21 days.
        long defaultExpiry = 60 * 60 * 24 * 21;
        long expiresInSeconds = defaultExpiry;

        JSONArray jAds;
        JSONObject jAd;
        InterstitialAd ad;
        List<InterstitialAd> ads = new ArrayList<InterstitialAd>();
        try {
            if (jResponse.has(InterstitialAd.decode(""))) {
                try {
                    // Overwrites the instance field that the background branch of loadAds uses for
                    // its delayed report.
                    delaySeconds = jResponse.getInt(InterstitialAd.decode(""));
                } catch (JSONException e) {
                    DebugLog.logError("", new StringBuilder(InterstitialAd.decode("")).append(e).toString());

                }
            }
            if (jResponse.has(InterstitialAd.decode(""))) {
                try {
                    expiresInSeconds = jResponse.getLong(InterstitialAd.decode(""));
                } catch (JSONException e) {
                    DebugLog.logError("", new StringBuilder(InterstitialAd.decode("")).append(e).toString());
                    // An unreadable expiry falls back to the 21-day default instead of failing the
                    // parse.
                    expiresInSeconds = defaultExpiry;
                }
            }
            // A missing array or a bad element throws JSONException, which discards every ad
            // already parsed and returns null.
            jAds = jResponse.getJSONArray(InterstitialAd.decode(""));
            for (int i = 0; i < jAds.length(); i++) {
                jAd = jAds.getJSONObject(i);
                ad = InterstitialAd.fromJson(jAd);
                if (ad != null) {
                    ad.setCacheExpiry(expiresInSeconds);

                    if (ad.getHeight() == 0)
                        ad.setHeight(maxHeight);
                    if (ad.getWidth() == 0)
                        ad.setWidth(maxWidth);
                }
                if (ad != null)
                    ads.add(ad);
            }
        } catch (JSONException e) {
            DebugLog.logError("", InterstitialAd.decode(""));
            ads = null;
        }
        return ads;
    }

    /**
     * Unlike loadAd, this path ignores canLoad and is the only one that fetches on a cache miss.
     */
    public void preload(Context context, String placement, String configUrl) {
        load(context, placement, true, configUrl);
    }

    /**
     * Only the first response string is used; list.get(0) throws IndexOutOfBoundsException on an
     * empty list.
     */
    public String getFirst(List<String> list) {
        return list.get(0);
    }
}
