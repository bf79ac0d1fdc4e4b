/*
 * Builds and posts the app's notification. buildNotification assembles a NotificationCompat
 * notification whose tap opens HomeActivity in a fresh task with the caller's extras. update posts
 * it under a fixed id, so each call replaces whatever notification is currently shown, and clear
 * cancels that same id.
 */
package com.jalmeno.aione.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.jalmeno.aione.R;
import com.jalmeno.aione.activities.HomeActivity;

public class NotificationBuilder {
    private final String TAG = getClass().getSimpleName();

    /**
     * Shared by update and clear, so clear removes exactly the notification that update last
     * posted.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final String CHANNEL_ID = "channel-01";
    private static final String CHANNEL_NAME = "FCM Channel";

    private final Context mContext;
    private NotificationManager notificationManager;
    private SharedPreferences sharedPreferences;

    public NotificationBuilder(Context context) {
        mContext = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The channelId argument picks the channel; on API 26 and later a channel with that id must
     * already exist for the notification to appear.
     */
    public Notification buildNotification(
            String title, String text,
            Bitmap bigpicture, int progress, Bundle parameters, String channelId) {

        Intent mainActivityIntent = new Intent(mContext.getApplicationContext(), HomeActivity.class);
        mainActivityIntent.putExtras(parameters);
        mainActivityIntent.setAction("com.jalmeno.notificationservice.action.main");
        // NEW_TASK with CLEAR_TASK discards any existing task of the app and starts HomeActivity
        // as its new root.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extras are replaced by the latest call's parameters.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                mContext.getApplicationContext(),
                0,
                mainActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // setOnlyAlertOnce keeps a notification already showing under the same id from sounding
        // again when it is replaced; setAutoCancel removes it once tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                mContext.getApplicationContext(), channelId)
                .setSound(defaultSoundUri)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setTicker("FCM Notification")
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setColor(ContextCompat.getColor(mContext.getApplicationContext(), R.color.colorPrimary))
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_DEFAULT);

        // A null bitmap leaves the default style, so text-only messages get no expanded picture.
        if (bigpicture != null) {
            // Show the image in the expanded view only, not as the large icon.
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bigpicture)
                    .bigLargeIcon(null));
        }

        return builder.build();
    }

    public void update(String title, String text,
                       Bitmap bigPicture, int progress, Bundle parameters, String channelId) {
        Notification notification = buildNotification(title, text, bigPicture, progress, parameters, channelId);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public void clear(Context context) {
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nMgr != null) {
            nMgr.cancel(NOTIFICATION_ID);
        }
    }
}
