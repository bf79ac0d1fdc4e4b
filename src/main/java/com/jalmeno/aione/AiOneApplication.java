package com.jalmeno.aione;

import android.app.Application;
import android.content.Context;

import com.androidnetworking.AndroidNetworking;
import com.google.firebase.FirebaseApp;

/**
 * Keeps the application context for classes that have no other context at hand, and sets up the
 * networking library and Firebase once for the whole app.
 */
public class AiOneApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        AndroidNetworking.initialize(getApplicationContext());
        FirebaseApp.initializeApp(this);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
