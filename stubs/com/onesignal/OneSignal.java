/*
 * Keeps this device's single player in memory and delivers posted notifications on the device
 * itself, without OneSignal's servers: tags, email and subscription last only for the process, and
 * a notification reaches only this player.
 */
package com.onesignal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * A small working replacement for OneSignal's SDK and push server, for this device's one player.
 * The player id is a name-based UUID of the app id and the device, so the same app on the same
 * device is always the same player. Tags are the player's own; a notification posted to this
 * subscribed player is received and shown in the tray, and a tap on it opens it. Every answer is
 * posted on the main looper.
 */
public class OneSignal {
    private static final String TAG = "OneSignal";
    private static final String ACTION_OPEN = "com.onesignal.NOTIFICATION_OPENED";

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public interface ChangeTagsUpdateHandler {
        void onSuccess(JSONObject tags);

        void onFailure(SendTagsError error);
    }

    public interface PostNotificationResponseHandler {
        void onSuccess(JSONObject response);

        void onFailure(JSONObject response);
    }

    public static class SendTagsError {
        private final String message;

        public SendTagsError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private static Context context;
    private static String playerId;
    private static String pushToken;
    private static NotificationOpenedHandler openedHandler;
    private static NotificationReceivedHandler receivedHandler;
    private static List<IdsAvailableHandler> waiting;
    private static JSONObject tags;
    private static String email;
    private static boolean subscribed;
    private static List<OSNotification> shown;

    static {
        reset();
    }

    /** Forgets the player, as a new process would. */
    public static void reset() {
        context = null;
        playerId = null;
        pushToken = null;
        openedHandler = null;
        receivedHandler = null;
        waiting = new ArrayList<>();
        tags = new JSONObject();
        email = null;
        subscribed = true;
        shown = new ArrayList<>();
    }

