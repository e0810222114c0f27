package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Audience Network's ad service (no ad server here), shared by both ad types: a load
 * fills any placement but an empty one, and a loaded ad shows once, played through at once. Every
 * event is posted on the main looper.
 */
abstract class ShownAd implements Ad {
    private final String placementId;
    private boolean loaded = false;
    AdListener listener;

    ShownAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    /** Sends the listener the events of the ad playing through. */
    abstract void play(AdListener listener);

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void loadAd() {
        post(new Runnable() {
            @Override
            public void run() {
                if (placementId == null || placementId.isEmpty()) {
                    if (listener != null) listener.onError(ShownAd.this, new AdError(1002, "Invalid placement id: it is empty"));
                    return;
                }
                loaded = true;
                if (listener != null) listener.onAdLoaded(ShownAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return false;
    }

    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) play(listener);
            }
        });
        return true;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
