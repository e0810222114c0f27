/*
 * Imitates Unity Ads with no ad server: a digits-only game id marks it initialized, then every
 * placement is READY and show posts start, completed finish and ready events on the main looper,
 * where the real SDK loads and plays ads.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Unity Ads service (no ad server here). A numeric game id initializes it, after
 * which every placement is READY and a show plays through to completion. Listener events are
 * posted on the main looper.
 */
public class UnityAds {
    public enum PlacementState { READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError {
        NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, VIDEO_PLAYER_ERROR, INIT_SANITY_CHECK_FAIL,
        AD_BLOCKER_DETECTED, FILE_IO_ERROR, DEVICE_ID_ERROR, SHOW_ERROR, INTERNAL_ERROR
    }

    private static boolean initialized;
    private static IUnityAdsListener listener;

    static {
        reset();
    }

    /** Forgets the initialization, as a new process would. */
    public static void reset() {
        initialized = false;
        listener = null;
    }

    public static void initialize(Activity activity, final String gameId, IUnityAdsListener unityAdsListener) {
        listener = unityAdsListener;
        if (gameId == null || !gameId.matches("[0-9]+")) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "Unity Ads game id is invalid: " + gameId);
                }
            });
            return;
        }
        initialized = true;
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isReady(String placementId) {
        return getPlacementState(placementId) == PlacementState.READY;
    }

    public static PlacementState getPlacementState(String placementId) {
        return initialized ? PlacementState.READY : PlacementState.NOT_AVAILABLE;
    }

    public static void show(Activity activity, final String placementId) {
        final IUnityAdsListener l = listener;
        if (l == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    l.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, "Unity Ads is not initialized: cannot show " + placementId);
                    return;
                }
                l.onUnityAdsStart(placementId);
                l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
                l.onUnityAdsReady(placementId);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