    public static void init(Context appContext, String googleProjectNumber, String appId,
                            NotificationOpenedHandler notificationOpenedHandler,
                            NotificationReceivedHandler notificationReceivedHandler) {
        try {
            UUID.fromString(appId);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "init: the app id is not a UUID: " + appId);
            return;
        }
        String device = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The player id is derived locally from the app id and the device's ANDROID_ID; OneSignal
        // assigns it from its server when the device registers.
        playerId = nameUuid(appId + "/" + device);
        // The registration id is derived here from the project number and player id, whereas the
        // SDK gets its token from Google's push registration.
        pushToken = nameUuid(googleProjectNumber + "/" + playerId);
        openedHandler = notificationOpenedHandler;
        receivedHandler = notificationReceivedHandler;
        if (context == null) {
            appContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    opened(intent.getIntExtra("androidNotificationId", -1));
                }
            }, new IntentFilter(ACTION_OPEN), Context.RECEIVER_NOT_EXPORTED);
        }
        context = appContext;
        Log.d(TAG, "player " + playerId);
        for (IdsAvailableHandler handler : waiting) answerIds(handler);
        waiting.clear();
    }

    private static String nameUuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static void idsAvailable(IdsAvailableHandler handler) {
        if (playerId == null) {
            waiting.add(handler);
        } else {
            answerIds(handler);
        }
    }

    private static void answerIds(final IdsAvailableHandler handler) {
        final String userId = playerId;
        final String registrationId = pushToken;
        post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(userId, registrationId);
            }
        });
    }

    public static void sendTags(JSONObject keyValues, ChangeTagsUpdateHandler handler) {
        if (playerId != null) {
            try {
                for (Iterator<String> keys = keyValues.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    tags.put(key, keyValues.getString(key));
                }
            } catch (JSONException e) {
                answerTagsFailure(handler, e.getMessage());
                return;
            }
        }
        answerTags(handler);
    }

    public static void deleteTag(String key, ChangeTagsUpdateHandler handler) {
        if (playerId != null) tags.remove(key);
        answerTags(handler);
    }

    private static void answerTags(final ChangeTagsUpdateHandler handler) {
        if (playerId == null) {
            answerTagsFailure(handler, "OneSignal is not initialized: no player to tag");
            return;
        }
        final JSONObject now = copy(tags);
        post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) handler.onSuccess(now);
            }
        });
    }

    private static void answerTagsFailure(final ChangeTagsUpdateHandler handler, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) handler.onFailure(new SendTagsError(message));
            }
        });
    }

    public static void getTags(final GetTagsHandler handler) {
        final JSONObject now = tags.length() == 0 ? null : copy(tags);
        post(new Runnable() {
            @Override
            public void run() {
                handler.tagsAvailable(now);
            }
        });
    }

    private static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only stored and logged here; the SDK also sends the address to OneSignal to link it to the
     * player.
     */
    public static void setEmail(String address) {
        email = address;
        Log.d(TAG, "email " + email);
    }

    /**
     * Only a local flag read by postNotification; the SDK reports the change to OneSignal's
     * server.
     */
    public static void setSubscription(boolean enable) {
        subscribed = enable;
        Log.d(TAG, "subscription " + enable);
    }

    /**
     * Sends a notification as the push server would: the body needs "contents" and
     * "include_player_ids", and the recipients are the included players that are subscribed.
     */
    public static void postNotification(String json, final PostNotificationResponseHandler handler) {
        final JSONObject answer;
        OSNotification delivered = null;
        try {
            JSONObject body = new JSONObject(json);
            JSONObject contents = body.optJSONObject("contents");
            JSONArray players = body.optJSONArray("include_player_ids");
            if (contents == null) {
                answer = errors("Notification contents must be given");
            } else if (players == null) {
                answer = errors("include_player_ids must be given");
            } else {
                int recipients = 0;
                for (int i = 0; i < players.length(); i++) {
                    // Only this device's own player id counts as a recipient, so ids of other
                    // players are never delivered to, unlike OneSignal's server.
                    if (players.getString(i).equals(playerId) && subscribed) recipients++;
                }
                if (recipients == 0) {
                    answer = errors("All included players are not subscribed");
                } else {
                    String id = UUID.randomUUID().toString();
                    answer = new JSONObject().put("id", id).put("recipients", recipients);
                    delivered = new OSNotification(shown.size() + 1, id, text(body.optJSONObject("headings")),
                            text(contents), body.optJSONObject("data"));
                }
            }
        } catch (JSONException e) {
            answerPost(handler, false, errors("The body is not JSON: " + e.getMessage()));
            return;
        }
        // Delivery happens at once on this device through receive, with no push message from a
        // server.
        if (delivered != null) receive(delivered);
        answerPost(handler, delivered != null, answer);
    }

    private static String text(JSONObject languages) {
        if (languages == null || languages.length() == 0) return null;
        return languages.has("en") ? languages.optString("en") : languages.optString(languages.keys().next());
    }

    private static JSONObject errors(String error) {
        try {
            return new JSONObject().put("errors", new JSONArray().put(error));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answerPost(final PostNotificationResponseHandler handler, final boolean success, final JSONObject answer) {
        post(new Runnable() {
            @Override
            public void run() {
                if (handler == null) return;
                if (success) {
                    handler.onSuccess(answer);
                } else {
                    handler.onFailure(answer);
                }
            }
        });
    }

    /** The notification reaches this device: the app is told, and it is shown in the tray. */
    private static void receive(final OSNotification notification) {
        shown.add(notification);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(ACTION_OPEN).setPackage(context.getPackageName())
                .putExtra("androidNotificationId", notification.androidNotificationId);
        PendingIntent tap = PendingIntent.getBroadcast(context, notification.androidNotificationId, open,
                PendingIntent.FLAG_IMMUTABLE);
        manager.notify(notification.androidNotificationId, new Notification.Builder(context, TAG)
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(notification.title)
                .setContentText(notification.body).setContentIntent(tap).setAutoCancel(true).build());
        post(new Runnable() {
            @Override
            public void run() {
                if (receivedHandler != null) receivedHandler.notificationReceived(notification);
            }
        });
    }

    private static void opened(int androidNotificationId) {
        if (androidNotificationId < 1 || androidNotificationId > shown.size() || openedHandler == null) return;
        openedHandler.notificationOpened(new OSNotificationOpenResult(shown.get(androidNotificationId - 1)));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
