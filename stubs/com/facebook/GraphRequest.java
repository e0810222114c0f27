package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook Graph API (no Facebook service here). It answers from what it knows:
 * with a live token, /me/friends is the user's friends, of whom it knows none; without one, every
 * path is an OAuth error, which the response holds as its error, not its JSON object. The
 * response is posted on the main looper.
 */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public void executeAsync() {
        final GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onCompleted(response);
            }
        });
    }

    private GraphResponse answer() {
        try {
            if (accessToken == null || accessToken.isExpired()) {
                return error("An active access token must be used to query information about the current user.", "OAuthException", 2500);
            }
            if ("/me/friends".equals(graphPath)) {
                return new GraphResponse(new JSONObject().put("data", new JSONArray())
                        .put("summary", new JSONObject().put("total_count", 0)), null);
            }
            return error("Unknown path components: " + graphPath, "OAuthException", 2500);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static GraphResponse error(String message, String type, int code) throws JSONException {
        return new GraphResponse(null, new FacebookRequestError(new JSONObject().put("error",
                new JSONObject().put("message", message).put("type", type).put("code", code))));
    }
}
