/*
 * Receives Chartboost SDK delegate callbacks and relays each one as a call to a native static
 * method, posted to the Cocos2d-x GL thread with runOnGLThread. Every override first runs the
 * delegate's base method, then looks up the current Cocos2dxActivity; with no activity the event
 * is dropped. Interstitial and rewarded-video events share the same native callbacks, so the
 * native side can tell them apart only by location. BraretoChartboost registers an instance of
 * this class as the delegate during its init.
 */
package com.brareto.Chartboost;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BraretoChartboostListener extends ChartboostDelegate {

    /**
     * Unlike the other events, this one also calls the SDK: it runs onStart with the current
     * activity on the delegate's thread before the native notice is queued.
     */
    @Override
    public void didInitialize() {
        super.didInitialize();
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        // With a null activity the event is dropped silently, including initialization, so native
        // code never hears of it.
        if (act != null) {
            Chartboost.onStart(act);
            // Posting instead of calling directly means the native code runs after this method
            // returns, on the GL thread.
            act.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    BraretoChartboostListener.CBOnInitialized();
                }
            });
        }
    }

    @Override
    public void didCacheInterstitial(final String location) {
        super.didCacheInterstitial(location);
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) {
            // location is final so the anonymous Runnable can capture it for the deferred call.
            act.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    BraretoChartboostListener.CBOnCached(location);
                }
            });
        }
    }

    @Override
    public void didFailToLoadInterstitial(final String location, final CBError.CBImpressionError error) {
        super.didFailToLoadInterstitial(location, error);
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) {
            act.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // error.name() gives the enum constant's name, so native code receives a plain
                    // string instead of the enum.
                    BraretoChartboostListener.CBOnFailedToLoad(location, error.name());
                }
            });
        }
    }

    /**
     * Paired with willDisplayVideo, since both end in CBOnDisplay.
     */
    @Override
    public void willDisplayInterstitial(final String location) {
        super.willDisplayInterstitial(location);
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) {
            act.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    BraretoChartboostListener.CBOnDisplay(location);
                }
            });
        }
    }

    /**
     * Dismiss and close each have their own native callback, and the rewarded-video events reuse
     * both of them.
     */
    @Override
    public void didDismissInterstitial(final String location) {
        super.didDismissInterstitial(location);
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) {
            act.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    BraretoChartboostListener.CBOnDismiss(location);
                }
            });
        }
    }

    @Override
    public void didCloseInterstitial(final String location) {
        super.didCloseInterstitial(location);
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) {
            act.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    BraretoChartboostListener.CBOnClose(location);
                }
            });
        }
    }

    /**
     * Clicks on both ad kinds reach the same CBOnClick, with only location to tell them apart.
     */
    @Override
    public void didClickInterstitial(final String location) {
        super.didClickInterstitial(location);
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) {
            act.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    BraretoChartboostListener.CBOnClick(location);
                }
            });
        }
    }

    /**
     * Uses the same native callback as didCacheInterstitial, so only location distinguishes the ad
     * kind.
     */
    @Override
    public void didCacheRewardedVideo(final String location) {
        super.didCacheRewardedVideo(location);
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) {
            act.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    BraretoChartboostListener.CBOnCached(location);
                }
            });
        }
    }

    @Override
    public void didFailToLoadRewardedVideo(final String location, final CBError.CBImpressionError error) {
        super.didFailToLoadRewardedVideo(location, error);
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) {
            act.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // The error is turned into its constant name in the same way as for
                    // interstitials.
                    BraretoChartboostListener.CBOnFailedToLoad(location, error.name());
                }
            });
        }
    }


    @Override
    public void didDismissRewardedVideo(final String location) {
        super.didDismissRewardedVideo(location);
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) {
            act.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    BraretoChartboostListener.CBOnDismiss(location);
                }
            });
        }
    }

    @Override
    public void didCloseRewardedVideo(final String location) {
        super.didCloseRewardedVideo(location);
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) {
            act.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    BraretoChartboostListener.CBOnClose(location);
                }
            });
        }
    }

    @Override
    public void didClickRewardedVideo(final String location) {
        super.didClickRewardedVideo(location);
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) {
            act.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    BraretoChartboostListener.CBOnClick(location);
                }
            });
        }
    }

    /**
     * The reward amount passes through unchanged as an int, so reward 10 reaches CBOnComplete as
     * 10. Only rewarded videos report completion.
     */
    @Override
    public void didCompleteRewardedVideo(final String location, final int reward) {
        super.didCompleteRewardedVideo(location, reward);
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) {
            act.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    BraretoChartboostListener.CBOnComplete(location, reward);
                }
            });
        }
    }

    /**
     * Relayed as CBOnDisplay, the same as willDisplayInterstitial; no separate rewarded-video
     * display callback is overridden here.
     */
    @Override
    public void willDisplayVideo(final String location) {
        super.willDisplayVideo(location);
        final Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (act != null) {
            act.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    BraretoChartboostListener.CBOnDisplay(location);
                }
            });
        }
    }

    /**
     * These are declared native with no Java body. Each must be provided by a loaded native
     * library, or its first call throws UnsatisfiedLinkError on the GL thread.
     */
    public native static void CBOnInitialized();
    public native static void CBOnCached(String location);
    public native static void CBOnFailedToLoad(String location, String error);
    public native static void CBOnDisplay(String location);
    public native static void CBOnDismiss(String location);
    public native static void CBOnClose(String location);
    public native static void CBOnClick(String location);
    /**
     * Receives the location and the reward amount unchanged from didCompleteRewardedVideo.
     */
    public native static void CBOnComplete(String location, int reward);
}
