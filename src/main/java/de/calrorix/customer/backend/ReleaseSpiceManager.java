/*
 * SpiceManager that, when constructed, sets the roboguice Ln logger's level to errors only,
 * suppressing Robospice debug and info output.
 */
package de.calrorix.customer.backend;

import android.util.Log;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;

import roboguice.util.temp.Ln;

public class ReleaseSpiceManager extends SpiceManager {

    public ReleaseSpiceManager(Class<? extends SpiceService> spiceServiceClass) {
        super(spiceServiceClass);

        Ln.getConfig().setLoggingLevel(Log.ERROR);
    }

}
