package com.onesignal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for OneSignal's open result: the notification a tap opened.
 */
public class OSNotificationOpenResult {
    final OSNotification notification;

    OSNotificationOpenResult(OSNotification notification) {
        this.notification = notification;
    }

    public JSONObject toJSONObject() {
        try {
            // Always reports Opened; the SDK gives ActionTaken for a button tap.
            return new JSONObject().put("notification", notification.toJSONObject())
                    .put("action", new JSONObject().put("type", "Opened"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
