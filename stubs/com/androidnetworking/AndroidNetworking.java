/*
 * A stand-in for Fast Android Networking's AndroidNetworking, written for this project from the app's calls.
 * It replaces com.amitshekhar.android:android-networking, which no registry here serves.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

/**
 * Entry point: keeps the OkHttp client and starts GET and POST request builders.
 */
public class AndroidNetworking {

    private static OkHttpClient client;

    public static void initialize(Context context) {
        client = new OkHttpClient();
    }

    /** Uses the given client for every request (tests pass one that reaches the local stand-in server). */
    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    /** The client requests run on; a default one when nothing was initialized. Used by ANRequest. */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
