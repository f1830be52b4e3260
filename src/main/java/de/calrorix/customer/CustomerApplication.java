/*
 * Starts the app's shared services when the process starts, in a fixed order. It first stores the
 * application as a static context, reads the production flag and registers itself for foreground
 * changes. It then loads the backend environment and the location library, installs a Picasso
 * singleton whose HTTP client adds an auth header, and configures UAirship push. Last, it
 * registers analytics and sends an opened event. The UAirship channel id is filled in by a
 * callback that may run later, so callers can see null until then.
 */
package de.calrorix.customer;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.KissmetricsController;
import de.calrorix.customer.push.NotificationBuilder;

import java.io.IOException;

public class CustomerApplication extends Application implements Foreground.ForegroundListener {


    /**
     * Written by the UAirship ready callback, so it stays null until the SDK has finished
     * starting.
     */
    private static String urbanAirshipIdentifier=null;
    private boolean isProduction=false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any other set-up step, so code reached from the later steps can already call
        // getAppContext.
        appContext=this;

        // Any value other than "true", in any letter case, counts as development mode.
        isProduction=getString(R.string.is_production).equalsIgnoreCase("true");

        //load foreground listener
        Foreground.init(this);
        Foreground.getInstance().addListener(this);

        //load Backend
        Backend.loadEnvironment(this);

        //init location library
        LocationLibrary.initialiseLibrary(getBaseContext(), getPackageName());

        //Picasso client that applies the authentication headers
        OkHttpClient picassoClient= new OkHttpClient();
        // The interceptor runs for every image request and reads the token each time, so a token
        // that changes later is used without rebuilding the client.
        picassoClient.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder requestBuilder = chain.request()
                        .newBuilder();

                requestBuilder.addHeader("Authorization",
                        "Token token=" + Backend.getAuthenticationToken(getApplicationContext()));

                Request newRequest = requestBuilder.build();
                return chain.proceed(newRequest);
            }
        });
        // Must run before anything else obtains the Picasso singleton, or the authenticated
        // downloader would not be the one used.
        Picasso.setSingletonInstance(new Picasso.Builder(getApplicationContext())
                .downloader(new OkHttpDownloader(picassoClient)).build());

        //init push services
        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(getApplicationContext());
        // The development and production key pairs are the same strings, so inProduction below
        // changes the mode but not the credentials.
        options.gcmSender = getString(R.string.ua_gcm_sender);
        options.developmentAppKey = getString(R.string.ua_appKey);
        options.developmentAppSecret = getString(R.string.ua_appSecret);
        options.productionAppKey = getString(R.string.ua_appKey);
        options.productionAppSecret = getString(R.string.ua_appSecret);
        options.inProduction = isProduction;
        options.developmentLogLevel = Log.ERROR;

        // The callback can run after onCreate returns; it enables push and user-visible
        // notifications only once the channel exists.
        UAirship.takeOff(this, options, new UAirship.OnReadyCallback() {
            @Override
            public void onAirshipReady(UAirship airship) {

                urbanAirshipIdentifier = airship.getPushManager().getChannelId();
                airship.getPushManager().setPushEnabled(true);
                airship.getPushManager().setUserNotificationsEnabled(true);
            }
        });

        // Below API 16 no factory is set, so the library's default notifications are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Custom notification layout for push messages
            UAirship.shared().getPushManager().setNotificationFactory(
                    new NotificationBuilder(CustomerApplication.this));

        }

        // init external services
        KissmetricsController.getInstance().register(this);
        // The opened event is sent here for a cold start and again from
        // applicationCameToForeground.
        KissmetricsController.getInstance().sendApplicationOpenedEvent();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can be loaded by all later
        // start-up code.
        MultiDex.install(this);
    }


    //Needed to access android components from a static context
    private static Context appContext;
    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void applicationCameToForeground() {
        // Each return to the foreground sends another opened event, on top of the one sent at cold
        // start.
        KissmetricsController.getInstance().sendApplicationOpenedEvent();
    }

    @Override
    public void applicationWentToBackground() {

    }

    public static String getUrbanAirshipIdentifier() {
        // Null until UAirship reports ready.
        return urbanAirshipIdentifier;
    }
}
