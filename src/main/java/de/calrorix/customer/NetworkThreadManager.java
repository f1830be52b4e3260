package de.calrorix.customer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * A class to check the capability of the connection and the device to decide the number of threads
 */
public class NetworkThreadManager {

    private static NetworkThreadManager instance = null;

    public static NetworkThreadManager getInstance()
    {
        if(instance==null)
        {
            instance = new NetworkThreadManager();
        }
        return instance;
    }

    NetworkThreadManager(){

    }

    /**
     * One core is kept free. Wifi, WiMAX and ethernet get cores minus one, with a minimum of 1.
     * Mobile, other and no network are capped at 2. For example, 8 cores gives 7 on wifi and 2 on
     * mobile, and 2 cores gives 1 on any network.
     */
    public int getThreadCount()
    {
        int threadCount = 1;

        ConnectivityManager connectivityManager;
        NetworkInfo activeNetInfo;

        connectivityManager = (ConnectivityManager)CustomerApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is 0 on a single-core device, which the checks below turn into 1.
        int potentialThreads = getNumberOfCores() - 1;
        activeNetInfo = connectivityManager.getActiveNetworkInfo();

        // With no active network the same cap applies as on mobile.
        if(activeNetInfo==null)
        {
            return (potentialThreads>=2)?2:1;
        } else
        switch(activeNetInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                threadCount = (potentialThreads!=0)?potentialThreads:1;
                break;
            case ConnectivityManager.TYPE_WIMAX:
                threadCount = (potentialThreads!=0)?potentialThreads:1;
                break;
            // ethernet
            case ConnectivityManager.TYPE_ETHERNET:
                threadCount = (potentialThreads!=0)?potentialThreads:1;
                break;
            case ConnectivityManager.TYPE_MOBILE:
                threadCount = (potentialThreads>=2)?2:1;
                break;
            default:
                threadCount = (potentialThreads>=2)?2:1;
                break;
        }

        return threadCount;

    }

    private int getNumberOfCores() {
        // availableProcessors is used from API 17. Older devices count the cpuN entries in sysfs
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            return getNumCoresOldPhones();
        }
    }

    private int getNumCoresOldPhones() {
        //Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by a number
                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        }
        // Any failure while listing the directory, including a null result from listFiles, falls
        // back to 1.
        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
            //Default to return 1 core
            return 1;
        }
    }
}
