// Stand-in for Google Play services (com.google.android.gms.common): the status code the app
// compares against. The stand-in services are always available.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
