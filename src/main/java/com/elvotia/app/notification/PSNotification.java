/*
 * Posts a quiet "sync complete" notification on its own channel. The shared instance must get init
 * with a context before notifySyncSuccess does anything. init stores the context, gets the
 * notification manager and, on Android 8.0 and later, registers the channel. notifySyncSuccess
 * builds on that channel, picks the icon and title by platform level, and posts under one fixed
 * id, so a later success replaces the earlier one instead of stacking.
 */
package com.elvotia.app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.mydocsscanner.document.scanner.R;

public class PSNotification {

    private static final String SYNC_TO_CLOUD_CHANNEL_ID = "SYNC_TO_CLOUD";
    private static final int SYNC_SUCCESS_ID = 1;

    private Context context;
    private NotificationManagerCompat notificationManager;

    /**
     * volatile so the double-checked locking in sharedInstance hands other threads a fully built
     * object.
     */
    private volatile static PSNotification sharedInstance;

    public static PSNotification sharedInstance() {
        if(sharedInstance == null) {
            synchronized (PSNotification.class) {
                if(sharedInstance == null) {
                    sharedInstance = new PSNotification();
                }
            }
        }
        return sharedInstance;
    }

    /**
     * Calling init again swaps in the new context and manager; the channel is not created twice
     * because initChannel checks for it first.
     */
    public void init(Context context) {
        this.context = context;
        this.notificationManager = NotificationManagerCompat.from(this.context);
        initChannel();
    }

    /**
     * Channels exist only from API 26, and creation is skipped when a channel with this id is
     * already registered.
     */
    private void initChannel() {
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notificationManager.getNotificationChannel(SYNC_TO_CLOUD_CHANNEL_ID) == null) {
            String channelName = this.context.getString(R.string.menu_sync_drive);
            String channelDesc = this.context.getString(R.string.label_autosync_title);

            NotificationChannel channel = new NotificationChannel(SYNC_TO_CLOUD_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(channelDesc);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns null until init has set the context, and callers treat that as "post nothing". Low
     * priority and a one-entry zero vibration pattern keep the notice quiet on releases where
     * channel importance does not apply.
     */
    private NotificationCompat.Builder createBuilderSync() {
        if (context == null) {
            return null;
        }

        return new NotificationCompat.Builder(this.context, SYNC_TO_CLOUD_CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVibrate(new long[]{0L});
    }

    public void notifySyncSuccess() {
        NotificationCompat.Builder builder = createBuilderSync();
        if (builder == null) {
            return;
        }

        String syncMsg = context.getString(R.string.label_sync_complete);

        // Lollipop and later get the sync icon with the sync menu title; older releases get a
        // different icon and the app name as title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.baseline_sync_24)
                    .setContentTitle(context.getString(R.string.menu_sync_drive))
                    .setContentText(syncMsg);
        } else {
            builder.setSmallIcon(R.drawable.ic_sync_24)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(syncMsg);
        }

        // Auto-cancel removes the notification once it is tapped.
        builder.setAutoCancel(true)
                .setOngoing(false);

        // Android 12 and later refuse a PendingIntent that says neither immutable nor mutable.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The tap target wraps an empty Intent with request code 0.
        builder.setContentIntent(contentIntent);
        notificationManager.notify(SYNC_SUCCESS_ID, builder.build());
    }
}
