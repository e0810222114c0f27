/*
 * Caches and shows ads with no ad server: once the session is started every cache call succeeds,
 * and each event reaches the delegate later on the main looper, unlike Chartboost, whose caching
 * and showing go through its ad network.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.Model.CBError.CBImpressionError;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Chartboost ad service (no ad server here). Ads are cached once started, shown
 * until the back key closes them, and every event reaches the delegate posted on the main looper.
 * A rewarded video completes with REWARD when closed.
 */
public class Chartboost {
    private static final String TAG = "Chartboost";
    /**
     * Every completed video here pays this fixed 10, while in Chartboost the reward amount is set
     * for each location on its dashboard.
     */
    public static final int REWARD = 10;

    private static ChartboostDelegate delegate;
    private static boolean started;
    private static boolean autoCache;
    private static Set<String> interstitials;
    private static Set<String> videos;
    private static String shownLocation;
    private static boolean shownIsVideo;

    static {
        reset();
    }

    /** Forgets the session, its cache and settings, as a new process would. */
    public static void reset() {
        delegate = null;
        started = false;
        autoCache = true;
        interstitials = new HashSet<>();
        videos = new HashSet<>();
        shownLocation = null;
        shownIsVideo = false;
    }

    private interface Event {
        void send(ChartboostDelegate delegate);
    }

    /** Posts an event; it reaches the delegate set by the time it runs, if any. */
    private static void post(final Event event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) event.send(delegate);
            }
        });
    }

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        if (appId == null || appId.isEmpty() || appSignature == null || appSignature.isEmpty()) {
            Log.e(TAG, "startWithAppId: an app id and signature are needed");
            return;
        }
        started = true;
        post(new Event() {
            public void send(ChartboostDelegate d) { d.didInitialize(); }
        });
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void cacheInterstitial(final String location) {
        if (!started) {
            post(new Event() {
                public void send(ChartboostDelegate d) { d.didFailToLoadInterstitial(location, CBImpressionError.SESSION_NOT_STARTED); }
            });
            return;
        }
        interstitials.add(location);
        post(new Event() {
            public void send(ChartboostDelegate d) { d.didCacheInterstitial(location); }
        });
    }

    public static void cacheRewardedVideo(final String location) {
        if (!started) {
            post(new Event() {
                public void send(ChartboostDelegate d) { d.didFailToLoadRewardedVideo(location, CBImpressionError.SESSION_NOT_STARTED); }
            });
            return;
        }
        videos.add(location);
        post(new Event() {
            public void send(ChartboostDelegate d) { d.didCacheRewardedVideo(location); }
        });
    }

    public static boolean hasInterstitial(String location) {
        return interstitials.contains(location);
    }

    public static boolean hasRewardedVideo(String location) {
        return videos.contains(location);
    }

    public static void showInterstitial(final String location) {
        if (!interstitials.remove(location)) {
            post(new Event() {
                public void send(ChartboostDelegate d) { d.didFailToLoadInterstitial(location, CBImpressionError.NO_AD_FOUND); }
            });
            return;
        }
        shownLocation = location;
        shownIsVideo = false;
        post(new Event() {
            public void send(ChartboostDelegate d) { d.willDisplayInterstitial(location); }
        });
    }

    public static void showRewardedVideo(final String location) {
        if (!videos.remove(location)) {
            post(new Event() {
                public void send(ChartboostDelegate d) { d.didFailToLoadRewardedVideo(location, CBImpressionError.NO_AD_FOUND); }
            });
            return;
        }
        shownLocation = location;
        shownIsVideo = true;
        post(new Event() {
            public void send(ChartboostDelegate d) { d.willDisplayVideo(location); }
        });
    }

    /** Closes the ad on screen and returns true, or returns false when none is shown. */
    public static boolean onBackPressed() {
        final String location = shownLocation;
        if (location == null) return false;
        shownLocation = null;
        if (shownIsVideo) {
            post(new Event() {
                public void send(ChartboostDelegate d) {
                    d.didCompleteRewardedVideo(location, REWARD);
                    d.didDismissRewardedVideo(location);
                    d.didCloseRewardedVideo(location);
                }
            });
            if (autoCache) cacheRewardedVideo(location);
        } else {
            post(new Event() {
                public void send(ChartboostDelegate d) {
                    d.didDismissInterstitial(location);
                    d.didCloseInterstitial(location);
                }
            });
            if (autoCache) cacheInterstitial(location);
        }
        return true;
    }

    public static void setAutoCacheAds(boolean autoCacheAds) {
        autoCache = autoCacheAds;
    }

    public static boolean getAutoCacheAds() {
        return autoCache;
    }

    public static void setCustomId(String id) {
        Log.i(TAG, "custom id: " + id);
    }

    /**
     * These lifecycle calls have empty bodies in this stub, while Chartboost uses them to follow
     * the host activity.
     */
    public static void onCreate(Activity activity) {}
    public static void onStart(Activity activity) {}
    public static void onResume(Activity activity) {}
    public static void onPause(Activity activity) {}
    public static void onStop(Activity activity) {}
    public static void onDestroy(Activity activity) {}
}
