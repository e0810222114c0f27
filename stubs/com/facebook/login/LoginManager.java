package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Facebook's sign-in service (not rebuilt). A login starts the login screen for
 * result with REQUEST_CODE; when it ends OK, every permission asked is granted to the stand-in's
 * one user, with a new token valid for TOKEN_DAYS days; when it ends cancelled, the login is
 * cancelled.
 */
public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String USER_ID = "100000000000001";
    private static final long TOKEN_DAYS = 60;
    private static LoginManager instance;

    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private List<String> asked = Collections.emptyList();

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void setLoginBehavior(LoginBehavior behavior) {
        loginBehavior = behavior;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Registry) callbackManager).register(REQUEST_CODE, new CallbackManager.Handler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                    return;
                }
                Date expires = new Date(System.currentTimeMillis() + TOKEN_DAYS * 24 * 60 * 60 * 1000);
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), USER_ID, asked,
                        Collections.<String>emptyList(), expires);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        asked = new ArrayList<>(permissions);
        Log.d("LoginManager", "login screen (" + loginBehavior + ") asks " + asked);
        activity.startActivityForResult(new Intent("com.facebook.login.LOGIN"), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
