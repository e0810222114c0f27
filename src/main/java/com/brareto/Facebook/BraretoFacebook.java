/*
 * Connects a cocos2d-x game's native code to the Facebook Android SDK for login, logout, token and
 * permission queries, and a friends Graph request. Static entry points called from native code
 * move onto the UI thread and forward to the single instance that the constructor stores. The
 * getters instead read the SDK's current access token directly on the calling thread. init must
 * run first, because it creates the login manager that login and logout need and the callback
 * manager that onActivityResult feeds. Login outcomes and Graph responses are reposted to the GL
 * thread and delivered through the native FBOnLogin and FBOnAPI methods.
 */
package com.brareto.Facebook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.brareto.BraretoPlugin;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;

public class BraretoFacebook extends BraretoPlugin {

    public BraretoFacebook() {
        // The most recently constructed object replaces the static instance, and the static entry
        // points silently do nothing until one exists.
        instance = this;
    }

    static String TAG = "BraretoFacebook";
    @SuppressLint("StaticFieldLeak")
    private static BraretoFacebook instance = null;


    /**
     * Created in init; it only receives login results when onActivityResult forwards them, and it
     * stays null until init has run.
     */
    private CallbackManager callbackManager = null;
    /**
     * Also acts as the "initialized" flag: init runs its setup only while this is null, and login
     * and logout skip their work while it is null.
     */
    private LoginManager loginManager = null;


    // Callback invoked from cocos2dx
    public static void FBInit(){
        // With no current activity the request is dropped without any callback to native code.
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if(activity != null){
            // The work is queued, so this returns to native code before init has actually run.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(instance != null ) {
                        instance.init();
                    }
                }
            });
        }
    }

    // Callback invoked from cocos2dx
    public static void FBLogin(final String jsonString){
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(instance != null ) {
                        try {
                            List<String> permissions = new ArrayList<>();
                            // Expects an array of permission names, e.g.
                            // ["public_profile","email"] becomes a two-element list; malformed
                            // JSON is only printed, so no login starts and FBOnLogin is never
                            // called.
                            JSONArray jsonArray = new JSONArray(jsonString);

                            for (int i = 0; i < jsonArray.length(); i++) {
                                String permission = jsonArray.getString(i);
                                permissions.add(permission);
                            }
                            // An empty array reaches login, which ignores it, again without any
                            // callback.
                            instance.login(permissions);
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    // Callback invoked from cocos2dx
    public static void FBLogout(){
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(instance != null ) {
                        instance.logout();
                    }
                }
            });
        }
    }

    // Callback invoked from cocos2dx
    public static String FBGetAccessToken(){
        // Only an unexpired token is returned; a missing token and an expired one both give "", so
        // native code cannot tell them apart.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null) {
            if(!accessToken.isExpired()) {
                return accessToken.getToken();
            }else {
                return "";
            }
        }else {
            return "";
        }
    }

    // Callback invoked from cocos2dx
    public static boolean FBIsLoggedIn(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Uses the same validity rule as FBGetAccessToken, so this is true exactly when that
        // returns a non-empty token.
        return accessToken != null && !accessToken.isExpired();
    }

    // Callback invoked from cocos2dx
    public static String FBGetUserID(){
        // Unlike the token getter, this returns the user ID even when the token has expired.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null){
            return accessToken.getUserId();
        }else {
            return "";
        }
    }

    // Callback invoked from cocos2dx
    public static String FBGetPermissionList(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // Copies the granted set into a list so it can be comma-joined, e.g.
        // "public_profile,email"; it gives "" when there is no token.
        List<String> permissions  = new ArrayList<>();
        if(accessToken != null) {
            permissions.addAll(accessToken.getPermissions());
        }

        return TextUtils.join(",", permissions);
    }

    // Callback invoked from cocos2dx
    public static String FBGetDeclinedPermissionList(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // Same shape as FBGetPermissionList, but for the permissions the user refused during
        // login.
        List<String> permissions  = new ArrayList<>();
        if(accessToken != null) {
            permissions.addAll(accessToken.getDeclinedPermissions());
        }

        return TextUtils.join(",", permissions);
    }

    // Callback invoked from cocos2dx
    public static void FBRequestGetFriends(){
        // Uses whatever token is current at call time, with no login check; the SDK invokes the
        // callback later, and the result is moved to the GL thread before reaching native code.
        GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/friends",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(final GraphResponse response) {
                        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                        if(activity != null){
                            activity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A failed request has no JSON object: native code gets the
                                    // Graph error body instead ("null" when there is none).
                                    String result = String.valueOf(response.getJSONObject() != null
                                            ? response.getJSONObject() : response.getError().getRequestResultBody());
                                    Log.d(TAG, result);
                                    // The Graph path doubles as the request key, so native code
                                    // can tell which API call this result answers.
                                    FBOnAPI("/me/friends", result);
                                }
                            });
                        }
                    }
                });
        // Returns immediately; the only result is the later FBOnAPI call.
        request.executeAsync();
    }


    private void logout(){
        // Before init there is no login manager, so logout does nothing.
        if(loginManager != null) {
            loginManager.logOut();
        }
    }

    private void  init() {
        // Repeated FBInit calls are no-ops once the manager exists.
        if(loginManager == null) {
            // The SDK is initialized with the activity before any manager is created.
            FacebookSdk.sdkInitialize(Cocos2dxActivity.getContext());
            callbackManager = CallbackManager.Factory.create();

            loginManager = LoginManager.getInstance();
            // Tries the installed Facebook app first and falls back to the web dialog.
            loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
            // These callbacks fire only after onActivityResult hands the login activity's result
            // to callbackManager.
            loginManager.registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            Log.d(TAG, "onSuccess..");
                            // Both lists are read from the new current token that the successful
                            // login produced.
                            Log.d(TAG, "permissions..."+FBGetPermissionList());
                            Log.d(TAG, "declined permissions..."+FBGetDeclinedPermissionList());
                            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                            if(activity != null){
                                activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Success always reports logged in with an empty error
                                        // string.
                                        FBOnLogin(true, "");
                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancel() {
                            Log.d(TAG, "onCancel..");
                            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                            if(activity != null){
                                activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A cancel reports whether a still-valid earlier session
                                        // exists, so loggedIn can be true together with the "user
                                        // cancelled" error.
                                        FBOnLogin(FBIsLoggedIn(), "user cancelled");
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(final FacebookException exception) {
                            Log.d(TAG, "onError..");
                            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                            if(activity != null){
                                activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // As with cancel, the loggedIn flag reflects any token
                                        // that is still valid.
                                        FBOnLogin(FBIsLoggedIn(), exception.getMessage());
                                    }
                                });
                            }
                        }
                    });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( callbackManager != null) {
            // Without this forwarding, the login callbacks registered in init would never run.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void login(final List<String> permissions){
        // A null or empty list, or a call made before init, starts no login and sends no callback.
        if (permissions != null && permissions.size() != 0 && loginManager != null) {
            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
            if(activity != null){
                for (String per : permissions){
                    Log.d(TAG, "per.."+per);
                }

                // Requests read permissions only; the outcome arrives through the callbacks
                // registered in init.
                loginManager.logInWithReadPermissions(activity, permissions);
            }
        }
    }


    /**
     * Implemented in native code and always called here on the GL thread.
     */
    public static native void FBOnLogin(boolean loggedIn, String error);
    public static native void FBOnAPI(String requestMethod, String result);
}
