// Stand-in for Urban Airship (com.urbanairship): the push service's entry point. takeOff makes
// the shared instance at once: its PushManager gets a channel id (a random UUID, kept in shared
// preferences so it survives restarts) and tells the app's BaseIntentReceiver by a CHANNEL_UPDATED
// broadcast that the channel is registered; then onAirshipReady is called. Nothing goes to a
// server.
package com.urbanairship;

import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.urbanairship.push.PushManager;

import java.util.UUID;

public class UAirship {
    private static final String TAG = "UAirship";
    private static final String PREFERENCES = "com.urbanairship";
    private static final String KEY_CHANNEL_ID = "channel_id";

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sharedAirship;

    private final PushManager pushManager;

    private UAirship(PushManager pushManager) {
        this.pushManager = pushManager;
    }

    /** Each call replaces the shared instance (a new Application in a test gets a new one). */
    public static void takeOff(Application application, AirshipConfigOptions options,
                               OnReadyCallback callback) {
        int logLevel = options.inProduction ? Log.ERROR : options.developmentLogLevel;
        String appKey = options.inProduction ? options.productionAppKey : options.developmentAppKey;
        if (TextUtils.isEmpty(appKey) && logLevel <= Log.WARN) {
            Log.w(TAG, "takeOff without an app key for the "
                    + (options.inProduction ? "production" : "development") + " mode");
        }

        String channelId = loadOrCreateChannelId(application);
        UAirship airship = new UAirship(new PushManager(application, channelId));
        sharedAirship = airship;
        if (logLevel <= Log.INFO) {
            Log.i(TAG, "Airship ready, channel " + channelId);
        }
        if (callback != null) {
            callback.onAirshipReady(airship);
        }
    }

    public static UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("UAirship.takeOff must be called first");
        }
        return sharedAirship;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    private static String loadOrCreateChannelId(Application application) {
        SharedPreferences preferences =
                application.getSharedPreferences(PREFERENCES, Application.MODE_PRIVATE);
        String channelId = preferences.getString(KEY_CHANNEL_ID, null);
        if (channelId == null) {
            channelId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_CHANNEL_ID, channelId).apply();
        }
        return channelId;
    }
}
