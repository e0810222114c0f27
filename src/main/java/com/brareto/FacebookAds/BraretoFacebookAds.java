/*
 * Connects cocos2d-x native code to Facebook Audience Network, holding at most one rewarded-video
 * ad and one interstitial ad. Static entry points move onto the UI thread and forward to the
 * instance that the constructor stores. The init methods read a placement id from a JSON config,
 * create the ad, attach a listener and start the first load. Load and show calls act only after
 * the matching init has created the ad. The readiness checks read ad state directly on the calling
 * thread. Every listener event is reposted to the GL thread and reported through a native FANOn
 * method, most of them carrying the ad's placement id.
 */
package com.brareto.FacebookAds;

import android.util.Log;

import com.brareto.BraretoPlugin;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class BraretoFacebookAds extends BraretoPlugin {

    public BraretoFacebookAds() {
        // The latest constructed object becomes the target of every static entry point; before
        // that, those calls do nothing or return false.
        instance = this;
    }

    static String TAG = "BraretoFacebookAds";
    static BraretoFacebookAds instance = null;


    /**
     * Null until initRewardVideo parses its config successfully; after that it is reused for every
     * load and show.
     */
    private RewardedVideoAd rewardedVideoAd = null;
    /**
     * Null until initInterstitial succeeds, and it is never replaced afterwards.
     */
    private InterstitialAd interstitialAd = null;

    // Callback invoked from cocos2dx
    public static void FANInitRewardVideo(final String config){
        Log.d(TAG, "FANInitRewardVideo");
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if(activity != null){
            // The work is queued, so FANIsReadyRewardVideo called right after this still returns
            // false until the load completes.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(instance != null ) {
                        instance.initRewardVideo(config);
                    }
                }
            });
        }
    }

    // Callback invoked from cocos2dx
    public static void FANInitInterstitial(final String config){
        Log.d(TAG, "FANInitInterstitial");
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if(activity != null){
            // Like the rewarded init, this returns before the ad exists.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(instance != null ) {
                        instance.initInterstitial(config);
                    }
                }
            });
        }
    }

    // Callback invoked from cocos2dx
    public static void FANShowRewardVideo(){
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if(activity != null){
            // Shows without checking readiness; native code is expected to call
            // FANIsReadyRewardVideo first.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(instance != null ) {
                        instance.showRewardVideo();
                    }
                }
            });
        }
    }

    // Callback invoked from cocos2dx
    public static void FANShowInterstitial(){
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if(activity != null){
            // As with the rewarded video, readiness is not checked before show.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(instance != null ) {
                        instance.showInterstitial();
                    }
                }
            });
        }
    }

    // Callback invoked from cocos2dx
    public static void FANLoadRewardVideo(){
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if(activity != null){
            // Before init there is no ad object, so this load request is lost.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(instance != null ) {
                        instance.loadRewardVideo();
                    }
                }
            });
        }
    }
    // Callback invoked from cocos2dx
    public static void FANLoadInterstitial(){
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                // The interstitial counterpart of FANLoadRewardVideo, with the same no-op before
                // init.
                @Override
                public void run() {
                    if(instance != null ) {
                        instance.loadInterstitial();
                    }
                }
            });
        }
    }

    // Callback invoked from cocos2dx
    public static boolean FANIsReadyRewardVideo(){
        // Runs on the caller's thread rather than the UI thread, and is false while no instance
        // exists.
        if(instance == null) return  false;
        return instance.isReadyRewardVideo();
    }

    // Callback invoked from cocos2dx
    public static boolean FANIsReadyInterstitial(){
        // Same thread and null behaviour as FANIsReadyRewardVideo.
        if(instance == null) return  false;
        return instance.isReadyInterstitial();
    }


    private boolean isReadyRewardVideo(){
        // Ready means created, loaded and not invalidated; it is false before init, during a load,
        // and after the ad has been invalidated.
        return rewardedVideoAd != null && rewardedVideoAd.isAdLoaded() && !rewardedVideoAd.isAdInvalidated();
    }


    private boolean isReadyInterstitial(){
        // The same three conditions as isReadyRewardVideo, applied to the interstitial.
        return interstitialAd != null && interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated();
    }


    private void showRewardVideo(){
        if(rewardedVideoAd != null) {
            // Any outcome of showing is reported only through the listener attached in
            // initRewardVideo.
            rewardedVideoAd.show();
        }
    }


    private void showInterstitial(){
        if(interstitialAd != null) {
            interstitialAd.show();
        }
    }


    private void loadRewardVideo(){
        if(rewardedVideoAd != null) {
            // Requests another ad for the same placement; the result comes back as FANOnAdLoaded
            // or FANOnError.
            rewardedVideoAd.loadAd();
        }
    }



    private void loadInterstitial(){
        if(interstitialAd != null) {
            interstitialAd.loadAd();
        }
    }


    private  void  initRewardVideo(String config) {
        // Once the ad exists, later calls are ignored, even if they pass a different config.
        if(rewardedVideoAd == null) {

            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
            if(activity != null) {
                Log.d(TAG, "initRewardVideo");
                try {
                    // Expects {"android":{"FAN":{"id":...}}}; a missing key or bad JSON is only
                    // printed, and the field stays null so init can be retried.
                    JSONObject jsonObject = new JSONObject(config);
                    JSONObject android = jsonObject.getJSONObject("android");
                    JSONObject fan = android.getJSONObject("FAN");

                    String id = fan.getString("id");
                    Log.d(TAG, id);

                    // The ad is bound to the current activity and to the placement id read above.
                    rewardedVideoAd = new RewardedVideoAd(activity, id);

                    // Each callback reposts its event to the GL thread before calling into native
                    // code.
                    RewardedVideoAdListener rewardedVideoAdListener = new RewardedVideoAdListener() {

                        @Override
                        public void onError(final com.facebook.ads.Ad ad, final AdError adError) {
                            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                            if(activity != null){
                                activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The rewarded and interstitial listeners both call this
                                        // same native method, so only the placement id tells the
                                        // two ad types apart.
                                        FANOnError( ad.getPlacementId(), adError.getErrorMessage());
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAdLoaded(final com.facebook.ads.Ad ad) {
                            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                            if(activity != null){
                                activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Signals that the ad is ready; from now on
                                        // isReadyRewardVideo returns true until the ad is
                                        // invalidated.
                                        FANOnAdLoaded(ad.getPlacementId());
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAdClicked(final com.facebook.ads.Ad ad) {
                            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                            if(activity != null){
                                activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reports a click on the rewarded ad, keyed by its
                                        // placement id.
                                        FANOnAdClicked(ad.getPlacementId());
                                    }
                                });
                            }
                        }

                        @Override
                        public void onLoggingImpression(final com.facebook.ads.Ad ad) {
                            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                            if(activity != null){
                                activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reports an impression being logged for this placement.
                                        FANOnLoggingImpression(ad.getPlacementId());
                                    }
                                });
                            }
                        }

                        @Override
                        public void onRewardedVideoCompleted() {
                            // These events receive no ad object, so their native callbacks carry
                            // no placement id.
                            Log.d(TAG, "Rewarded video completed!");
                            // Called after a reward-enabled video completes. You can use this callback to grant a reward to the user.
                            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                            if(activity != null){
                                activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FANOnRewardedVideoCompleted();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onRewardedVideoClosed() {
                            Log.d(TAG, "Rewarded video ad closed!");
                            // Called after rewardedVideoAd.show() is called, and the video's close ad is called
                            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                            if(activity != null){
                                activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Native code gets no ad id here; the video is closed, not
                                        // necessarily rewarded.
                                        FANOnRewardedVideoClosed();
                                    }
                                });
                            }
                        }
                    };
                    // The listener is attached before loadAd, so the result of the first load is
                    // reported.
                    rewardedVideoAd.setAdListener(rewardedVideoAdListener);
                    // The first load starts at once; native code learns it is ready from
                    // FANOnAdLoaded.
                    rewardedVideoAd.loadAd();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void  initInterstitial(String config) {
        // Once created, the interstitial ignores later init calls.
        if(interstitialAd == null) {
            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
            if(activity != null) {
                try {
                    // Reads the same android.FAN.id path as the rewarded init, so the two need
                    // separate config strings to use different placements.
                    JSONObject jsonObject = new JSONObject(config);
                    JSONObject android = jsonObject.getJSONObject("android");
                    JSONObject fan = android.getJSONObject("FAN");

                    String id = fan.getString("id");
                    // The ad is bound to the current activity; on a parse failure this line is
                    // never reached, so the field stays null.
                    interstitialAd = new InterstitialAd(activity, id);

                        interstitialAd.setAdListener(new InterstitialAdListener() {
                            // Each interstitial event is reposted to the GL thread before it
                            // reaches native code.
                            @Override
                            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
                                Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                                if(activity != null){
                                    activity.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Native code is told the interstitial is on screen;
                                            // no placement id is passed.
                                            FANOnInterstitialDisplayed();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                                Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                                if(activity != null){
                                    activity.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The dismiss event also carries no placement id.
                                            FANOnInterstitialDismissed();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(final com.facebook.ads.Ad ad, final AdError adError) {
                                Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                                if(activity != null){
                                    activity.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Shares FANOnError with the rewarded ad,
                                            // distinguished only by placement id.
                                            FANOnError( ad.getPlacementId(), adError.getErrorMessage());
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onAdLoaded(final com.facebook.ads.Ad ad) {
                                Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                                if(activity != null){
                                    activity.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Shares FANOnAdLoaded with the rewarded ad, so native
                                            // code must compare placement ids.
                                            FANOnAdLoaded(ad.getPlacementId());
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onAdClicked(final com.facebook.ads.Ad ad) {
                                Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                                if(activity != null){
                                    activity.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Shares the click callback with the rewarded ad,
                                            // keyed by placement id.
                                            FANOnAdClicked(ad.getPlacementId());
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onLoggingImpression(final com.facebook.ads.Ad ad) {
                                Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                                if(activity != null){
                                    activity.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Shares the impression callback with the rewarded ad.
                                            FANOnLoggingImpression(ad.getPlacementId());
                                        }
                                    });
                                }
                            }
                        });
                        // The first interstitial load starts right after the listener is attached.
                        interstitialAd.loadAd();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * All of these are implemented in native code and called here only on the GL thread.
     */
    public static native void FANOnError(String placement, String error);
    public static native void FANOnInterstitialDisplayed();
    public static native void FANOnInterstitialDismissed();
    public static native void FANOnAdLoaded(String placement);
    public static native void FANOnAdClicked(String placement);
    public static native void FANOnLoggingImpression(String placement);
    public static native void FANOnRewardedVideoCompleted();
    public static native void FANOnRewardedVideoClosed();
}
