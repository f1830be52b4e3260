// Stand-in for littlefluffylocationlibrary (com.littlefluffytoys.littlefluffylocationlibrary):
// device location from Android's LocationManager. forceLocationUpdate broadcasts the last known
// fix (GPS, else network, else passive provider) as a LocationInfo to the app; when there is no
// fix yet it waits for the first one the LocationManager reports and broadcasts that.
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class LocationLibrary {
    /** The broadcast's action is the package name followed by this. */
    private static final String ACTION_SUFFIX = ".littlefluffylocationlibrary.LOCATION_CHANGED";
    /** The broadcast's extra, a Serializable LocationInfo. */
    private static final String EXTRA_LOCATION_INFO = "com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo";

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private static Context appContext;
    private static String packageName;
    private static LocationListener pendingListener;

    public static void initialiseLibrary(Context context, String packageName) {
        LocationLibrary.appContext = context.getApplicationContext();
        LocationLibrary.packageName = packageName;
        pendingListener = null;
    }

    public static void forceLocationUpdate(Context context) {
        final Context target = appContext != null ? appContext : context.getApplicationContext();
        Location last = lastKnownLocation(target);
        if (last != null) {
            broadcast(target, last);
        } else if (pendingListener == null) {
            final LocationManager manager = locationManager(target);
            pendingListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (pendingListener != this) {
                        return; // a second provider's report of the fix already handled
                    }
                    manager.removeUpdates(this);
                    pendingListener = null;
                    broadcast(target, location);
                }
            };
            for (String provider : PROVIDERS) {
                try {
                    manager.requestLocationUpdates(provider, 0, 0, pendingListener, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    // no permission or no such provider: the others may still report
                }
            }
        }
    }

    /** The newest fix of the first provider that has one, or null. */
    static Location lastKnownLocation(Context context) {
        LocationManager manager = locationManager(context);
        for (String provider : PROVIDERS) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider: try the next
            }
        }
        return null;
    }

    private static void broadcast(Context context, Location location) {
        String pkg = packageName != null ? packageName : context.getPackageName();
        Intent intent = new Intent(pkg + ACTION_SUFFIX)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_LOCATION_INFO, new LocationInfo(location));
        context.sendBroadcast(intent);
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
