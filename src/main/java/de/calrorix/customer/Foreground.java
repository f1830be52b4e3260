package de.calrorix.customer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app goes to the background (no activity of it is started any
 * more) and when it comes back. The first start of the process is not reported. Activities
 * recreated for a configuration change count as staying in the foreground.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundListener {
        void applicationCameToForeground();

        void applicationWentToBackground();
    }

    private static Foreground instance;

    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    private int startedActivities = 0;
    private boolean inBackground = false;

    /**
     * Starts tracking the activities of the application; called once from Application.onCreate.
     */
    public static void init(Application application) {
        instance = new Foreground();
        application.registerActivityLifecycleCallbacks(instance);
    }

    /**
     * Null until init has run.
     */
    public static Foreground getInstance() {
        return instance;
    }

    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (inBackground) {
            inBackground = false;
            for (ForegroundListener l : listeners) {
                l.applicationCameToForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
        if (startedActivities == 0 && !activity.isChangingConfigurations() && !inBackground) {
            inBackground = true;
            for (ForegroundListener l : listeners) {
                l.applicationWentToBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
