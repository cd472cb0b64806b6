// Stand-in for Firebase Authentication's FirebaseAuth: signing in with a Facebook credential
// makes the current user from the Facebook stand-in's signed-in user (its Graph "/me" entry),
// with the Firebase uid "fb:" + the Facebook id. The user lasts until signOut or the process ends.
package com.google.firebase.auth;

import android.net.Uri;

import com.facebook.FacebookSdk;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (!FacebookAuthProvider.PROVIDER_ID.equals(credential.provider)) {
            return new Task<>(new IllegalArgumentException("Unsupported provider: " + credential.provider));
        }
        if (credential.token == null || credential.token.isEmpty()) {
            return new Task<>(new IllegalArgumentException("The Facebook credential has no access token"));
        }
        // The token's value is never checked and the user comes from the data file alone, while
        // Firebase checks the credential with its servers before the task completes.
        JSONObject me = FacebookSdk.getGraphData("/me");
        String id = me == null ? null : text(me, "id");
        if (id == null) {
            return new Task<>(new IllegalStateException("No Facebook user is signed in"));
        }
        JSONObject picture = me.optJSONObject("picture");
        JSONObject data = picture == null ? null : picture.optJSONObject("data");
        String url = data == null ? null : text(data, "url");
        Uri photo = url == null ? null : Uri.parse(url);
        String name = text(me, "name");
        String email = text(me, "email");
        FirebaseUser user = new FirebaseUser(new FirebaseUser.Profile("fb:" + id, name, email, null, photo),
                new FirebaseUser.Profile(id, name, email, null, photo));
        synchronized (this) {
            currentUser = user;
        }
        return new Task<>(null);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private static String text(JSONObject object, String name) {
        return object.isNull(name) ? null : object.optString(name);
    }
}
