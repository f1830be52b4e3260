/*
 * Builds the system notification for each incoming push in place of the push library's default
 * factory. The title comes from the "ContentTitle" extra, or else the app name. The collapsed line
 * is the plain alert. The expanded big text is the "TextViewAlert" extra rendered as HTML, or else
 * the alert. Ids come from a counter shared by all instances.
 */
package de.calrorix.customer.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;

import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.NotificationFactory;

import de.calrorix.customer.R;

public class NotificationBuilder extends NotificationFactory {
    private static int currentID = 12398;

    public NotificationBuilder(Context context) {
        super(context);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public Notification createNotification(@NonNull PushMessage message, int notificationId) {
        Context context = getContext();
        Bundle extras = message.getPushBundle();

        // The app name is only a default: any "ContentTitle" key replaces it, even one mapped to
        // null.
        String push_title = context.getString(R.string.app_name);
        if(extras.containsKey("ContentTitle")) {
            push_title = extras.getString("ContentTitle");
        }

        String push_text = message.getAlert();
        boolean html_content = false;
        // Only text from this key goes through Html.fromHtml; the plain alert is used as it is.
        if(extras.containsKey("TextViewAlert")) {
            push_text = extras.getString("TextViewAlert");
            html_content = true;
        }

        CharSequence content_text = push_text;
        if(html_content) {
            content_text = Html.fromHtml(push_text);
        }

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.shore_launcher);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(push_title)
                .setContentText(message.getAlert())
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.shore_launcher)
                .setAutoCancel(true)
                .setLights(Color.BLUE, 500, 500)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setPriority(Notification.PRIORITY_HIGH);

        if(extras.containsKey("SubText")) {
            builder.setSubText(extras.getString("SubText"));
        }

        // Building through the style applies the big text. @TargetApi is needed because
        // BigTextStyle and setPriority are API 16.
        Notification.BigTextStyle style = new Notification.BigTextStyle(builder);
        style.bigText(content_text);

        return style.build();
    }

    @Override
    public int getNextId(PushMessage message) {
        // Post-increment returns the current value and then advances the shared counter, so
        // consecutive pushes get n, n+1, and so on, and don't replace each other's notification.
        return currentID++;
    }
}
