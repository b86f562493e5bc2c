// Stand-in for Play services' ConnectionResult: holds the one result code the app compares against.
package com.google.android.gms.common;

public class ConnectionResult {
    /** Play services are present and usable. */
    public static final int SUCCESS = 0;
}
