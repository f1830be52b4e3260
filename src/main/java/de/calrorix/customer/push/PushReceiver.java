/*
 * Relays push library callbacks to the app over the default EventBus and routes notification taps
 * to screens. A channel registration posts its success flag, and a foreground push posts an event
 * with no payload. Background pushes and action buttons are ignored. A tap is dispatched on
 * "push_type" to appointment detail, merchant detail or messaging, each keyed by an id from the
 * payload.
 */
package de.calrorix.customer.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;

import de.greenrobot.event.EventBus;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.events.MessageChannelRegistered;
import de.calrorix.customer.backend.events.MessagePushEvent;
import de.calrorix.customer.helpers.IntentFactory;

public class PushReceiver extends BaseIntentReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    protected void onChannelRegistrationSucceeded(Context context, String
            channelId) {
        EventBus.getDefault().post(new MessageChannelRegistered(true));
    }

    @Override
    protected void onChannelRegistrationFailed(Context context) {
        EventBus.getDefault().post(new MessageChannelRegistered(false));
    }

    @Override
    protected void onPushReceived(Context context, PushMessage message, int
            notificationId) {
        EventBus.getDefault().post(new MessagePushEvent());
    }

    @Override
    protected void onBackgroundPushReceived(Context context, PushMessage
            message) {
        // Do nothing
    }

    @Override
    protected boolean onNotificationOpened(Context context, PushMessage message,
                                           int notificationId) {

        // Runs before the payload is read, so the backend environment is loaded for this context
        // before any destination intent is built.
        Backend.loadEnvironment(context);
        Bundle payload = message.getPushBundle();
        String push_type = payload.getString("push_type");

        // Comparing from the literal keeps a missing "push_type" (null) from throwing; unknown or
        // missing types fall through and open nothing.
        if("appointment".equals(push_type)) {
            String appointmentID = payload.getString("id");
            if(appointmentID != null) {
                Intent appointmentDetailIntent = IntentFactory.appointmentDetailIntent(
                        context.getApplicationContext(), appointmentID, null);
                // An activity started from the application context rather than from an activity
                // needs NEW_TASK; without it Android throws on startActivity.
                appointmentDetailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(appointmentDetailIntent);
            }
        } else if("merchant_profile".equals(push_type)) {
            String merchantID = payload.getString("id");
            if(merchantID != null) {
                Intent merchantDetailIntent = IntentFactory.merchantDetailIntent(
                        context.getApplicationContext(), merchantID, null);
                merchantDetailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(merchantDetailIntent);
            }
        } else if("event".equals(push_type)) {
            // "event" pushes carry the merchant under "merchant_profile_id" rather than "id", and
            // open the chat with that merchant.
            String merchantID = payload.getString("merchant_profile_id");
            if(merchantID != null) {
                Intent chatIntent = IntentFactory.messagingIntent(
                        context.getApplicationContext(), merchantID);
                chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(chatIntent);
            }
        }

        // Returned for every tap, including unknown types and missing ids, so the push library is
        // always told the open was handled.
        return true;
    }

    @Override
    protected boolean onNotificationActionOpened(Context context, PushMessage
            message, int notificationId, String buttonId, boolean
                                                         isForeground) {
        // Do nothing
        return false;
    }
}
