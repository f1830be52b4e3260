// Stand-in for Urban Airship (com.urbanairship.push): the receiver an app extends (and declares
// in its manifest; PushManager addresses it by class, so no intent filter is needed) to hear
// about channel registration and pushes. onReceive turns the stand-in's broadcasts
// (PushManager.ACTION_*) into the protected callbacks.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class BaseIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (PushManager.ACTION_CHANNEL_UPDATED.equals(action)) {
            String channelId = intent.getStringExtra(PushManager.EXTRA_CHANNEL_ID);
            if (channelId != null) {
                onChannelRegistrationSucceeded(context, channelId);
            } else {
                onChannelRegistrationFailed(context);
            }
        } else if (PushManager.ACTION_PUSH_RECEIVED.equals(action)) {
            PushMessage message = messageOf(intent);
            if (intent.hasExtra(PushManager.EXTRA_NOTIFICATION_ID)) {
                onPushReceived(context, message,
                        intent.getIntExtra(PushManager.EXTRA_NOTIFICATION_ID, -1));
            } else {
                onBackgroundPushReceived(context, message);
            }
        } else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
            PushMessage message = messageOf(intent);
            int notificationId = intent.getIntExtra(PushManager.EXTRA_NOTIFICATION_ID, -1);
            String buttonId = intent.getStringExtra(PushManager.EXTRA_NOTIFICATION_BUTTON_ID);
            boolean launchApp;
            if (buttonId == null) {
                launchApp = !onNotificationOpened(context, message, notificationId);
            } else {
                boolean isForeground = intent.getBooleanExtra(
                        PushManager.EXTRA_NOTIFICATION_BUTTON_FOREGROUND, true);
                launchApp = !onNotificationActionOpened(context, message, notificationId,
                        buttonId, isForeground) && isForeground;
            }
            if (launchApp) {
                launchApp(context);
            }
        }
    }

    protected abstract void onChannelRegistrationSucceeded(Context context, String channelId);

    protected abstract void onChannelRegistrationFailed(Context context);

    protected abstract void onPushReceived(Context context, PushMessage message, int notificationId);

    protected abstract void onBackgroundPushReceived(Context context, PushMessage message);

    /** Returns true when the app handled the tap; otherwise the app's launcher activity starts. */
    protected abstract boolean onNotificationOpened(Context context, PushMessage message,
                                                    int notificationId);

    /** Returns true when the app handled the tap; otherwise a foreground button starts the app. */
    protected abstract boolean onNotificationActionOpened(Context context, PushMessage message,
                                                          int notificationId, String buttonId,
                                                          boolean isForeground);

    private static PushMessage messageOf(Intent intent) {
        Bundle bundle = intent.getBundleExtra(PushManager.EXTRA_PUSH_MESSAGE);
        return new PushMessage(bundle != null ? bundle : new Bundle());
    }

    private static void launchApp(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(launch);
        }
    }
}
