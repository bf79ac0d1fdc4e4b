/*
 * Calls the messaging service's callbacks directly instead of going through Firebase delivery.
 * Each push is a RemoteMessage with a title, body and channel id, and optionally a data JSON that
 * can name an image. posted() advances the main looper's clock until the NotificationManager
 * shadow holds one notification. The tests then check that notification, the screen its tap leads
 * to and the image loaded from the test server. A separate test sends a new token and checks it is
 * stored in preferences and registered for the signed-in user.
 */
package com.jalmeno.aione.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.jalmeno.aione.ShopTestBase;
import com.jalmeno.aione.activities.HomeActivity;
import com.jalmeno.aione.activities.NotificationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

public class MyFirebaseMessagingServiceTest extends ShopTestBase {

    /**
     * Built and created when the test instance is made, and JUnit makes a new instance for each
     * test.
     */
    private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    private Notification posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Picasso hands a loaded picture over after a delay on its own looper: let the clock run
        waitUntil(() -> {
            // Each poll moves the paused main looper's clock 50 ms forward, so delayed callbacks
            // can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The count must be exactly one, so a second posted notification keeps the wait from
            // ending.
            return shadowOf(manager).getAllNotifications().size() == 1;
        });
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static RemoteMessage message(String data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("x@gcm.googleapis.com")
                .addData("title", "Sale").addData("body", "Half price today").addData("android_channel_id", "channel-01");
        // With null there is no data key, so the notification has no picture.
        return data == null ? builder.build() : builder.addData("data", data).build();
    }

    @Test
    public void pushPostsNotificationThatOpensNotifications() {
        service.onMessageReceived(message(null));

        Notification notification = posted();
        assertEquals("channel-01", notification.getChannelId());
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT));
        // The content intent's saved Intent carries type "notification"; starting HomeActivity
        // with it must lead on to NotificationActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("notification", tap.getStringExtra("type"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        next(home, NotificationActivity.class);
    }

    @Test
    public void pushWithImageLoadsThePictureFirst() {
        // The image URL points at the local test server's port, so Picasso's load goes to that
        // server.
        service.onMessageReceived(message("{\"image\":\"http://127.0.0.1:" + server.port() + "/img/sale.png\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        System.gc(); // Picasso keeps the picture's Target only weakly

        assertNotNull(posted().extras.get(NotificationCompat.EXTRA_PICTURE));
    }

    @Test
    public void newTokenIsSavedAndRegistered() {
        signIn("ann@example.com");
        service.onNewToken("token-1");

        // The empty default means the check fails if nothing was stored under FCM_TOKEN.
        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(service).getString("FCM_TOKEN", ""));
        // The set must hold only token-1, so no other device is registered for that user.
        waitUntil(() -> server.devices("ann@example.com").equals(Collections.singleton("token-1")));
    }
}
