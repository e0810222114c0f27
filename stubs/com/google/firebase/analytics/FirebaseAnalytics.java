package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Firebase Analytics (no analytics service here): it logs what it receives under the
 * tag TAG. Events are dropped while collection is disabled, and, as in the SDK, a screen set from
 * any thread but the main one is ignored.
 */
public class FirebaseAnalytics {
    public static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;

    static {
        reset();
    }

    /** Forgets the instance and its settings, as a new process would. */
    public static void reset() {
        instance = null;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        if (!collectionEnabled) {
            Log.d(TAG, "dropped event " + name + ": collection is disabled");
            return;
        }
        List<String> keys = new ArrayList<>(params == null ? Collections.<String>emptySet() : params.keySet());
        Collections.sort(keys);
        StringBuilder text = new StringBuilder("event " + name + ":");
        for (String key : keys) {
            text.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i(TAG, text.toString());
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w(TAG, "setCurrentScreen must be called on the main thread");
            return;
        }
        Log.i(TAG, "screen " + screenName + " class " + screenClassOverride + " in " + activity.getClass().getSimpleName());
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
