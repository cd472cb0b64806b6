// Stand-in for the Facebook SDK's GraphRequest: a GET is answered with the graph data file's entry
// for its path (plus "?after=<cursor>" when an "after" parameter is set), a POST or DELETE with
// {"success":true}, and the answer is delivered on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private HttpMethod httpMethod;
    private Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath) {
        this(accessToken, graphPath, null, null, null);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        // The answer is worked out at once on the calling thread, including the first read of the
        // data file, while the SDK's executeAsync makes its network call on a background thread.
        GraphResponse response = respond();
        Callback callback = this.callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse respond() {
        if (accessToken == null) {
            return new GraphResponse(null, new FacebookRequestError("An access token is required for " + graphPath));
        }
        if (httpMethod == HttpMethod.POST || httpMethod == HttpMethod.DELETE) {
            return new GraphResponse(new JSONObject(Collections.singletonMap("success", true)), null);
        }
        String after = parameters == null ? null : parameters.getString("after");
        String path = after == null ? graphPath : graphPath + "?after=" + after;
        JSONObject answer = FacebookSdk.getGraphData(path);
        if (answer == null) {
            return new GraphResponse(null, new FacebookRequestError("Unknown path " + path));
        }
        return new GraphResponse(answer, null);
    }
}
