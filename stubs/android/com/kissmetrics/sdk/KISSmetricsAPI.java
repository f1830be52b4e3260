// Stand-in for the KISSmetrics analytics SDK (com.kissmetrics.sdk): nothing is sent anywhere.
// Recorded events and the properties set on the user are kept in memory (see getRecordedEvents
// and getProperties, for a host or test) and logged.
package com.kissmetrics.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KISSmetricsAPI {
    private static final String TAG = "KISSmetrics";
    private static final String PREFERENCES = "com.kissmetrics.sdk";
    private static final String KEY_INSTALL_RECORDED = "install_recorded";

    /** One recorded event: its name and its properties. */
    public static final class Event {
        public final String name;
        public final Map<String, String> properties;

        Event(String name, Map<String, String> properties) {
            this.name = name;
            this.properties = properties;
        }

        @Override
        public String toString() {
            return name + " " + properties;
        }
    }

    private static KISSmetricsAPI sharedAPI;

    private final Context context;
    private final List<Event> recordedEvents = new ArrayList<>();
    private final Map<String, String> properties = new LinkedHashMap<>();

    private KISSmetricsAPI(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Makes the shared instance for this key; each call starts a fresh one. */
    public static KISSmetricsAPI sharedAPI(String apiKey, Context context) {
        sharedAPI = new KISSmetricsAPI(context);
        Log.d(TAG, "initialised with key " + apiKey);
        return sharedAPI;
    }

    public static KISSmetricsAPI sharedAPI() {
        if (sharedAPI == null) {
            throw new IllegalStateException("KISSmetricsAPI.sharedAPI(key, context) must be called first");
        }
        return sharedAPI;
    }

    /** Records an "Installed App" event the first time it is called after installation. */
    public void autoRecordInstalls() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (!preferences.getBoolean(KEY_INSTALL_RECORDED, false)) {
            preferences.edit().putBoolean(KEY_INSTALL_RECORDED, true).apply();
            record("Installed App", null);
        }
    }

    public void autoSetAppProperties() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                setDistinct("App Version", info.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no package info for " + context.getPackageName());
        }
    }

    public void autoSetHardwareProperties() {
        setDistinct("Device Manufacturer", Build.MANUFACTURER);
        setDistinct("Device Model", Build.MODEL);
        setDistinct("System Version", Build.VERSION.RELEASE);
    }

    /** Sets a property of the user; a value equal to the current one is not set again. */
    public void setDistinct(String name, String value) {
        if (value != null && value.equals(properties.get(name))) {
            return;
        }
        properties.put(name, value);
        Log.d(TAG, "set " + name + " = " + value);
    }

    public void record(String name, Map<String, String> eventProperties) {
        Map<String, String> copy = eventProperties == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(eventProperties));
        recordedEvents.add(new Event(name, copy));
        Log.d(TAG, "record " + name + " " + copy);
    }

    /** Every event recorded so far, oldest first. */
    public List<Event> getRecordedEvents() {
        return Collections.unmodifiableList(recordedEvents);
    }

    /** The properties set on the user so far. */
    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(properties);
    }
}
