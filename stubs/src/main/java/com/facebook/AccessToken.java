// Stand-in for the Facebook SDK's AccessToken: the token of the user signed in through
// LoginManager, tied to the app id of the graph data file.
package com.facebook;

public final class AccessToken {
    private static AccessToken current;
    private final String token;
    private final String applicationId;

    public AccessToken(String token) {
        this.token = token;
        this.applicationId = FacebookSdk.getApplicationId();
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
