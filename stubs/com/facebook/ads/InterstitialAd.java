package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for Audience Network's interstitial: shown, it is displayed, logs its impression and is
 * dismissed.
 */
public class InterstitialAd extends ShownAd {
    public InterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void setAdListener(InterstitialAdListener adListener) {
        listener = adListener;
    }

    @Override
    void play(AdListener adListener) {
        InterstitialAdListener l = (InterstitialAdListener) adListener;
        l.onInterstitialDisplayed(this);
        l.onLoggingImpression(this);
        l.onInterstitialDismissed(this);
    }
}
