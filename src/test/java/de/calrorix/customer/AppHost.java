package de.calrorix.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.JsonSpiceService;
import standin.BackendStandIn;
import standin.PlacesStandIn;

/**
 * The host part for tests and the start command, in a Robolectric test: the backend and Google
 * Places stand-ins up, the app pointed at the backend through its own setting and its fixed Places
 * URLs routed to the other, RoboSpice's service bound, and the main looper run, its clock in step
 * with the wall clock, while requests run on real threads.
 */
public final class AppHost extends ExternalResource {
    public BackendStandIn backend;
    public PlacesStandIn places;
    private final String token;

    /** As a test's rule ({@code @Rule public final AppHost host = new AppHost();}): the host is up around each test. */
    public AppHost() {
        this(null);
    }

    private AppHost(String token) {
        this.token = token;
    }

    /** The same, with the app acting as the stand-in's customer of that token. */
    public static AppHost asCustomer(String token) {
        return new AppHost(token);
    }

    /** Starts the stand-ins and points the (already created) app at them; stop() it afterwards. */
    public static AppHost start() throws IOException {
        AppHost host = new AppHost();
        host.before();
        return host;
    }

    @Override
    protected void before() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        backend = new BackendStandIn();
        places = new PlacesStandIn();
        GooglePlacesRoute.to(places.baseUrl());
        app.getSharedPreferences("debugging", Context.MODE_PRIVATE).edit()
                .putString("backend_url", backend.baseUrl()).commit();
        // what CustomerApplication.onCreate did before the setting was there
        Backend.loadEnvironment(app);

        // Robolectric hands bindService a null binder unless the service is registered
        JsonSpiceService service = Robolectric.setupService(JsonSpiceService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JsonSpiceService.class),
                service.onBind(new Intent(app, JsonSpiceService.class)));
        // as on Android, unbinding does not report a disconnection (RoboSpice can't take one then)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        if (token != null) {
            Backend.saveAuthenticationToken(app, token);
        }
    }

    @Override
    protected void after() {
        stop();
    }

    public void stop() {
        backend.stop();
        places.stop();
    }

    /**
     * Sends https://maps.googleapis.com/... (Backend's fixed Places URLs; RestTemplate opens them
     * through HttpURLConnection) to the Places stand-in, keeping the path and query. A JVM takes
     * one URLStreamHandlerFactory, and Robolectric may load this class again in another sandbox:
     * the factory set first stays and reads the current target from a system property. It handles
     * https only, and opens every other host with the JDK's own https handler.
     */
    private static final class GooglePlacesRoute implements URLStreamHandlerFactory {
        private static final String TARGET = "standin.places.url";
        /** Made before the factory is set, so it holds the JDK's https handler. */
        private final URL jdkHttps;

        private GooglePlacesRoute() throws IOException {
            jdkHttps = new URL("https://localhost/");
        }

        static synchronized void to(String baseUrl) throws IOException {
            if (System.getProperty(TARGET) == null) {
                URL.setURLStreamHandlerFactory(new GooglePlacesRoute());
            }
            System.setProperty(TARGET, baseUrl);
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            return !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return target(url).openConnection();
                }

                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    return target(url).openConnection(proxy);
                }

                @Override
                protected int getDefaultPort() {
                    return 443;
                }
            };
        }

        private URL target(URL url) throws IOException {
            return "maps.googleapis.com".equalsIgnoreCase(url.getHost())
                    ? new URL(System.getProperty(TARGET) + url.getFile())
                    : new URL(jdkHttps, url.toExternalForm());
        }
    }

    /** Runs the main looper until the condition holds; false after timeoutMs. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis();
        long ran = 0;
        while (true) {
            looper.idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            long now = System.currentTimeMillis() - start;
            if (now >= timeoutMs) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            now = System.currentTimeMillis() - start;
            looper.idleFor(Duration.ofMillis(now - ran));
            ran = now;
        }
    }

    /** Launches the manifest's launcher activity as Android does (created, resumed, visible). */
    public static ActivityController<? extends Activity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        return build(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Waits until the activity starts another one and brings that one up in its place: the first
     * is paused before, and stopped (and destroyed when it finished itself) after. Null when none
     * was started within timeoutMs.
     */
    public static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> from,
                                                               long timeoutMs) {
        Application app = RuntimeEnvironment.getApplication();
        if (!runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, timeoutMs)) {
            return null;
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        from.pause();
        ActivityController<? extends Activity> to = build(next);
        from.stop();
        if (from.get().isFinishing()) {
            from.destroy();
        }
        return to;
    }

    /** Writes what the activity's window shows as a PNG (use @GraphicsMode(NATIVE)). */
    public static void writeScreen(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static ActivityController<? extends Activity> build(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
