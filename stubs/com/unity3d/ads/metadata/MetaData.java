package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Unity Ads SDK's metadata: values set are kept, and a commit hands them to the
 * SDK, which logs each under the tag TAG.
 */
public class MetaData {
    public static final String TAG = "UnityAdsMetaData";
    private final Map<String, Object> values = new LinkedHashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public void commit() {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Log.i(TAG, entry.getKey() + " = " + entry.getValue());
        }
    }
}
