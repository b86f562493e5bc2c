/*
 * Creates notification channels and posts alarm notifications gated by user preferences. On API 26
 * and up, sound and vibration belong to the channel, so four channels cover the on/off
 * combinations and showNotification picks one by building its id from the preferences. Below 26,
 * the same preferences are applied to the notification itself. On newer systems,
 * createNotificationChannels has to run before the first notification is posted.
 */
package com.fw.gps.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.fw.bw2.R;

public class NotificationHelper {
    /**
     * The sound and vibration ids must stay equal to CHANNEL_DEFAULT plus "_Sound" and/or
     * "_Vibration", in that order. showNotification builds ids by appending those suffixes rather
     * than by reading these fields.
     */
    public static String CHANNEL_DEFAULT = "Notification";
    public static String CHANNEL_SOUND = "Notification_Sound";
    public static String CHANNEL_VIBRATION = "Notification_Vibration";
    public static String CHANNEL_SOUND_VIBRATION = "Notification_Sound_Vibration";

    public static void createNotificationChannels(Context context) {
        // Channels exist only from API 26; on older systems this method does nothing. Creating a
        // channel whose id already exists does not change its sound or vibration, so edits here do
        // not reach installed channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Points at a raw resource of this package by numeric id. The same text is used for
            // both sound channels and in showNotification.
            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/2131427328");

            {
                // Silent channel: no lights, badge, vibration or sound.
                NotificationChannel channel = new NotificationChannel(CHANNEL_DEFAULT, CHANNEL_DEFAULT, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(false);
                channel.setShowBadge(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            {
                NotificationChannel channel = new NotificationChannel(CHANNEL_SOUND, CHANNEL_SOUND, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(false);
                channel.setShowBadge(false);
                channel.enableVibration(false);
                channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            {
                NotificationChannel channel = new NotificationChannel(CHANNEL_VIBRATION, CHANNEL_VIBRATION, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(false);
                channel.setShowBadge(false);
                channel.enableVibration(true);
                channel.setSound(null, null);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            {
                NotificationChannel channel = new NotificationChannel(CHANNEL_SOUND_VIBRATION, CHANNEL_SOUND_VIBRATION, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(false);
                channel.setShowBadge(false);
                channel.enableVibration(true);
                channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
    }

    public static void showNotification(Context context, int id, PendingIntent pendingIntent, String title, String content) {
        try {
            // Nothing is posted unless the alarm-alert preference is on. Any exception raised
            // while building or posting is caught and printed.
            if (PrefsStore.getInstance(context).isAlarmAlert()) {
                Notification.Builder nb = new Notification.Builder(context);
                nb.setSmallIcon(R.drawable.icon);
                nb.setWhen(System.currentTimeMillis());
                nb.setAutoCancel(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Appending the suffixes in order yields the four channel ids: neither
                    // preference keeps "Notification", sound alone adds "_Sound", vibration alone
                    // adds "_Vibration", and both give "Notification_Sound_Vibration".
                    String channelId = CHANNEL_DEFAULT;
                    if (PrefsStore.getInstance(context).isAlertSound()) {
                        channelId += "_Sound";
                        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/2131427328");
                        nb.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                    }
                    if (PrefsStore.getInstance(context).isAlertVibration()) {
                        channelId += "_Vibration";
                    }
                    nb.setChannelId(channelId);
                }
                nb.setContentIntent(pendingIntent);
                nb.setContentTitle(title);
                nb.setContentText(content);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The same PendingIntent serves as both the content intent and the full-screen
                    // intent; false means the full-screen intent is not marked high priority.
                    nb.setFullScreenIntent(pendingIntent, false);
                }
                // Builds the notification object; the fields set below change it afterwards,
                // before it is posted.
                Notification notify = nb.getNotification();

                // Before API 26 there are no channels, so vibration is added to the defaults bits
                // and the sound URI is set directly on the notification.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (PrefsStore.getInstance(context).isAlertVibration()) {
                        notify.defaults |= Notification.DEFAULT_VIBRATE;// 默认震动设置
                    }
                    if (PrefsStore.getInstance(context).isAlertSound()) {
                        notify.sound = Uri.parse("android.resource://" + context.getPackageName() + "/2131427328");
                    }
                }

                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    // Posting with an id that is already showing replaces that notification.
                    nm.notify(id, notify);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
