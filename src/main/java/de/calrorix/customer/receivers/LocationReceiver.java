/*
 * Takes location updates broadcast by the location library, stores the latest fix in the private
 * "location" preferences, and republishes it as a sticky Location event labelled with the "near
 * me" string. Broadcasts with another action, or without the LocationInfo extra, are ignored.
 */
package de.calrorix.customer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import de.greenrobot.event.EventBus;
import de.calrorix.customer.Location;
import de.calrorix.customer.R;

public class LocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("de.calrorix.customer.littlefluffylocationlibrary.LOCATION_CHANGED")) {
            if (intent.hasExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo")) {
                // Yes, received location information

                LocationInfo locationInfo = (LocationInfo) intent.getSerializableExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo");

                // Save Location in SharedPreferences
                SharedPreferences prefs = context.getSharedPreferences("location", Context.MODE_PRIVATE);
                // commit() writes synchronously, so "lat", "lng", "acc" and "time" hold this fix
                // before the event below is posted. Because that event is sticky, subscribers that
                // register later still get this latest fix.
                prefs.edit().putFloat("lat", locationInfo.lastLat )
                            .putFloat("lng", locationInfo.lastLong )
                            .putInt("acc", locationInfo.lastAccuracy )
                            .putLong("time", locationInfo.lastLocationUpdateTimestamp)
                            .commit();

                // Trigger the location received event
                EventBus.getDefault().postSticky(new Location(locationInfo.lastLat,
                                                              locationInfo.lastLong,
                                                              locationInfo.lastAccuracy,
                                                              locationInfo.lastLocationUpdateTimestamp,
                                                              context.getString(R.string.near_me)));
            }
        }
    }
}
