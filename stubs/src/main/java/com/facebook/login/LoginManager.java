// Stand-in for the Facebook SDK's LoginManager: logging in signs in the graph data file's "/me"
// user with a new token and tells the registered callback on the main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.UUID;

import org.json.JSONObject;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookCallback<LoginResult> callback = this.callback;
        // The activity and permissions are ignored and no login screen is shown, while the SDK
        // starts a login activity whose result reaches the callback through CallbackManager.
        JSONObject me = FacebookSdk.getGraphData("/me");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (me == null || !me.has("id")) {
                if (callback != null) {
                    callback.onError(new FacebookException("No /me user in the graph data"));
                }
                return;
            }
            AccessToken token = new AccessToken(UUID.randomUUID().toString());
            AccessToken.setCurrentAccessToken(token);
            if (callback != null) {
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
