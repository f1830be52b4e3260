/*
 * Lazily created singleton around the KISSmetrics SDK. register initializes the shared API with
 * the key from resources, enables automatic install, app and hardware recording, and sets fixed
 * device properties. Each send method then records one named event with the OS property set to
 * "Android". register has to run before any send method, because only it passes the key and
 * application to sharedAPI; the others use the instance that call created.
 */
package de.calrorix.customer.backend;

import android.os.Build;

import com.kissmetrics.sdk.KISSmetricsAPI;

import de.calrorix.customer.CustomerApplication;
import de.calrorix.customer.R;
import de.calrorix.customer.helpers.Helpers;

import java.util.HashMap;
import java.util.Locale;

public class KissmetricsController {
    // device info
    public final static String KEY_DEVICE_MANUFACTURER = "Device Manufacturer";
    public final static String KEY_DEVICE_MODEL = "Device Model";
    public final static String KEY_DEVICE_SYSTEM_NAME = "System Name";
    public final static String KEY_DEVICE_SYSTEM_VERSION = "System Version";
    public final static String KEY_DEVICE_SCREEN_SIZE = "Screen_Size";
    public final static String KEY_DEVICE_API_VERSION = "API_Version";
    public final static String KEY_DEVICE_DEVICE_LOCALE = "Device_Locale";

    // event names
    public final static String CUSTOMER_APPLICATION_OPENED = "customer_application_opened";
    public final static String CUSTOMER_BOOKINGFLOW_STARTED = "customer_bookingflow_started";
    public final static String CUSTOMER_BOOKINGFLOW_SERVICE_FINISHED = "customer_bookingflow_service_finished";
    public final static String CUSTOMER_BOOKINGFLOW_WHEN_FINISHED = "customer_bookingflow_when_finished";
    public final static String CUSTOMER_BOOKINGFLOW_WHO_FINISHED = "customer_bookingflow_who_finished";
    public final static String CUSTOMER_BOOKINGFLOW_APPOINTMENT_BOOKED = "customer_bookingflow_appointment_booked";

    public final static String KEY_DEVICE_OS = "OS";

    /**
     * Package-private, so code outside this package obtains the object only through getInstance.
     */
    KissmetricsController() {

    }

    private static KissmetricsController instance = null;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static KissmetricsController getInstance() {
        if (instance == null) {
            instance = new KissmetricsController();
        }

        return instance;
    }

    public void register(final CustomerApplication application) {
        // This call, with key and application, sets up the shared SDK instance; every later
        // sharedAPI() call in this class returns it.
        KISSmetricsAPI.sharedAPI(application.getString(R.string.kissmetrics_key), application);

        KISSmetricsAPI.sharedAPI().autoRecordInstalls();
        KISSmetricsAPI.sharedAPI().autoSetAppProperties();
        KISSmetricsAPI.sharedAPI().autoSetHardwareProperties();

        // These device properties come from android.os.Build, the default locale, and a screen
        // size string built by Helpers.
        KISSmetricsAPI.sharedAPI().setDistinct(KEY_DEVICE_MANUFACTURER, Build.MANUFACTURER);
        KISSmetricsAPI.sharedAPI().setDistinct(KEY_DEVICE_MODEL, Build.MODEL);
        KISSmetricsAPI.sharedAPI().setDistinct(KEY_DEVICE_SYSTEM_NAME, "Android");
        KISSmetricsAPI.sharedAPI().setDistinct(KEY_DEVICE_SYSTEM_VERSION, Build.VERSION.RELEASE);
        KISSmetricsAPI.sharedAPI().setDistinct(KEY_DEVICE_SCREEN_SIZE, Helpers.getScreenSizeInPixelsString(application.getApplicationContext()));
        KISSmetricsAPI.sharedAPI().setDistinct(KEY_DEVICE_API_VERSION, "4");
        KISSmetricsAPI.sharedAPI().setDistinct(KEY_DEVICE_DEVICE_LOCALE, Locale.getDefault().toString());
    }

    /**
     * Each send method builds a new property map holding only the OS entry and records it under
     * its own event name.
     */
    public void sendApplicationOpenedEvent() {
        HashMap<String, String> properties = new HashMap<>();
        properties.put(KEY_DEVICE_OS, "Android");

        KISSmetricsAPI.sharedAPI().record(CUSTOMER_APPLICATION_OPENED, properties);
    }

    public void sendBookingFlowStarted() {
        HashMap<String, String> properties = new HashMap<>();
        properties.put(KEY_DEVICE_OS, "Android");

        KISSmetricsAPI.sharedAPI().record(CUSTOMER_BOOKINGFLOW_STARTED, properties);
    }

    public void sendBookingFlowServiceFinished() {
        HashMap<String, String> properties = new HashMap<>();
        properties.put(KEY_DEVICE_OS, "Android");

        KISSmetricsAPI.sharedAPI().record(CUSTOMER_BOOKINGFLOW_SERVICE_FINISHED, properties);
    }

    public void sendBookingFlowWhenFinished() {
        HashMap<String, String> properties = new HashMap<>();
        properties.put(KEY_DEVICE_OS, "Android");

        KISSmetricsAPI.sharedAPI().record(CUSTOMER_BOOKINGFLOW_WHEN_FINISHED, properties);
    }

    public void sendBookingFlowWhoFinished() {
        HashMap<String, String> properties = new HashMap<>();
        properties.put(KEY_DEVICE_OS, "Android");

        KISSmetricsAPI.sharedAPI().record(CUSTOMER_BOOKINGFLOW_WHO_FINISHED, properties);
    }

    public void sendBookingFlowAppointmentBooked() {
        HashMap<String, String> properties = new HashMap<>();
        properties.put(KEY_DEVICE_OS, "Android");

        KISSmetricsAPI.sharedAPI().record(CUSTOMER_BOOKINGFLOW_APPOINTMENT_BOOKED, properties);
    }
}
