// Stand-in for Urban Airship (com.urbanairship.push): the push settings (enabled flags, alias,
// channel id, notification factory) and, since there is no push server, the hooks a host or test
// uses to deliver a push (deliverPush) and to tap its notification (openNotification). The app
// hears of them by broadcasts: sent explicitly to the BaseIntentReceiver subclass that its
// manifest declares (no intent filter needed), or, when it declares none, to any receiver of the
// app's package registered for the ACTION_* actions.
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.urbanairship.push.notifications.NotificationFactory;

import java.util.HashMap;
import java.util.Map;

public class PushManager {
    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    /** String; missing when the channel registration failed. */
    public static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.EXTRA_CHANNEL_ID";
    /** Bundle: the PushMessage's push bundle. */
    public static final String EXTRA_PUSH_MESSAGE = "com.urbanairship.push.EXTRA_PUSH_MESSAGE";
    /** int; missing on RECEIVED when no notification was posted (a background push). */
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    /** String; on OPENED when an action button, not the notification, was tapped. */
    public static final String EXTRA_NOTIFICATION_BUTTON_ID = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_ID";
    /** boolean; with EXTRA_NOTIFICATION_BUTTON_ID, whether the button brings the app forward. */
    public static final String EXTRA_NOTIFICATION_BUTTON_FOREGROUND = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_FOREGROUND";

    private final Context context;
    private final String channelId;
    private boolean pushEnabled;
    private boolean userNotificationsEnabled;
    private String alias;
    private NotificationFactory notificationFactory;
    private final Map<Integer, PushMessage> postedMessages = new HashMap<>();

    /**
     * Made by UAirship.takeOff. The channel counts as registered at once: the app is sent a
     * CHANNEL_UPDATED broadcast with the channel id.
     */
    public PushManager(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        context.sendBroadcast(toApp(new Intent(ACTION_CHANNEL_UPDATED))
                .putExtra(EXTRA_CHANNEL_ID, channelId));
    }

    public String getChannelId() {
        return channelId;
    }

    public void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setNotificationFactory(NotificationFactory factory) {
        notificationFactory = factory;
    }

    public NotificationFactory getNotificationFactory() {
        return notificationFactory;
    }

    /**
     * Host hook: a push with these extras arrives (the alert text under PushMessage.EXTRA_ALERT).
     * It is dropped while push is disabled. With user notifications enabled and a factory set,
     * the factory's notification is posted and the app hears onPushReceived; otherwise it hears
     * onBackgroundPushReceived. Returns the notification id, or -1 when none was posted.
     */
    public int deliverPush(Bundle extras) {
        if (!pushEnabled) {
            return -1;
        }
        PushMessage message = new PushMessage(extras);
        Intent received = broadcastIntent(ACTION_PUSH_RECEIVED, message);
        int notificationId = -1;
        if (userNotificationsEnabled && notificationFactory != null) {
            int id = notificationFactory.getNextId(message);
            Notification notification = notificationFactory.createNotification(message, id);
            if (notification != null) {
                if (notification.contentIntent == null) {
                    // tapping the notification then reports OPENED, as openNotification does
                    Intent opened = broadcastIntent(ACTION_NOTIFICATION_OPENED, message)
                            .putExtra(EXTRA_NOTIFICATION_ID, id);
                    notification.contentIntent = PendingIntent.getBroadcast(context, id, opened,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
                notificationManager().notify(id, notification);
                postedMessages.put(id, message);
                received.putExtra(EXTRA_NOTIFICATION_ID, id);
                notificationId = id;
            }
        }
        context.sendBroadcast(received);
        return notificationId;
    }

    /**
     * Host hook: the user taps the posted notification with this id; it is dismissed and the app
     * hears onNotificationOpened.
     */
    public void openNotification(int notificationId) {
        PushMessage message = postedMessages.remove(notificationId);
        if (message == null) {
            throw new IllegalArgumentException("No posted notification " + notificationId);
        }
        notificationManager().cancel(notificationId);
        context.sendBroadcast(broadcastIntent(ACTION_NOTIFICATION_OPENED, message)
                .putExtra(EXTRA_NOTIFICATION_ID, notificationId));
    }

    private Intent broadcastIntent(String action, PushMessage message) {
        return toApp(new Intent(action)).putExtra(EXTRA_PUSH_MESSAGE, message.getPushBundle());
    }

    /** Addresses the intent to the app's declared BaseIntentReceiver, else to its package. */
    private Intent toApp(Intent intent) {
        String receiver = declaredReceiver();
        if (receiver != null) {
            return intent.setClassName(context.getPackageName(), receiver);
        }
        return intent.setPackage(context.getPackageName());
    }

    /** The class name of the first manifest receiver that extends BaseIntentReceiver, or null. */
    private String declaredReceiver() {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (info.receivers == null) {
            return null;
        }
        for (ActivityInfo receiver : info.receivers) {
            try {
                Class<?> type = Class.forName(receiver.name, false, context.getClassLoader());
                if (BaseIntentReceiver.class.isAssignableFrom(type)) {
                    return receiver.name;
                }
            } catch (ClassNotFoundException e) {
                // not loadable here: not ours
            }
        }
        return null;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
