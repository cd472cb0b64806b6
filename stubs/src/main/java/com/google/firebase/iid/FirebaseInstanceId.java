// Stand-in for Firebase Instance ID: one random token per process, made on first use.
package com.google.firebase.iid;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * The token is random, made locally and lost when the process ends, unlike Firebase's token, which
 * its servers issue.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String token;

    private FirebaseInstanceId(String token) {
        this.token = token;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            instance = new FirebaseInstanceId(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
