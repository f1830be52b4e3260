// Stand-in for Urban Airship (com.urbanairship.push.notifications): turns a PushMessage into the
// Notification that PushManager posts. Apps subclass it and set it on the PushManager.
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;

import com.urbanairship.push.PushMessage;

public abstract class NotificationFactory {
    private final Context context;
    private int nextId = 1000;

    public NotificationFactory(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Returns null to post nothing for this message. */
    public abstract Notification createNotification(PushMessage message, int notificationId);

    public int getNextId(PushMessage message) {
        return nextId++;
    }
}
