package com.onesignal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for OneSignal's received notification: its payload.
 */
public class OSNotification {
    /**
     * The SDK exposes a public payload field; here these fields are package-private, read only
     * through toJSONObject.
     */
    final int androidNotificationId;
    final String notificationId;
    final String title;
    final String body;
    final JSONObject additionalData;

    OSNotification(int androidNotificationId, String notificationId, String title, String body, JSONObject additionalData) {
        this.androidNotificationId = androidNotificationId;
        this.notificationId = notificationId;
        this.title = title;
        this.body = body;
        this.additionalData = additionalData;
    }

    public JSONObject toJSONObject() {
        try {
            JSONObject payload = new JSONObject().put("notificationID", notificationId).put("title", title)
                    .put("body", body).put("additionalData", additionalData);
            return new JSONObject().put("androidNotificationId", androidNotificationId).put("payload", payload);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
