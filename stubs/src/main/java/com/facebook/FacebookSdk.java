// Stand-in for the Facebook SDK's entry point: instead of reaching the Graph API, it serves the
// app id, the signed-in user and the Graph answers from the class-path resource facebook-graph.json.
package com.facebook;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookSdk {
    static final String DATA_FILE = "facebook-graph.json";
    private static String applicationId;
    private static JSONObject graph;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }

    /** The data file's answer for a Graph path such as "/me" (a copy), or null if it has none. */
    public static JSONObject getGraphData(String path) {
        JSONObject entry = load().optJSONObject(path);
        try {
            return entry == null ? null : new JSONObject(entry.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String getApplicationId() {
        load();
        return applicationId;
    }

    private static synchronized JSONObject load() {
        if (graph == null) {
            try (InputStream in = FacebookSdk.class.getClassLoader().getResourceAsStream(DATA_FILE)) {
                if (in == null) {
                    throw new IllegalStateException(DATA_FILE + " is not on the class path");
                }
                JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                applicationId = data.getString("appId");
                graph = data.getJSONObject("graph");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot read " + DATA_FILE, e);
            }
        }
        return graph;
    }
}
