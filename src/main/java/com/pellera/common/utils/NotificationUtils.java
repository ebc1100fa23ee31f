/*
 * Lazily holds one instance bound to the application context. Each send first makes sure the
 * "default" channel exists, then builds and posts a notification. The notification auto-dismisses
 * when tapped and opens the given intent. Posting again with an id that is already shown replaces
 * that notification instead of adding a second one.
 */
package com.pellera.common.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import com.pellera.lmt.R;

/**
 * Posts notifications on the "default" channel. The channel is created when missing, with the
 * same settings LmtService and MqttUtil use for it.
 */
public class NotificationUtils {
    private static final String CHANNEL_ID = "default";
    private static final String CHANNEL_NAME = "默认";
    private static volatile NotificationUtils instance;

    private final Context context;
    private final NotificationManager manager;

    private NotificationUtils(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (NotificationUtils.class) {
                if (instance == null) {
                    // The application context is stored, so an Activity passed in is not kept
                    // alive by the singleton.
                    instance = new NotificationUtils(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void sendNotification(int id, PendingIntent pendingIntent, String title, String content) {
        // Runs on every call, but the channel is only created the first time. Android keeps an
        // existing channel's importance and other settings, so changing these lines does not
        // affect a channel that is already there.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(chan);
        }
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // The id is the key: reusing it updates the shown notification, and a new id shows another
        // one.
        manager.notify(id, notification);
    }
}
