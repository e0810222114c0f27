/*
 * Passes static calls to the Chartboost SDK and forwards activity lifecycle events to it, looking
 * up the current Cocos2dxActivity each time. The constructor records the object in a static field.
 * CBInit parses a JSON config and then, on the UI thread, starts the SDK and registers
 * BraretoChartboostListener as its delegate. The show calls hop to the UI thread, while the
 * availability, caching and setting calls go straight to the SDK on whatever thread calls them.
 */
package com.brareto.Chartboost;

import android.annotation.SuppressLint;
import android.util.Log;

import com.brareto.BraretoPlugin;
import com.chartboost.sdk.Chartboost;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class BraretoChartboost extends BraretoPlugin {
    static String TAG = BraretoChartboost.class.getSimpleName();
    /**
     * Set by the constructor, so the last one built wins. CBInit does nothing while this is null.
     */
    @SuppressLint("StaticFieldLeak")
    private static BraretoChartboost instance = null;

    public BraretoChartboost() {
        super();
        instance = this;
    }

    /**
     * Expects config like {"android":{"Chartboost":{"id":"a","signature":"b"}}}, which yields id a
     * and signature b. A missing key or malformed JSON throws JSONException inside the runnable.
     * The exception is printed and the SDK is left unstarted.
     */
    public static void CBInit(final String config) {
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act == null || instance == null) return;

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Checked again because the runnable runs later on the UI thread.
                    if (instance == null) return;

                    JSONObject json = new JSONObject(config);
                    json = json.getJSONObject("android");
                    json = json.getJSONObject("Chartboost");
                    final String id = json.getString("id");
                    final String signature = json.getString("signature");
                    instance.init(id, signature);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    public static void CBShowRewardVideo(final String location) {
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act == null) return;

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fetches the activity again at run time instead of reusing the one checked before
                // posting, then passes it to the SDK's onStart before the show call.
                Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                if (act == null) return;

                Chartboost.onStart(act);
                Chartboost.showRewardedVideo(location);
            }
        });
    }
    /**
     * Unlike CBShowRewardVideo, this does no second activity lookup inside the runnable and no
     * onStart call.
     */
    public static void CBShowInterstitial(final String location) {
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act == null) return;

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Chartboost.showInterstitial(location);
            }
        });
    }
    /**
     * Runs on the caller's thread, unlike the show methods.
     */
    public static boolean CBIsAvailableRewardVideo(final String location) {

        return Chartboost.hasRewardedVideo(location);
    }
    public static void CBCacheRewardVideo(final String location) {
        Log.d(TAG, "CBCacheRewardVideo..." + location);
        Chartboost.cacheRewardedVideo(location);
    }
    public static boolean CBIsAvailableInterstitial(final String location) {
        return Chartboost.hasInterstitial(location);
    }
    public static void CBCacheInterstitial(final String location) {
        Chartboost.cacheInterstitial(location);
    }
    public static void CBSetCustomID(final String ID) {
        Chartboost.setCustomId(ID);
    }
    public static void CBSetAutoCacheAds(final boolean autoCache) {
        Chartboost.setAutoCacheAds(autoCache);
    }
    public static boolean CBIsAutoCacheAds() {
        return Chartboost.getAutoCacheAds();
    }

    /**
     * Reached only from CBInit's UI-thread runnable. The delegate is set after startWithAppId, and
     * with no activity neither call happens.
     */
    private void init(final String id, final String signature) {
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) {
            Chartboost.startWithAppId(act, id, signature);
            Chartboost.setDelegate(new BraretoChartboostListener());
            Log.d(TAG, "CBInit" + id + " ... " + signature);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each lifecycle override runs the base first, then passes the current activity to the
        // matching SDK method. The SDK call is skipped when there is no activity.
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) Chartboost.onCreate(act);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) Chartboost.onStart(act);
    }

    @Override
    public void onResume() {
        super.onResume();
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) Chartboost.onResume(act);
    }

    @Override
    public void onPause() {
        super.onPause();
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) Chartboost.onPause(act);
    }

    @Override
    public void onStop() {
        super.onStop();
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) Chartboost.onStop(act);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) Chartboost.onDestroy(act);
    }

    @Override
    public void onBackPressed() {
        // When the SDK returns true, meaning it handled the press, the base handler is skipped.
        if (!Chartboost.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
