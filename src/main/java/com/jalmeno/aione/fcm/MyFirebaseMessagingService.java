/*
 * Receives Firebase Cloud Messaging events. When the service is created it subscribes the app to
 * three topics and creates the default notification channel. It stores each new device token and
 * registers it with the backend, and turns each incoming data message into a system notification
 * through NotificationBuilder. Message fields are read from the data map. When the nested "data"
 * JSON carries an image, Picasso downloads it on the main thread and the notification is posted
 * only once the bitmap arrives, with Picasso Targets kept alive in a static set between the
 * request and its callback.
 */
package com.jalmeno.aione.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final String TAG = getClass().getSimpleName();
    /**
     * Default shared preferences, set in onCreate; onNewToken and sendRegistrationToServer read
     * and write through it, so those callbacks rely on onCreate having run first.
     */
    private SharedPreferences sharedPreferences;
    /** Picasso holds a Target only weakly: each picture's Target stays here until it is called. */
    private static final Set<Target> loadingTargets = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Topic subscriptions and channel creation repeat on every service creation; subscribing
        // to an already subscribed topic or creating a channel with an existing id does not create
        // duplicates.
        FirebaseMessaging.getInstance().subscribeToTopic("silent_update");
        FirebaseMessaging.getInstance().subscribeToTopic("news_consumers");
        FirebaseMessaging.getInstance().subscribeToTopic("news");
        createNotificationChannel("channel-01");
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d(TAG, "onNewToken: received");
        // The token is saved before the upload so it is kept even when sendRegistrationToServer
        // returns early for lack of an access token.
        sharedPreferences.edit().putString("FCM_TOKEN", s).apply();
        sendRegistrationToServer(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // A new builder per message; NotificationBuilder posts under one fixed id, so each message
        // replaces the previous notification rather than adding another.
        NotificationBuilder builder = new NotificationBuilder(this);

        final Bundle parameters = new Bundle();
        String message_ = "placeholder message";
        String title_ = "placeholder title";
        String channel_id_ = "channel-01";
        String image_ = "";

        try {
            Log.d(TAG, "onMessageReceived: From: " + message.getFrom());
            Log.d(TAG, "onMessageReceived: Message data: " + message.getData());
            Log.d(TAG, "onMessageReceived: Message Notification: " + message.getNotification());
            // The raw data map is saved as text under "fcm_message", overwriting the previous
            // message.
            sharedPreferences.edit().putString("fcm_message", message.getData().toString()).apply();

            Map<String, String> data = message.getData();

            title_ = data.get("title");
            message_ = data.get("body");
            channel_id_ = data.get("android_channel_id");

            Log.d(TAG, "onMessageReceived: data: " + message.getData());

            // Example: a "data" value holding the JSON string {"image":"..."} yields a non-empty
            // image_; if the value is not JSON or has no "image" key, the inner catch leaves
            // image_ empty and a text-only notification follows.
            if (data.containsKey("data")) {
                String dataMap = data.get("data");
                Log.d(TAG, "onMessageReceived: dataMap: " + dataMap);

                try {
                    JSONObject map = new JSONObject(dataMap);
                    image_ = map.getString("image");
                    Log.d(TAG, "onMessageReceived: image: " + image_);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Locals are copied into finals so the anonymous Runnable and Target below can capture
        // them.
        final String image = image_;

        final String finalTitle = title_;
        final String finalMessage = message_;
        final String finalChannelId = channel_id_;

        // The "type" extra travels in the content intent to HomeActivity when the notification is
        // tapped.
        parameters.putString("type", "notification");

        if (image.isEmpty()) {
            builder.update(
                    finalTitle,
                    finalMessage,
                    null, 0, parameters, finalChannelId);
        } else {
            // download the bitmap.
            Log.d(TAG, "onMessageReceived: channel id: " + finalChannelId + " image: " + image);
            // onMessageReceived runs off the main thread, while Picasso's into(Target) must be
            // called on the main thread, so the load is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(image)
                            .into(
                                    new Target() {
                                        {
                                            // Registering in the initializer holds a strong
                                            // reference before Picasso starts the load; both
                                            // terminal callbacks remove it again, releasing the
                                            // Target.
                                            loadingTargets.add(this);
                                        }

                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            loadingTargets.remove(this);
                                            Log.d(TAG, "onBitmapLoaded: downloaed image");
                                            // For messages with an image the notification is
                                            // posted only here, with the downloaded bitmap as its
                                            // big picture.
                                            builder.update(
                                                    finalTitle, finalMessage,
                                                    bitmap,
                                                    0, parameters, finalChannelId);
                                        }

                                        @Override
                                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                            // On failure nothing is posted, so a message whose
                                            // image cannot be loaded shows no notification at all.
                                            loadingTargets.remove(this);
                                            Log.d(TAG, "onBitmapFailed: bitmap failed");
                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                                            Log.d(TAG, "onPrepareLoad: placeholder");
                                        }
                                    }
                            );
                }
            });
        }
    }

    /**
     * Registers the token only when an access token is stored, otherwise returns silently. The
     * body carries a "device" object with the token, "production" set to "0" and "device" set to
     * "android", sent with a Bearer header; the reply and any error are only logged, with no
     * retry.
     */
    private void sendRegistrationToServer(String token) {
        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");
        if (accessToken.isEmpty()) {
            return;
        }
        HashMap<String, String> deviceMap = new HashMap<>();
        deviceMap.put("token", token);
        deviceMap.put("production", "0");
        deviceMap.put("device", "android");
        final HashMap<String, Object> map = new HashMap<>();
        map.put("device", deviceMap);

        AndroidNetworking.post("https://api.shop.example/api/v1/c/device/register")
                .addHeaders("Authorization", String.format("Bearer %s", accessToken))
                .addJSONObjectBody(new JSONObject(map))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "> onSuccess" + response);
                    }


                    @Override
                    public void onError(ANError error) {
                        Log.d(TAG, "onError: " + error.getErrorDetail());
                        Log.d(TAG, "onError: " + error.getErrorBody());
                        Log.d(TAG, "onError: " + error.getErrorCode());
                        error.printStackTrace();
                    }
                });
    }

    /**
     * Creates the channel under the given id with a fixed name, description and default
     * importance; a null NotificationManager is skipped.
     */
    private void createNotificationChannel(String channelId) {
        // Notification channels only exist on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Default channel";
            String description = "Default channel description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

    }
}
