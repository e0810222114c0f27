package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for Audience Network's rewarded video: shown, it logs its impression, completes and is
 * closed.
 */
public class RewardedVideoAd extends ShownAd {
    public RewardedVideoAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void setAdListener(RewardedVideoAdListener adListener) {
        listener = adListener;
    }

    @Override
    void play(AdListener adListener) {
        RewardedVideoAdListener l = (RewardedVideoAdListener) adListener;
        l.onLoggingImpression(this);
        l.onRewardedVideoCompleted();
        l.onRewardedVideoClosed();
    }
}
