/*
 * Connects static entry points to one FirebaseAnalytics object held by the most recently
 * constructed BraretoFirebase. The constructor records that instance. FirebaseInit then posts
 * creation of the analytics object to the UI thread, and the other entry points post their work to
 * the same thread. Calls made before construction are dropped, and calls made before the analytics
 * object exists do nothing. Event parameters arrive as a JSON object string and are flattened into
 * a Bundle of string values.
 */
package com.brareto.Firebase;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.brareto.BraretoPlugin;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class BraretoFirebase extends BraretoPlugin {

	static String TAG = "BraretoFirebase";
	
	/**
	 * Set only by the constructor, so a later construction replaces it. Every static entry point
	 * returns without effect while it is still null.
	 */
	@SuppressLint("StaticFieldLeak")
	private static BraretoFirebase instance = null;

    private FirebaseAnalytics mFirebaseAnalytics = null;

    public BraretoFirebase(){
    	instance = this;
    }
    
    public static void FirebaseInit()
	{
		Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		// If either check fails, the call is dropped silently rather than queued, so FirebaseInit
		// called before the plugin is constructed never creates the analytics object.
		if(activity != null && instance != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					instance.init();
				}
			});
		}
	}
    
    private void init() {
		Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		if(activity != null) {
			// The guard makes repeated FirebaseInit calls harmless: the first analytics object is
			// kept.
			if (mFirebaseAnalytics == null) {
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
			}
		}
    }

    public static Bundle jsonStringToBundle(String jsonString) {
        Bundle bundle = null;
        try {
            JSONObject jsonObject = toJsonObject(jsonString);
            bundle = jsonToBundle(jsonObject);
        } catch (JSONException e) {
            // invalid JSON yields a null bundle
        }

        return bundle;
    }

    public static JSONObject toJsonObject(String jsonString) throws JSONException{
        return new JSONObject(jsonString);
    }

    /**
     * Every value is read with getString, so non-string values are stored as their string form.
     * For example, {"level":3,"mode":"hard"} gives a Bundle with "level" set to "3" and "mode" set
     * to "hard". An empty object gives an empty Bundle.
     */
    public static Bundle jsonToBundle(JSONObject jsonObject) throws JSONException{
        Bundle bundle = new Bundle();

        final Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            final String key = iter.next();
            final String value = jsonObject.getString(key);
            bundle.putString(key, value);
        }
        return bundle;
    }

    /**
     * Runs on the UI thread, after an init posted before it, and is silently ignored until init has
     * created the analytics object.
     */
    public static void FirebaseSetScreenName(final String name, final String className) {
        final Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
        if(activity != null && instance != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(instance.mFirebaseAnalytics != null){
                        instance.mFirebaseAnalytics.setCurrentScreen(activity, name, className);
                    }
                }
            });
        }
    }

    public static void FirebaseLogEvent(final String event, final String jsonString) {

        // The instance is checked both here and again inside the posted runnable. Either check
        // being null drops the event.
        Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
        if(activity != null && instance != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(instance != null) {
                        instance.logEvent(event, jsonString);
                    }
                }
            });
        }
    }

    public static void FirebaseSetAnalyticsCollectionEnabled(final boolean enabled) {
        Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
        if(activity != null && instance != null) {
            // Posted like init, so a setting made right after FirebaseInit is not lost.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(instance.mFirebaseAnalytics != null){
                        instance.mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
                    }
                }
            });
        }
    }

    /**
     * Events are dropped without any message while the analytics object is null, so an event
     * logged before FirebaseInit's UI-thread work has run is lost.
     */
    private void logEvent(String event, String jsonString) {
        if(mFirebaseAnalytics != null){

            try {
                // An empty or malformed jsonString throws here. The stack trace is printed and the
                // event is not logged at all, so callers must pass at least "{}".
                JSONObject object = new JSONObject(jsonString);
                mFirebaseAnalytics.logEvent(event, jsonToBundle(object));
            } catch (JSONException e) {
                e.printStackTrace();
            }
		}
    }
}
