// Stand-in for the Fast Android Networking library's request: a small HttpURLConnection client.
// The request runs on a thread of its own; the answer, or an ANError, is delivered on the main
// looper.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ANRequest {
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private final String url;
    /**
     * Form fields of a POST, in the order they were added; null for a GET.
     */
    private final Map<String, String> bodyParameters;
    private final Priority priority;
    private final String tag;

    private ANRequest(String url, Map<String, String> bodyParameters, Priority priority, String tag) {
        this.url = url;
        this.bodyParameters = bodyParameters;
        this.priority = priority;
        this.tag = tag;
    }

    public static class GetRequestBuilder {
        private final String url;
        private Priority priority;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, null, priority, null);
        }
    }

    public static class PostRequestBuilder {
        private final String url;
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();
        private Priority priority;
        private String tag;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public PostRequestBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * A key added twice keeps its first place and its last value.
         */
        public PostRequestBuilder addBodyParameter(String key, String value) {
            bodyParameters.put(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, new LinkedHashMap<>(bodyParameters), priority, tag);
        }
    }

    public void getAsString(final StringRequestListener listener) {
        execute(new Answer() {
            @Override
            public Runnable onBody(final String body) {
                return new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(body);
                    }
                };
            }

            @Override
            public void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        execute(new Answer() {
            @Override
            public Runnable onBody(String body) throws ANError {
                final JSONObject json;
                try {
                    json = new JSONObject(body);
                } catch (JSONException e) {
                    throw new ANError("parseError", e);
                }
                return new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(json);
                    }
                };
            }

            @Override
            public void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Turns a body into the listener's call on the worker thread, so parsing stays off the main
     * thread, and reports errors.
     */
    private interface Answer {
        Runnable onBody(String body) throws ANError;

        void onError(ANError error);
    }

    private void execute(final Answer answer) {
        // The tag only names this worker thread, and nothing here can cancel a request, while the
        // library lets requests that share a tag be cancelled together.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable delivery;
                try {
                    delivery = answer.onBody(send());
                } catch (final ANError e) {
                    delivery = new Runnable() {
                        @Override
                        public void run() {
                            answer.onError(e);
                        }
                    };
                }
                new Handler(Looper.getMainLooper()).post(delivery);
            }
        }, tag == null ? "ANRequest" : "ANRequest " + tag);
        thread.setDaemon(true);
        // Priority only sets this thread's Java priority, MAX_PRIORITY for HIGH and NORM_PRIORITY
        // otherwise, while the library runs requests on a shared pool of executor threads and uses
        // priority to order the waiting ones.
        thread.setPriority(priority == Priority.HIGH ? Thread.MAX_PRIORITY : Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * Sends the request and returns the body of a successful answer.
     */
    private String send() throws ANError {
        HttpURLConnection connection = null;
        int status;
        String reason;
        String body;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (bodyParameters != null) {
                byte[] form = formEncode(bodyParameters).getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(form.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form);
                }
            }
            status = connection.getResponseCode();
            reason = connection.getResponseMessage();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            body = in == null ? "" : read(in);
        } catch (IOException e) {
            throw new ANError("connectionError", e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        if (status >= 400)
            throw new ANError("HTTP " + status + (reason == null ? "" : " " + reason), null);
        return body;
    }

    private static String formEncode(Map<String, String> parameters) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (form.length() > 0)
                form.append('&');
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
            if (entry.getValue() != null)
                form.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return form.toString();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
