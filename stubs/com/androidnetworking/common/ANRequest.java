/*
 * A stand-in for Fast Android Networking's ANRequest and its GET/POST builders, written for this
 * project from the app's calls. It replaces com.amitshekhar.android:android-networking, which no
 * registry here serves. Requests go out through OkHttp 3 (AndroidNetworking.getClient()).
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One request. getAsJSONObject runs it on a background thread and posts the result to the main
 * Looper: onResponse for a 2xx JSON object body; otherwise onError with an ANError whose detail is
 * "connectionError" (no response, code 0), "responseFromServerError" (non-2xx, code = status) or
 * "parseError" (2xx body that is not a JSON object, code = status). A cancelled request delivers
 * nothing. isRunning is true from getAsJSONObject until the result is delivered or cancel is called.
 */
public class ANRequest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ANRequest");
        thread.setDaemon(true);
        return thread;
    });

    private final Builder<?> builder;
    private volatile Call call;
    private volatile boolean cancelled;
    private boolean running;

    ANRequest(Builder<?> builder) {
        this.builder = builder;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        running = true;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            final Object result = load();
            mainHandler.post(() -> {
                if (cancelled) {
                    return;
                }
                running = false;
                if (result instanceof ANError) {
                    listener.onError((ANError) result);
                } else {
                    listener.onResponse((JSONObject) result);
                }
            });
        });
    }

    public boolean isRunning() {
        return running;
    }

    /** Drops the request: the call is cancelled and no callback is delivered. */
    public void cancel(boolean forceCancel) {
        cancelled = true;
        running = false;
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }

    /** Runs the call; returns the JSONObject or the ANError to deliver. */
    private Object load() {
        try {
            call = AndroidNetworking.getClient().newCall(toRequest());
            try (Response response = call.execute()) {
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    return new ANError("responseFromServerError", response.code(), body, null);
                }
                try {
                    return new JSONObject(body);
                } catch (JSONException e) {
                    return new ANError("parseError", response.code(), body, e);
                }
            }
        } catch (IOException | RuntimeException e) {
            return new ANError("connectionError", 0, null, e);
        }
    }

    private Request toRequest() {
        String url = builder.url;
        for (Map.Entry<String, String> entry : builder.pathParameters.entrySet()) {
            url = url.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> entry : builder.queryParameters.entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        Request.Builder request = new Request.Builder().url(urlBuilder.build());
        for (Map.Entry<String, String> entry : builder.headers.entrySet()) {
            request.header(entry.getKey(), entry.getValue());
        }
        if (builder.post) {
            // A POST without addJSONObjectBody sends an empty JSON object.
            request.post(RequestBody.create(JSON, builder.body == null ? "{}" : builder.body));
        }
        return request.build();
    }

    @SuppressWarnings("unchecked")
    static abstract class Builder<T extends Builder<T>> {
        final String url;
        final boolean post;
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> pathParameters = new LinkedHashMap<>();
        final Map<String, String> queryParameters = new LinkedHashMap<>();
        String body;

        Builder(String url, boolean post) {
            this.url = url;
            this.post = post;
        }

        public T addHeaders(String key, String value) {
            headers.put(key, value);
            return (T) this;
        }

        /** Replaces "{key}" in the URL with the value. */
        public T addPathParameter(String key, String value) {
            pathParameters.put(key, value);
            return (T) this;
        }

        public T addQueryParameter(String key, String value) {
            queryParameters.put(key, value);
            return (T) this;
        }

        public T setPriority(Priority priority) {
            return (T) this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }

    public static class GetRequestBuilder extends Builder<GetRequestBuilder> {
        public GetRequestBuilder(String url) {
            super(url, false);
        }
    }

    public static class PostRequestBuilder extends Builder<PostRequestBuilder> {
        public PostRequestBuilder(String url) {
            super(url, true);
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject jsonObject) {
            body = jsonObject.toString();
            return this;
        }
    }
}
